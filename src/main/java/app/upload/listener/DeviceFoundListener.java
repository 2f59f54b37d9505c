/*
 * Single callback that receives a BluetoothDevice each time one is reported found.
 */
package app.upload.listener;

import android.bluetooth.BluetoothDevice;

public interface DeviceFoundListener {
    void onDeviceFound(BluetoothDevice device);
}
