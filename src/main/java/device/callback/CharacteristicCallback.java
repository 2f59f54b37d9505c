/*
 * Receives notice that a GATT characteristic changed, with the Android connection and
 * characteristic passed through.
 */
package device.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicCallback {
    void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic);
}
