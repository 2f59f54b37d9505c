/*
 * Unchecked exception with a fixed message about having no Internet connection.
 */
package app.exception;

public class NoInternetException extends RuntimeException {

    public NoInternetException() {
        super("No Internet Exception");
    }
}
