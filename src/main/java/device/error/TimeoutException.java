/*
 * Unchecked error with a fixed message for a communication timeout.
 */
package device.error;

public class TimeoutException  extends RuntimeException{
    public TimeoutException() {
        super("Communication timeout!!");
    }
}
