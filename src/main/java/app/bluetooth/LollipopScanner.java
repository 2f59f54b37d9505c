/*
 * BluetoothScanner that receives results from the BluetoothLeScanner API and passes each device
 * and its RSSI to reportDevice. ScanController fills leScanner, settings and filters in
 * initScanner, then hands scanCallback to startScan and stopScan.
 */
package app.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import device.callback.DeviceScanCallback;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopScanner extends BluetoothScanner {
    public BluetoothLeScanner leScanner;
    public ScanSettings settings;
    public List<ScanFilter> filters;
    /**
     * Single results and batched results both go through reportDevice, so throttling and
     * lost-device detection work the same for either delivery mode.
     */
    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Each result in a batch is reported separately. Repeats of one address within a
            // second are throttled by reportDevice.
            for (ScanResult result : results) {
                reportDevice(result.getDevice(), result.getRssi());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            reportDevice(result.getDevice(), result.getRssi());
        }
    };

    public LollipopScanner(BluetoothAdapter adapter, DeviceScanCallback listener) {
        super(adapter, listener);
    }
}
