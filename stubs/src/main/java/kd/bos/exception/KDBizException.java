/*
 * Stand-in for the host platform's business exception.
 */
package kd.bos.exception;

/**
 * A business error. Made from a plain message, it carries the code "KDBizException".
 */
public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(new ErrorCode("KDBizException", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
