/*
 * Unchecked exception that carries a numeric error code and a detail string along with its
 * message.
 */
package app.exception;

public class ErrorCodeException extends RuntimeException {

    public int errorCode;
    public String detail;

    public ErrorCodeException(String message, int errorCode, String detail) {
        super(message);
        this.errorCode = errorCode;
        this.detail = detail;
    }
}
