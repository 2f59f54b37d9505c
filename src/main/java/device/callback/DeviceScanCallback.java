/*
 * Scan listener, called with a found device, or with the device plus its RSSI.
 */
package device.callback;

import android.bluetooth.BluetoothDevice;

public interface DeviceScanCallback {

    void onDeviceFound(final BluetoothDevice device);

    void onDeviceFoundWithRssi(final BluetoothDevice device, final int rssi);
}
