/*
 * Stand-in for the host platform's thread-pool kinds of the finance cloud.
 */
package kd.bos.ext.fi.thread;

/**
 * The pool a task runs in.
 */
public enum TaskType {
    /** OCR of single pages of a scanned PDF. */
    FGPTAS_PAGE_OCR,
    /** The asynchronous attachment pre-audit of one bill. */
    FGPTAS_PRE_AUDIT
}
