/*
 * Unchecked error that checkSupport throws when a slot isn't allowed for the user mode.
 */
package device.error;

public class UnsupportedFunctionException  extends RuntimeException{
    public UnsupportedFunctionException(String detailMessage) {
        super(detailMessage);
    }
}
