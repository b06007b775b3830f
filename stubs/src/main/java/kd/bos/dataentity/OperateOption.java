/*
 * Stand-in for the host platform's operation options: the stand-in operations take no options.
 */
package kd.bos.dataentity;

/**
 * Options passed to a save or operation.
 */
public class OperateOption {

    /** A new, empty option set. */
    public static OperateOption create() {
        return new OperateOption();
    }
}
