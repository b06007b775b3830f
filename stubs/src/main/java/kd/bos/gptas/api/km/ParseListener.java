/*
 * Stand-in for the host platform's document-parse listener, which the caller implements.
 */
package kd.bos.gptas.api.km;

/**
 * Progress and cancellation of a document parse.
 */
public interface ParseListener {

    void updateProgress(String message);

    boolean getStop();
}
