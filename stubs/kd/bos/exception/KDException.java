// Stand-in for the host platform's class of this name: a platform exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code == null ? String.valueOf(cause) : code.getMessage(), cause);
        this.errorCode = code;
    }

    public KDException(ErrorCode code, Object... args) {
        super(code == null ? null : code.getMessage());
        this.errorCode = code;
    }

    private ErrorCode errorCode;

    /** The error's code, or null for a plain message. */
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
