/*
 * Keeps a shared, static list of meter connection slots and opens ImportActivity when a meter
 * connects. The lists meters, connectingFlags and readyFlags are indexed together: every add and
 * remove touches all three at the same index. onCreate starts a background ServiceHandler and a
 * StateChangeHandler, and registers receivers for adapter state, ACL disconnects and screen
 * on/off. Through these, the slots are built and set listening while ItemListActivity is active.
 * Connection events reach StateChangeHandler, which hands them to handleMeterConnected. That
 * method picks or adds a slot, marks it ready, and either starts a scale session through
 * BluetoothHelper.createMeter and importListener or opens ImportActivity. Slot 0 also has a BLE
 * path: ConnectThread connects to its device and ImportHandler launches the import.
 */
package com.cyrobex.tdlink.cs;

import app.util.BluetoothHelper;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import app.bluetooth.connection.BluetoothConnection;
import app.measure.model.ExtendedMeasurement;
import com.cyrobex.tdlink.cs.constant.TDLinkConst;
import device.callback.ResultCallback;
import device.error.InvalidDataException;
import device.error.UnsupportedModelException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * An Android Service whose slot lists and session index are static, so activities and other
 * services read them without binding.
 */
public class MonitorMeterConnectionService extends Service {
    /**
     * Built with five slots by setupBluetoothConnection and topped back up to five by
     * fillMeterList. handleMeterConnected may append extra slots or remove them. Entry i matches
     * entry i of connectingFlags and readyFlags.
     */
    public static ArrayList<BluetoothConnection> meters;
    public static ExtendedMeasurement meterData;
    /**
     * True while a slot's connection is in use for an import. handleMeterConnected refuses a scale
     * session while any entry is true.
     */
    public static ArrayList<Boolean> readyFlags;
    /**
     * -1 when no scale session runs. Otherwise it is the slot whose createMeter session reports to
     * importListener.
     */
    public static int activeMeterIndex = -1;
    /**
     * Reassigned by setupBluetoothConnection, loadPairedMeters and the GATT callback, which all
     * point it at a slot.
     */
    public static BluetoothConnection currentMeter;
    /**
     * Holds the bluetoothStackFail value that handleMeterConnected received for the slot. Every
     * other writer resets it to false.
     */
    public static ArrayList<Boolean> connectingFlags;
    /**
     * When true, the GATT callback does not restart LE listening on slot 0.
     */
    public static boolean autoConnectDisabled;
    public final IBinder binder = new LocalBinder();
    /**
     * Non-null while a slot 0 connect cycle runs. ImportHandler and the ACL-disconnect receiver
     * quit it and set it back to null.
     */
    public ConnectThread connectThread;
    /**
     * Created together with connectThread in restartConnection, and cleared with it. Its
     * no-argument Handler constructor binds it to the looper of the thread that called
     * restartConnection.
     */
    public ImportHandler importHandler;
    public Looper serviceLooper;
    public ServiceHandler serviceHandler;
    public BluetoothAdapter bluetoothAdapter;
    public StateChangeHandler stateHandler;
    /**
     * Set true in onCreate only after the adapter lookup succeeds, and left false if that block
     * throws InvalidDataException. setupBluetoothConnection, connectMeters and disconnectMeters
     * all do nothing while it is false.
     */
    public boolean bluetoothReady;
    /**
     * Reacts only when the GATT device's address belongs to slot 0. Any other slot, or an address
     * not found (-1), is ignored. It clears slot 0's flags, stops ImportMeterRecordService, and
     * restarts LE listening unless autoConnectDisabled is set. It then sends what 3 to
     * ImportHandler, which ends the connect cycle without importing because only what 2 imports.
     */
    public BluetoothConnection.ConnectionCallback gattCallback = new BluetoothConnection.ConnectionCallback() {
        @SuppressLint("NewApi")
        public void onConnectionStateChanged(BluetoothGatt gatt, int status, int newState) {
            int index = MonitorMeterConnectionService.indexOfMeter(gatt.getDevice().getAddress());

            if (index == 0) {
                MonitorMeterConnectionService.currentMeter = MonitorMeterConnectionService.meters.get(index);
                ImportMeterRecordService.running = false;

                MonitorMeterConnectionService.connectingFlags.set(0, Boolean.valueOf(false));
                MonitorMeterConnectionService.readyFlags.set(0, Boolean.valueOf(false));

                if (!MonitorMeterConnectionService.autoConnectDisabled) {
                    MonitorMeterConnectionService.currentMeter.listenLe();
                }

                ImportHandler handler = MonitorMeterConnectionService.this.importHandler;
                if (handler != null) {
                    handler.sendEmptyMessage(3);
                }

            }
        }
    };
    /**
     * Receives the scale session's result. A non-null measurement opens ImportActivity for the
     * active slot's address with IS_KNV set. A null measurement is treated as a failed session:
     * the slot is removed and its link disconnected and set listening again.
     */
    public ResultCallback importListener = new ResultCallback() {
        public void onResult(ExtendedMeasurement measurement) {
            // Stored even when null, and even when no session is active, so readers of meterData
            // see the latest result, including a failed one.
            MonitorMeterConnectionService.meterData = measurement;
            if (MonitorMeterConnectionService.activeMeterIndex != -1) {
                BluetoothConnection connection = MonitorMeterConnectionService.meters.get(MonitorMeterConnectionService.activeMeterIndex);
                if (measurement != null) {
                    Intent intent = new Intent(MonitorMeterConnectionService.this, ImportActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.putExtra("METER_MAC_ADDRESS", connection.deviceAddress);
                    intent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
                    intent.putExtra("BLE_MODE", false);
                    intent.putExtra("BLUETOOTH_STACK_FAIL", false);
                    intent.putExtra("IS_KNV", true);
                    MonitorMeterConnectionService.this.startActivity(intent);
                } else {
                    // The same index is removed from all three lists to keep them aligned.
                    // activeMeterIndex is reset afterwards because that index no longer names this
                    // slot.
                    MonitorMeterConnectionService.meters.remove(MonitorMeterConnectionService.activeMeterIndex);
                    MonitorMeterConnectionService.connectingFlags.remove(MonitorMeterConnectionService.activeMeterIndex);
                    MonitorMeterConnectionService.readyFlags.remove(MonitorMeterConnectionService.activeMeterIndex);
                    connection.disconnectAll();
                    connection.listen2();
                    MonitorMeterConnectionService.activeMeterIndex = -1;
                }
            }
        }
    };
    public BroadcastReceiver bluetoothStateReceiver;
    public BroadcastReceiver screenReceiver;

    public static void reportStatus(MonitorMeterConnectionService service, String message) {
        // Status messages are not reported anywhere.
    }

    /**
     * Reads stored addresses under BLE_PAIRED_METER_ADDR_0 up to _9 and stops at the first key
     * that is missing or empty. For example, with keys 0 and 1 set, 2 missing and 3 set, the count
     * is 2 and key 3 is never read. The map and count go to slot 0, which also becomes
     * currentMeter.
     */
    public void loadPairedMeters() {
        HashMap<String, String> pairedMeters = new HashMap<>();
        int pairedMeterCount = 0;
        for (int i = 0; i < 10; i++) {
            String key = "BLE_PAIRED_METER_ADDR_" + i;
            if (!BluetoothHelper.hasPreference(getApplicationContext(), key)) {
                break;
            }
            String keyValue = BluetoothHelper.getPreference(getApplicationContext(), key, "").toString();
            if (TextUtils.isEmpty(keyValue)) {
                break;
            }
            pairedMeters.put(key, keyValue);
            pairedMeterCount++;
        }
        // get(0) needs at least one slot; setupBluetoothConnection calls this only after adding
        // them.
        BluetoothConnection connection = meters.get(0);
        currentMeter = connection;
        if (connection != null) {
            connection.pairedMeters = pairedMeters;
            connection.pairedMeterCount = pairedMeterCount;
        }
    }

    /**
     * With a cycle running, it only asks ImportHandler to end that cycle. With none running, it
     * creates a new ConnectThread and ImportHandler pair and starts the thread. Any exception is
     * caught and ignored.
     */
    public static void restartConnection(MonitorMeterConnectionService service, boolean bluetoothStackFail) {
        try {
            ImportHandler handler = service.importHandler;
            if (!(service.connectThread == null || handler == null)) {
                // The message is only queued, so the check below still sees the old thread and no
                // new one starts in this same call.
                handler.sendEmptyMessage(3);
            }
            if (service.connectThread == null) {
                service.connectThread = service.new ConnectThread();
                service.importHandler = service.new ImportHandler(service);
                service.connectThread.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first slot whose address equals macAddress. Slots with an empty address are
     * skipped. The result is -1 for a null list, an empty macAddress or no match.
     */
    public static int indexOfMeter(String macAddress) {
        if (!(meters == null || TextUtils.isEmpty(macAddress))) {
            for (int i = 0; i < meters.size(); i++) {
                if (!(TextUtils.isEmpty(meters.get(i).deviceAddress) || !meters.get(i).deviceAddress.equals(macAddress))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Works on BluetoothConnection.activeConnection, the link that just connected. If another slot
     * is already ready, a new link is only recorded. Otherwise scale names start a createMeter
     * session, and other names go to ImportActivity in listen mode when recognized, or are
     * dropped. It ends by topping the slots back up to five.
     */
    public static void handleMeterConnected(MonitorMeterConnectionService service, boolean bluetoothStackFail) {
        BluetoothConnection activeMeter = BluetoothConnection.activeConnection;
        String address = activeMeter.deviceAddress;
        String name = activeMeter.deviceName;
        boolean anyReady = false;
        int index = -1;

        if (meters != null) {
            for (int i2 = 0; i2 < meters.size(); i2++) {
                // A slot matches only if its address is equal and it is not ready. So a second
                // link from an address already in use gets a new slot instead of reusing the busy
                // one.
                if (!(TextUtils.isEmpty(meters.get(i2).deviceAddress) || !activeMeter.deviceAddress.equals(meters.get(i2).deviceAddress) || readyFlags.get(i2))) {
                    index = i2;
                    break;
                }
            }
        }

        // This runs before the chosen slot's flag is set, and that slot's flag is false, so
        // anyReady reflects only other slots.
        int i = 0;
        while (i < meters.size()) {
            if (readyFlags.get(i)) {
                anyReady = true;
                break;
            }
            i++;
        }
        // Example: five slots with no address give no match. The link is appended as slot 5, the
        // list grows to six, and fillMeterList adds nothing.
        if (index == -1) {
            meters.add(activeMeter);
            connectingFlags.add(Boolean.valueOf(false));
            readyFlags.add(Boolean.valueOf(false));
            index = meters.size() - 1;
        }

        if (index != -1) {
            String deviceName = activeMeter.deviceName;
            if (deviceName != null) {
                boolean isKnv = deviceName.equalsIgnoreCase("knv v125") || deviceName.equalsIgnoreCase("diamond balance");

                // Only one scale session at a time: drop the new one while another is busy.
                if (isKnv && (anyReady || activeMeterIndex != -1)) {
                    // Clearing activeMeterIndex means a later importListener result for the
                    // earlier session only updates meterData and opens nothing.
                    if (activeMeterIndex != -1) {
                        activeMeterIndex = -1;
                    }
                    // The new link is disconnected and set listening again before its slot is
                    // removed from all three lists.
                    BluetoothConnection meter = meters.get(index);
                    meter.disconnectAll();
                    meter.listen2();
                    meters.remove(index);
                    connectingFlags.remove(index);
                    readyFlags.remove(index);
                    return;
                }

                if (!anyReady) {
                    BluetoothConnection meter = meters.get(index);
                    // Stores whether this connection followed a Bluetooth stack failure, the
                    // case-5 path in StateChangeHandler.
                    connectingFlags.set(index, Boolean.valueOf(bluetoothStackFail));
                    readyFlags.set(index, Boolean.valueOf(true));
                    if (isKnv) {
                        try {
                            // Set before createMeter so that a result delivered to importListener
                            // finds this slot.
                            activeMeterIndex = index;
                            // A null meter is handled like any other exception: the slot is
                            // removed, the link reset, and no activity starts.
                            if (BluetoothHelper.createMeter(meter, service.importListener) == null) {
                                throw new UnsupportedModelException();
                            }
                        } catch (Exception e3) {
                            activeMeterIndex = -1;
                            meters.remove(index);
                            connectingFlags.remove(index);
                            readyFlags.remove(index);
                            meter.disconnectAll();
                            meter.listen2();
                            return;
                        }
                    } else {
                        boolean isSupportedModel = BluetoothHelper.isMeterName(name.toLowerCase(Locale.US));
                        int length = TDLinkConst.PRODUCT_CODES.length;

                        // A name counts as supported if BluetoothHelper recognizes it or its
                        // lower-case form contains any product code. The loop does not stop at the
                        // first match.
                        for (int i3 = 0; i3 < length; i3++) {
                            String lowerCase = name.toLowerCase(Locale.US);
                            if (lowerCase.contains(TDLinkConst.PRODUCT_CODES[i3])) {
                                isSupportedModel = true;
                            }
                        }

                        if (isSupportedModel) {
                            int i4;
                            String key;
                            String key2;
                            String key3;
                            // Searches indexes 0 through 10 for a stored address equal to this
                            // one. On a hit it rewrites that index's name. Without a hit nothing
                            // is stored, so this only refreshes already-paired meters.
                            for (i4 = 0; i4 <= 10; i4++) {
                                key = "BLE_PAIRED_METER_NAME_" + i4;
                                key2 = "BLE_PAIRED_METER_ADDR_" + i4;
                                key3 = String.valueOf(BluetoothHelper.getPreference(service.getApplicationContext(), key2, ""));
                                if (address.equals(key3)) {
                                    BluetoothHelper.putPreference(service.getApplicationContext(), key, name);
                                    BluetoothHelper.putPreference(service.getApplicationContext(), key2, address);
                                    break;
                                }
                            }

                            ImportMeterRecordService.lastState = 0;
                            Intent intent = new Intent(service, ImportActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            intent.putExtra("METER_MAC_ADDRESS", meter.deviceAddress);
                            intent.putExtra("START_IMPORT_BY_LISTEN_MODE", true);
                            intent.putExtra("BLUETOOTH_STACK_FAIL", bluetoothStackFail);
                            // BLE_MODE is true only when the connection reports this address as
                            // one of its paired meters.
                            intent.putExtra("BLE_MODE", meter.isPairedMeter(meter.deviceAddress));
                            service.startActivity(intent);
                        } else {
                            // The slot keeps its list entries; its ready flag is cleared.
                            readyFlags.set(index, Boolean.valueOf(false));
                            meter.disconnectLe();
                        }
                    }
                } else {
                    // Another session is already running, so the slot records the stack-failure
                    // flag and stays not ready. The link is not disconnected and no activity
                    // starts.
                    connectingFlags.set(index, Boolean.valueOf(bluetoothStackFail));
                    readyFlags.set(index, Boolean.valueOf(false));
                }
            }
        }

        // Refills the list after removals left fewer than five slots. New slots start listening.
        service.fillMeterList(service);
    }

    /**
     * Runs its body once: only while bluetoothReady is true and meters is still null. The
     * receivers and handlers call it repeatedly, and later calls do nothing. It builds five slots,
     * each with gattCallback, then loads paired addresses into slot 0.
     */
    public void setupBluetoothConnection() {
        Log.i("MonitorMeterConnectionService", "setupAndroidBluetoothConnection()");
        if (this.bluetoothReady && meters == null) {
            meters = new ArrayList<>();
            connectingFlags = new ArrayList<>();
            readyFlags = new ArrayList<>();
            int i = 0;
            // Counts i from 0 to 4; i2 is always 5.
            for (int i2 = 5; i < i2; i2 = 5) {
                try {
                    MonitorMeterConnectionService.currentMeter = new BluetoothConnection(this.stateHandler);
                    // Slots 0 to 3 are disabled; only slot 4 keeps enabled set.
                    if (i != 4) {
                        MonitorMeterConnectionService.currentMeter.enabled = false;
                    }

                    MonitorMeterConnectionService.currentMeter.connectionCallback = this.gattCallback;
                    meters.add(MonitorMeterConnectionService.currentMeter);
                    connectingFlags.add(Boolean.valueOf(false));
                    readyFlags.add(Boolean.valueOf(false));
                } catch (Exception e) {
                }
                i++;
            }

            loadPairedMeters();
        }
    }

    /**
     * Adds new listening slots until there are five, with only index 4 left enabled. When the list
     * already holds five or more, or is null, it does nothing.
     */
    public void fillMeterList(Context context) {
        int i;
        if (meters != null && meters.size() < 5) {
            for (i = meters.size(); i < 5; i++) {
                BluetoothConnection connection = new BluetoothConnection(this.stateHandler);
                if (i != 4) {
                    connection.enabled = false;
                }

                meters.add(connection);
                connectingFlags.add(Boolean.valueOf(false));
                readyFlags.add(Boolean.valueOf(false));
                meters.get(i).listen2();

                // Index 0 is reached only when the list was empty. That slot also listens over LE
                // on devices with BLE.
                if (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le") && i == 0) {
                    meters.get(i).listenLe();
                }
            }
        }
    }

    /**
     * Returns the LocalBinder, whose getService hands bound clients in the same process this
     * instance.
     */
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public void onCreate() {
        // Used as both arg1 and what, so the first message is what 0. ServiceHandler sets up and
        // connects the slots for it if ItemListActivity is active.
        int i = 0;
        try {
            // The background priority keeps this looper off the UI thread's priority.
            HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            this.serviceLooper = thread.getLooper();
            this.serviceHandler = new ServiceHandler(this.serviceLooper, this);
            this.stateHandler = new StateChangeHandler(this);
            this.bluetoothAdapter = BluetoothHelper.getBluetoothAdapter();
            this.bluetoothReady = true;
            this.bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            registerReceiver(this.bluetoothStateReceiver, intentFilter);

            this.screenReceiver = new ScreenStateReceiver();
            IntentFilter intentFilter2 = new IntentFilter();
            intentFilter2.addAction("android.intent.action.SCREEN_ON");
            intentFilter2.addAction("android.intent.action.SCREEN_OFF");
            registerReceiver(this.screenReceiver, intentFilter2);
            Message obtainMessage = this.serviceHandler.obtainMessage();
            obtainMessage.arg1 = i;
            obtainMessage.what = i;
            this.serviceHandler.sendMessage(obtainMessage);
        } catch (InvalidDataException e) {
            // The steps after the throwing call are skipped. Receivers may stay unregistered, and
            // no setup message is posted.
            this.bluetoothReady = false;
        }
    }

    public void onDestroy() {
        try {
            // Unregisters only when both receivers exist. An error from unregistering is printed,
            // not rethrown.
            if (!(this.bluetoothStateReceiver == null || this.screenReceiver == null)) {
                unregisterReceiver(this.bluetoothStateReceiver);
                unregisterReceiver(this.screenReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each start posts what 0 to the background handler, repeating setup and connect. arg1 carries
     * the start id, which ServiceHandler does not read.
     */
    public int onStartCommand(Intent intent, int i, int i2) {
        Message obtainMessage = this.serviceHandler.obtainMessage();
        obtainMessage.arg1 = i2;
        obtainMessage.what = 0;
        this.serviceHandler.sendMessage(obtainMessage);
        return 1;
    }

    /**
     * Acts only on slots whose getState() is 1. It disconnects them, clears their flags, drops LE
     * on slot 0 too, and sends one listen-false broadcast for each slot.
     */
    public void disconnectMeters() {
        if (this.bluetoothReady && meters != null && this.bluetoothAdapter.isEnabled()) {
            for (int i = 0; i < meters.size(); i++) {
                if (meters.get(i).getState() == 1) {
                    meters.get(i).disconnectAll();
                    connectingFlags.set(i, Boolean.valueOf(false));
                    readyFlags.set(i, Boolean.valueOf(false));
                    if (getPackageManager().hasSystemFeature("android.hardware.bluetooth_le") && i == 0) {
                        meters.get(i).disconnectLe();
                    }

                    ItemListActivity.sendListenBroadcast(getApplicationContext(), false);
                }
            }
        }
    }

    /**
     * Acts only on slots whose getState() is 0, setting them listening again. The whole method is
     * skipped while ItemListActivity reports Bluetooth permission denied.
     */
    public void connectMeters() {
        if (this.bluetoothReady && meters != null && this.bluetoothAdapter.isEnabled() && !ItemListActivity.sBtPermissionDenied) {
            for (int i = 0; i < meters.size(); i++) {
                if (meters.get(i).getState() == 0) {
                    meters.get(i).listen2();
                    connectingFlags.set(i, Boolean.valueOf(false));
                    readyFlags.set(i, Boolean.valueOf(false));
                    if (getPackageManager().hasSystemFeature("android.hardware.bluetooth_le") && i == 0) {
                        meters.get(i).listenLe();
                    }
                }
            }
        }
    }

    public class BluetoothStateReceiver extends BroadcastReceiver {
        public BluetoothStateReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                String status;
                // A missing state extra reads as Integer.MIN_VALUE, which falls to the default
                // branch with an empty status.
                switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE)) {
                    case 10:
                    case 13:
                        MonitorMeterConnectionService.this.disconnectMeters();
                        status = "Turning Bluetooth off...";
                        break;
                    case 11:
                        status = "Turning Bluetooth on...";
                        break;
                    case 12:
                        if (ItemListActivity.sIsActive) {
                            // Both this call and the one below take effect only while
                            // ItemListActivity is active. Setup builds the slots the first time
                            // only; connectMeters then sets idle slots listening.
                            MonitorMeterConnectionService.this.setupBluetoothConnection();
                            MonitorMeterConnectionService.this.connectMeters();
                        }
                        status = "Bluetooth on";
                        break;
                    default:
                        status = "";
                        break;
                }

                MonitorMeterConnectionService.reportStatus(MonitorMeterConnectionService.this, status);
                return;
            }

            // Fires for any device's ACL disconnect. It quits the connect thread's looper, drops
            // the connect thread references, and ends any scale session.
            if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                if (MonitorMeterConnectionService.this.connectThread != null) {
                    MonitorMeterConnectionService.this.connectThread.quitLooper();
                    MonitorMeterConnectionService.this.connectThread = null;
                    MonitorMeterConnectionService.this.importHandler = null;
                }

                if (MonitorMeterConnectionService.activeMeterIndex != -1) {
                    MonitorMeterConnectionService.activeMeterIndex = -1;
                }
            }
        }
    }

    /**
     * Prepares its own Looper so work started by connectToDevice has a looper on this thread;
     * Looper.loop then blocks the thread until the connect cycle ends. Connects only when the
     * active connection matches slot 0 and slot 0 is not ready.
     */
    public class ConnectThread extends Thread {
        /**
         * Assigned inside the synchronized block in run, so quitLooper sees either the looper or
         * nothing.
         */
        private Looper looper;
        /**
         * Lets a quit requested before the looper exists take effect: run quits the looper at
         * once, so Looper.loop returns as soon as it is reached.
         */
        private boolean quitRequested;

        public ConnectThread() {
        }

        /**
         * Synchronized with run's block, so a quit either reaches the looper or leaves the flag
         * for run to act on.
         */
        private synchronized void quitLooper() {
            quitRequested = true;
            if (looper != null) {
                looper.quit();
            }
        }

        public void run() {
            Looper.prepare();
            synchronized (this) {
                looper = Looper.myLooper();
                if (quitRequested) {
                    looper.quit();
                }
            }
            BluetoothConnection activeMeter = BluetoothConnection.activeConnection;
            int i = -1;

            if (MonitorMeterConnectionService.meters != null) {
                for (int i2 = 0; i2 < MonitorMeterConnectionService.meters.size(); i2++) {
                    // Uses the same match as handleMeterConnected: equal address on a slot that is
                    // not ready.
                    if (!(TextUtils.isEmpty(MonitorMeterConnectionService.meters.get(i2).deviceAddress) || !activeMeter.deviceAddress.equals(MonitorMeterConnectionService.meters.get(i2).deviceAddress) || MonitorMeterConnectionService.readyFlags.get(i2))) {
                        i = i2;
                        break;
                    }
                }
            }
            for (int i3 = 0; i3 < MonitorMeterConnectionService.meters.size() && !MonitorMeterConnectionService.readyFlags.get(i3); i3++) {

            }

            // Connects only when that match is slot 0, using the address stored on slot 0.
            if (i == 0 && activeMeter != null && activeMeter.deviceName != null) {
                BluetoothDevice device = BluetoothHelper.getRemoteDevice(MonitorMeterConnectionService.meters.get(0).deviceAddress);
                MonitorMeterConnectionService.meters.get(0).connectToDevice(MonitorMeterConnectionService.this.getApplicationContext(), device);
            }

            // Blocks this thread until quitLooper is called from ImportHandler or the
            // ACL-disconnect receiver.
            Looper.loop();
        }
    }

    public class ScreenStateReceiver extends BroadcastReceiver {
        public ScreenStateReceiver() {
        }

        /**
         * Screen off disconnects the slots. Screen on sets them listening again, but only while
         * ItemListActivity is active.
         */
        public void onReceive(Context context, Intent intent) {
            boolean screenOn = false;
            if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                MonitorMeterConnectionService.this.disconnectMeters();
            } else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                if (ItemListActivity.sIsActive) {
                    MonitorMeterConnectionService.this.setupBluetoothConnection();
                    MonitorMeterConnectionService.this.connectMeters();
                }

                screenOn = true;
            }

            // Any action other than SCREEN_ON is reported as screen off.
            MonitorMeterConnectionService.reportStatus(MonitorMeterConnectionService.this, screenOn ? "screen on" : "screen off");
        }
    }

    public class ImportHandler extends Handler {
        public final WeakReference<MonitorMeterConnectionService> serviceRef;

        /**
         * Every message first ends the connect cycle and clears both fields, so each handler is
         * used once. Only what 2, with the service still alive, goes on. It marks slot 0 ready,
         * refreshes slot 0's stored name, and opens ImportActivity in BLE mode rather than listen
         * mode.
         */
        public void handleMessage(Message msg) {
            ConnectThread thread = MonitorMeterConnectionService.this.connectThread;
            if (thread != null) {
                thread.quitLooper();
            }
            MonitorMeterConnectionService.this.connectThread = null;
            MonitorMeterConnectionService.this.importHandler = null;
            if (msg != null && this.serviceRef != null && this.serviceRef.get() != null && msg.what == 2) {
                if (ImportMeterRecordService.lastState != 0) {
                    ImportMeterRecordService.lastState = 0;
                }

                // Slot 0 is the slot ConnectThread connected.
                BluetoothConnection connection = MonitorMeterConnectionService.meters.get(0);
                MonitorMeterConnectionService.connectingFlags.set(0, Boolean.valueOf(false));
                String address = connection.deviceAddress;
                String name = connection.deviceName;
                int i = 0;

                // Searches indexes 0 through 10, the same way as handleMeterConnected, rewriting
                // only the index whose address matches.
                while (i <= 10) {
                    String key = "BLE_PAIRED_METER_NAME_" + i;
                    String key2 = "BLE_PAIRED_METER_ADDR_" + i;

                    if (address.equals(String.valueOf(BluetoothHelper.getPreference(MonitorMeterConnectionService.this.getApplicationContext(), key2, "")))) {
                        BluetoothHelper.putPreference(MonitorMeterConnectionService.this.getApplicationContext(), key, name);
                        BluetoothHelper.putPreference(MonitorMeterConnectionService.this.getApplicationContext(), key2, address);
                        break;
                    }

                    i++;
                }

                // Marking slot 0 ready makes handleMeterConnected treat a session as running and
                // refuse a new scale session.
                MonitorMeterConnectionService.readyFlags.set(0, Boolean.valueOf(true));
                Intent intent = new Intent(MonitorMeterConnectionService.this, ImportActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("METER_MAC_ADDRESS", connection.deviceAddress);
                intent.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
                intent.putExtra("BLE_MODE", true);
                intent.putExtra("BLUETOOTH_STACK_FAIL", false);
                MonitorMeterConnectionService.this.startActivity(intent);
            }
        }

        public ImportHandler(MonitorMeterConnectionService service) {
            this.serviceRef = new WeakReference<>(service);
        }
    }

    /**
     * Runs on the background HandlerThread from onCreate. The weak reference means queued messages
     * do not keep the service alive.
     */
    public static final class ServiceHandler extends Handler {
        public final WeakReference<MonitorMeterConnectionService> serviceRef;

        public ServiceHandler(Looper looper, MonitorMeterConnectionService service) {
            super(looper);
            this.serviceRef = new WeakReference<>(service);
        }

        public void handleMessage(Message msg) {
            MonitorMeterConnectionService lMonitorMeterConnectionService = (MonitorMeterConnectionService) this.serviceRef.get();
            // Acts only on what 0, and only while ItemListActivity is active.
            if (lMonitorMeterConnectionService != null && msg.what == 0 && ItemListActivity.sIsActive) {
                lMonitorMeterConnectionService.setupBluetoothConnection();
                lMonitorMeterConnectionService.connectMeters();
            }
        }
    }

    /**
     * For what 1, arg1 4 reports listen mode and falls through to 3. Both handle a normal
     * connection, but 3 from slot 0's GATT link starts its BLE import; 5 is a connection after a
     * stack failure and 6 restarts the connect thread.
     */
    public static class StateChangeHandler extends Handler {
        public final WeakReference<MonitorMeterConnectionService> serviceRef;

        public StateChangeHandler(MonitorMeterConnectionService lMonitorMeterConnectionService) {
            this.serviceRef = new WeakReference<>(lMonitorMeterConnectionService);
        }

        /**
         * Messages that arrive after the service is gone are ignored.
         */
        public void handleMessage(Message msg) {
            MonitorMeterConnectionService service = (MonitorMeterConnectionService) this.serviceRef.get();
            if (service != null) {
                switch (msg.what) {
                    case 1:
                        Log.i("MonitorMeterConnectionService", "MESSAGE_STATE_CHANGE: " + msg.arg1);
                        switch (msg.arg1) {
                            case 4:
                                MonitorMeterConnectionService.reportStatus(service, "get connection by listen mode");
                                // falls through
                            case 3:
                                // Slot 0's GATT link, opened by the ConnectThread, can carry commands:
                                // its ImportHandler imports over BLE, not as a listen-mode connection.
                                if (service.importHandler != null && BluetoothConnection.activeConnection == meters.get(0) && meters.get(0).gattReady) {
                                    service.importHandler.sendEmptyMessage(2);
                                    break;
                                }
                                // Any other connection is handled as a normal connection, without
                                // a stack failure.
                                MonitorMeterConnectionService.handleMeterConnected(service, false);
                                break;
                            case 5:
                                MonitorMeterConnectionService.reportStatus(service, "get bluetooth stack null exception");
                                // The true value is stored in connectingFlags and passed to
                                // ImportActivity as BLUETOOTH_STACK_FAIL.
                                MonitorMeterConnectionService.handleMeterConnected(service, true);
                                break;
                            case 6:
                                // Either ends the running connect cycle or starts a new one, never
                                // both in one call.
                                MonitorMeterConnectionService.restartConnection(service, false);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        // The device name is read but not used.
                        msg.getData().getString("device_name");
                        break;
                }
            }
        }
    }

    /**
     * Gives bound clients in the same process the service instance itself.
     */
    public class LocalBinder extends Binder {
        public MonitorMeterConnectionService getService() {
            return MonitorMeterConnectionService.this;
        }
    }
}
