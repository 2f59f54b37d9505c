/*
 * Starts and stops a BLE scan together with the scanner's poll thread and handler. The constructor
 * always builds a LollipopScanner, and setScanning does nothing for it while leScanner is null, so
 * initScanner must run first. A start goes ahead only when no poll thread exists. A stop tells the
 * thread to finish, and the handler then clears both fields so a later start can build new ones.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;

import device.callback.DeviceScanCallback;

import java.util.ArrayList;

public class ScanController {
    /**
     * Typed as Object so either scanner kind can be held; each method branches on instanceof
     * LollipopScanner.
     */
    public Object scanner;

    public ScanController(BluetoothAdapter adapter, DeviceScanCallback scanListener){
        scanner = new LollipopScanner(adapter, scanListener);
    }

    public void setScanning(boolean scan){
        if(scanner instanceof  LollipopScanner){
            LollipopScanner s = (LollipopScanner) scanner;
            // With no adapter, or with Bluetooth switched off, both starting and stopping are
            // skipped.
            if(s.adapter == null || !s.adapter.isEnabled()) return;

            if(s.leScanner != null) {
                if (scan){
                    // A non-null pollThread means a scan is running or its thread has not finished
                    // yet, so a second start request is ignored until the handler clears it.
                    if(s.pollThread == null) {
                        s.leScanner.startScan(s.filters, s.settings, s.scanCallback);
                        s.pollThread = s.new ScanPollThread();
                        // The Handler is created on the calling thread, which therefore needs a
                        // Looper. It is assigned before start() so the poll thread never posts to
                        // a null handler.
                        s.handler = s.new ScanHandler();
                        s.pollThread.start();
                    }
                }else{
                    s.leScanner.stopScan(s.scanCallback);
                    if(s.pollThread != null){
                        // The thread notices stopped after its current sleep. Unpausing lets it
                        // leave lock.wait() if it was paused there.
                        s.pollThread.stopped = true;
                        if(s.pollThread.paused)
                            s.pollThread.unpause();
                    }
                }
            }
        }else {
            // Same start and stop sequence, done through the adapter's startLeScan and stopLeScan
            // with the stored LeScanCallback.
            LeScanner s = (LeScanner) scanner;
            if(s.adapter == null || !s.adapter.isEnabled())return;

            if(scan) {
                if(s.pollThread == null) {
                    s.adapter.startLeScan(s.callback);
                    s.pollThread = s.new ScanPollThread();
                    s.handler = s.new ScanHandler();
                    s.pollThread.start();
                }
            }else {
                s.adapter.stopLeScan(s.callback);
                if (s.pollThread != null) {
                    s.pollThread.stopped = true;
                    if (s.pollThread.paused)
                        s.pollThread.unpause();
                }
            }
        }
    }

    /**
     * Must be called before the first setScanning. It takes the LE scanner from the adapter and
     * chooses low-latency scan mode. The filter list is empty, so the scan is not narrowed by any
     * filter.
     */
    public void initScanner(){
        if(scanner instanceof LollipopScanner){
            LollipopScanner s = (LollipopScanner)scanner;
            s.leScanner = s.adapter.getBluetoothLeScanner();

            s.settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            s.filters = new ArrayList<>();
        }
    }
}
