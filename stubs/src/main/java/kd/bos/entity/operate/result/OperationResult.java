/*
 * Stand-in for the host platform's operation result: success, message, and the pks the operation
 * succeeded on.
 */
package kd.bos.entity.operate.result;

import java.util.List;

/**
 * The outcome of a save or bill operation.
 */
public class OperationResult {

    private final boolean success;

    private final String message;

    private final List<Object> successPkIds;

    /** A result with the given outcome, message and successful pks. */
    public OperationResult(boolean success, String message, List<Object> successPkIds) {
        this.success = success;
        this.message = message;
        this.successPkIds = successPkIds;
    }

    /** The message: empty on success, else why records were refused. */
    public String getMessage() {
        return message;
    }

    /** The pks the operation succeeded on. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** True when every record succeeded. */
    public boolean isSuccess() {
        return success;
    }
}
