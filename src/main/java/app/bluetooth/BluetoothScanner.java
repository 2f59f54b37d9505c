/*
 * Tracks Bluetooth devices reported by a scan and tells a DeviceScanCallback both when a device is
 * seen and when it has gone quiet. reportDevice records each new or refreshed sighting in the
 * found list with a timestamp and calls onDeviceFoundWithRssi. A ScanPollThread wakes every
 * second; for each entry not seen for three seconds or more and not yet notified, it marks the
 * entry and posts message 0 to the ScanHandler. The handler then removes that entry and calls
 * onDeviceFound. ScanController assigns pollThread and handler and starts the thread only after
 * both exist.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import device.callback.DeviceScanCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BluetoothScanner {
    /**
     * ScanController checks whether this adapter is enabled before starting or stopping a scan;
     * this class itself never calls it.
     */
    public BluetoothAdapter adapter;
    /**
     * Null until a scan starts. reportDevice ignores reports while it is null, and the handler
     * sets it back to null once the thread has finished.
     */
    public ScanPollThread pollThread;
    public ScanHandler handler;
    public DeviceScanCallback listener;
    /**
     * An address listed here is never reported. reportDevice drops any matching entry from found
     * instead, and nothing in this class adds to the list.
     */
    public List<BluetoothDevice> devices;
    /**
     * Devices currently tracked, one entry per address. reportDevice, the poll thread and the
     * handler all read and change this list.
     */
    public List<FoundDevice> found;

    public BluetoothScanner(BluetoothAdapter adapter, DeviceScanCallback listener) {
        this.adapter = adapter;
        this.listener = listener;
        devices = new ArrayList<>();
        found = new ArrayList<>();
    }

    /**
     * lastSeen is refreshed on each accepted report. notified stops the poll thread from posting
     * the same device twice before it is seen again.
     */
    public class FoundDevice {
        public BluetoothDevice device;
        public Date lastSeen;
        public boolean notified;
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates it, so
     * listener calls made from here run on that thread.
     */
    public class ScanHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // If a sweep is in progress, taking the lock waits for it to finish. Setting
                    // paused then makes the next sweep wait until unpause, so the removal below
                    // never overlaps a sweep.
                    pollThread.pause();
                    String address = msg.getData().getString("BUNDLE_DEV_ADDRESS");
                    if(!TextUtils.isEmpty(address)){
                        // The address is looked up again because the entry may have been removed
                        // since the message was posted, for example by reportDevice for an
                        // excluded address. In that case idx stays -1 and no callback fires.
                        int idx = -1;
                        for(int i=0; i<found.size(); i++){
                            if(found.get(i).device.getAddress().equals(address)){
                                idx = i;
                                break;
                            }
                        }
                        if(idx != -1){
                            if(idx < found.size()) {
                                BluetoothDevice device = found.get(idx).device;
                                // Once the entry is removed, a later report of the same address is
                                // treated as new and calls onDeviceFoundWithRssi again.
                                found.remove(idx);
                                listener.onDeviceFound(device);
                            }
                        }
                    }
                    pollThread.unpause();
                    break;
                // The poll thread sends this after its loop ends. Clearing both fields lets
                // setScanning build a fresh thread and handler on the next start request.
                case 1:
                    //finish;
                    pollThread = null;
                    handler = null;
                    break;
            }
        }
    }

    /**
     * stopped is set from another thread and is checked only between sleeps, so the thread exits
     * within about a second of being told to stop.
     */
    public class ScanPollThread extends Thread {
        public Object lock = new Object();
        public boolean paused;
        public boolean stopped;

        @Override
        public void run() {
            super.run();

            while(!stopped) {
                try {
                    sleep(1000);
                    synchronized (lock) {
                        while(paused) lock.wait();

                        // One clock reading per sweep, so every entry is compared against the same
                        // instant.
                        Calendar calendar = Calendar.getInstance();
                        for (int i = 0; i < found.size(); i++) {
                            FoundDevice dev = found.get(i);
                            // Counts whole seconds, truncated. For example, 2,999 ms gives 2 and
                            // the entry is skipped, while 3,000 ms gives 3 and triggers a report.
                            // With the one-second sleep, a device is reported gone about three to
                            // four seconds after its last accepted report.
                            if (Math.abs(dev.lastSeen.getTime() - calendar.getTimeInMillis()) / 1000L >= 3) {
                                // notified keeps this entry from being posted again on later
                                // sweeps while it waits for the handler to remove it.
                                if (!dev.notified) {
                                    dev.notified = true;
                                    found.set(i, dev);

                                    Message msg = new Message();
                                    msg.what = 0;

                                    Bundle bun = new Bundle();
                                    bun.putString("BUNDLE_DEV_ADDRESS", dev.device.getAddress());
                                    msg.setData(bun);

                                    // The handler looks the address up again when it runs, because
                                    // the list can change between posting and handling.
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // do nothing
                }
            }

            // Reached only after stopped is set. Message 1 tells the handler to clear pollThread
            // and handler.
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
        }

        public void pause() {
            synchronized (lock) {
                paused = true;
            }
        }

        public void unpause() {
            synchronized (lock){
                paused = false;
                // notifyAll wakes the poll thread if it is blocked in lock.wait().
                lock.notifyAll();
            }
        }
    }


    /**
     * Entry point for scan results. An excluded address is dropped from found. An unknown address
     * is added and reported with its RSSI. A known address is refreshed and reported again only if
     * its last accepted report is at least one whole second old. Every call that passes the null
     * checks unpauses the poll thread before returning.
     */
    public void reportDevice(BluetoothDevice bluetoothDevice, int rssi) {
        if(bluetoothDevice == null ||
                TextUtils.isEmpty(bluetoothDevice.getAddress()) ||
                pollThread == null) return;

        pollThread.pause();
        //check if in list
        boolean exists = false;
        for(int i=0; i<devices.size(); i++){
            if(devices.get(i).getAddress().equals(bluetoothDevice.getAddress())){
                exists = true;
                break;
            }
        }

        if(!exists){
            //check if in found
            Calendar calendar = Calendar.getInstance();
            int foundIndex = indexOfDevice(found, bluetoothDevice);
            if(foundIndex == -1){
                FoundDevice dev = new FoundDevice();
                dev.device = bluetoothDevice;
                dev.lastSeen = calendar.getTime();
                dev.notified = false;
                found.add(dev);
                listener.onDeviceFoundWithRssi(bluetoothDevice, rssi);
                pollThread.unpause();
                return;
            }else{
                FoundDevice dev = found.get(foundIndex);
                // Throttles repeat reports. For example, reports 400 ms apart leave lastSeen
                // unchanged, so only the first is passed on, and the stale check keeps counting
                // from that report.
                if(Math.abs(dev.lastSeen.getTime() - calendar.getTimeInMillis()) / 1000L >= 1){
                    dev.lastSeen = calendar.getTime();
                    // Clearing notified re-arms the three-second lost-device report for this
                    // address.
                    dev.notified = false;
                    found.set(foundIndex, dev);
                    listener.onDeviceFoundWithRssi(bluetoothDevice, rssi);
                    pollThread.unpause();
                    return;
                }
            }
        }else{
            int foundIndex = indexOfDevice(found, bluetoothDevice);
            if(foundIndex != -1){
                found.remove(foundIndex);
            }
        }
        pollThread.unpause();
    }

    /**
     * Linear search by address string that returns the first match or -1. Callers expect found to
     * hold one entry per address.
     */
    public final int indexOfDevice(List<FoundDevice> list, BluetoothDevice device){
        for(int i=0; i<list.size(); i++){
            if(list.get(i).device.getAddress().equals(device.getAddress()))
                return i;
        }
        return -1;
    }
}
