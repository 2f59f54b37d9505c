/*
 * Unchecked exception that carries only a fixed message about Bluetooth.
 */
package app.exception;

public class BluetoothDisabledException extends RuntimeException {

    public BluetoothDisabledException() {
        super("Bluetooth was not enalbed.");
    }
}
