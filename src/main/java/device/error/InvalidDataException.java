/*
 * Unchecked error for invalid data, with a caller-supplied message.
 */
package device.error;

public class InvalidDataException  extends RuntimeException{
    public InvalidDataException(String detailMessage) {
        super(detailMessage);
    }
}
