/*
 * Callback that passes back one BluetoothDevice when the search-click event fires.
 */
package com.cyrobex.tdlink.cs.interfaces;

import android.bluetooth.BluetoothDevice;

public interface OnSearchBLEClickListener {

    void OnSearchBLEClicked(BluetoothDevice bluetoothDevice);
}
