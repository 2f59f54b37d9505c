/*
 * Unchecked error with a fixed message for a failed checksum verification.
 */
package device.error;

public class ChecksumException  extends RuntimeException{
    public ChecksumException() {
        super("Verify check sum error!!");
    }
}
