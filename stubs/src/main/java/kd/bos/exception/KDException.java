/*
 * Stand-in for the host platform's unchecked exception that carries an error code.
 */
package kd.bos.exception;

import java.text.MessageFormat;

/**
 * An unchecked exception with an error code. Its message is the code's message, with the
 * arguments filled into its {0}-style places when there are any.
 */
public class KDException extends RuntimeException {

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage()
                : MessageFormat.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
