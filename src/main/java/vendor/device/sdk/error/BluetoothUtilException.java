/*
 * Unchecked, so it reaches callers without throws clauses; the message is its only state.
 */
package vendor.device.sdk.error;

/**
 * Unchecked exception for a meter the phone cannot reach because it is not paired with it.
 */
public class BluetoothUtilException extends RuntimeException {
    public BluetoothUtilException(String detailMessage) {
        super(detailMessage);
    }
}
