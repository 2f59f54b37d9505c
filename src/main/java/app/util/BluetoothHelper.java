package app.util;

/**
 * The app's one shared utility (the obfuscated a.b.n.c.o and the BluetoothHelper names the code imports):
 * preferences, the Bluetooth adapter and remote device, the network check, the alert dialog, and the meter frames.
 */
public final class BluetoothHelper {

    private BluetoothHelper() {
    }

    // ---- preferences, Bluetooth adapter and device, network, alert dialog ----

    // ---- meter frames and the meter factory ----

}
