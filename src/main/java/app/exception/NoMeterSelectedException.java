/*
 * Unchecked exception with a fixed message asking the user to select a meter to import in the
 * settings.
 */
package app.exception;

public class NoMeterSelectedException extends RuntimeException {

    public NoMeterSelectedException() {
        super("need select one meter to import in setting function.");
    }
}
