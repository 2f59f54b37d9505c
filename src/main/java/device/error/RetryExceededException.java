/*
 * Unchecked error that DeviceConnection.sendAndReceive throws once every attempt returns null.
 */
package device.error;

public class RetryExceededException extends RuntimeException{
    public RetryExceededException() {
        super("Exceeded retry times!!");
    }
}
