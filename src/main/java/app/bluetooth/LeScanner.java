/*
 * BluetoothScanner variant that holds the LeScanCallback ScanController passes to the adapter's
 * startLeScan and stopLeScan.
 */
package app.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LeScanner extends BluetoothScanner {
    public BluetoothAdapter.LeScanCallback callback;

    protected LeScanner() {
        super(null,null) ;
    }
}
