/*
 * Keeps one Bluetooth link to a meter and turns it into the send/receive byte exchange of
 * DeviceConnection. A link comes up by one of three paths: connect (client serial socket), listen2
 * (server socket accept), or listenLe then connectLe (scan for a paired BLE meter, then GATT).
 * Each path ends in setState and a device-name message to the handler. Incoming bytes, from the
 * socket reader thread or from GATT notifications, are appended to the shared synchronized
 * pendingBytes list. send clears that list before each frame and receive drains it from the front.
 * busy and gattReady mark a usable link, and the static activeConnection points at the latest
 * instance that got one.
 */
package app.bluetooth.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import device.callback.CharacteristicCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

/**
 * A meter link over Bluetooth: the classic serial port (SPP), as client or as listening server, or
 * BLE GATT. Every state change goes to the handler as what 1 with the state in arg1, and a new link
 * also sends what 4 with the device name under "device_name". Whatever the meter sends collects in
 * pendingBytes, and receive takes its replies from there.
 */
public class BluetoothConnection extends DeviceConnection {

    private static final String TAG = "BluetoothConnection";

    /**
     * Serial port profile, the service the meters offer and the one listened on.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The standard client characteristic configuration descriptor; onServicesDiscovered writes it
     * to switch on notifications.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int STATE_NONE = 0;                     // no link
    public static final int STATE_LISTEN = 1;                   // waiting for a meter to connect
    public static final int STATE_CONNECTING = 2;               // connecting
    public static final int STATE_CONNECTED = 3;                // connected
    public static final int STATE_CONNECTED_BY_LISTEN_MODE = 4; // a meter connected to us
    public static final int STATE_STACK_NULL_EXCEPTION = 5;     // the Bluetooth stack failed to listen
    public static final int STATE_RESTART = 6;                  // a paired BLE meter is advertising

    /**
     * The connection that last got a link or saw a paired meter.
     */
    public static BluetoothConnection activeConnection;

    /**
     * Takes every state message (what 1) and name message (what 4), posted from the caller's
     * thread, from worker threads and from GATT callbacks alike.
     */
    public final Handler handler;
    /**
     * Changed in the shown code only through setState, which also notifies the handler; getState
     * reads it under the same lock.
     */
    public int state = STATE_NONE;

    /**
     * Set by setDevice on whichever path got the link; MeterReconnectTask passes it on as the
     * meter address.
     */
    public String deviceAddress;
    public String deviceName;

    /**
     * BLE meters this connection looks for while listening, by preference key.
     */
    public HashMap<String, String> pairedMeters = new HashMap<>();
    public int pairedMeterCount;

    /**
     * Told only of GATT disconnects, and only after the state has already been posted as 0.
     */
    public ConnectionCallback connectionCallback;
    /**
     * Gets every notification after its bytes are already queued in pendingBytes.
     */
    public CharacteristicCallback eventListener;

    /**
     * The current serial link; the reader thread compares its own socket against this field to
     * tell whether it is still the current link.
     */
    public BluetoothSocket socket;
    public BluetoothServerSocket serverSocket;
    public BluetoothGatt bluetoothGatt;
    public BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Set once notifications are confirmed, or once it is clear they cannot be set up; initialize
     * polls it.
     */
    public boolean gattReady;
    /**
     * Kept so that disconnectLe can stop the same scan it started.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback;

    public interface ConnectionCallback {
        void onConnectionStateChanged(BluetoothGatt gatt, int status, int newState);
    }

    public BluetoothConnection(Handler handler) {
        this.handler = handler;
        // Synchronized because the reader thread or the GATT callback thread appends while the
        // caller's thread drains and clears.
        this.pendingBytes = Collections.synchronizedList(new ArrayList<Byte>());
    }

    public synchronized void setState(int state) {
        Log.d(TAG, "setState() " + this.state + " -> " + state);
        this.state = state;
        // Every call posts, even one that sets the same state again: what 1, the state in arg1, -1
        // in arg2.
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return state;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isPairedMeter(String address) {
        // Matches on the stored addresses (the map's values), not on the preference keys.
        return pairedMeters.containsValue(address);
    }

    /**
     * Connects to the meter's serial port on a thread of its own; the state becomes 3 once the
     * link is up, or 0 when it fails.
     */
    public void connect(final BluetoothDevice device) {
        // Device and state are set on the caller's thread before the blocking connect starts on a
        // new one, so the handler hears state 2 first.
        setDevice(device);
        setState(STATE_CONNECTING);
        new Thread() {
            @Override
            public void run() {
                try {
                    BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Blocks until the meter answers or the attempt fails; on an IOException no
                    // socket is stored and the state goes to 0.
                    newSocket.connect();
                    connected(newSocket, device, STATE_CONNECTED);
                } catch (IOException e) {
                    Log.e(TAG, "connect failed", e);
                    setState(STATE_NONE);
                }
            }
        }.start();
    }

    /**
     * Waits on the serial port for a meter to connect. The state is 1 while waiting and 4 once a
     * meter is linked; 5 when the stack cannot listen.
     */
    public void listen2() {
        setState(STATE_LISTEN);
        new Thread() {
            @Override
            public void run() {
                try {
                    // A fresh server socket is made on each call and kept in serverSocket, so that
                    // disconnectAll can close it and end the blocking accept.
                    serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord("TDLink", SPP_UUID);
                    BluetoothSocket newSocket = serverSocket.accept();
                    // Only one meter is accepted per listen2 call; the server socket is closed as
                    // soon as it arrives.
                    serverSocket.close();
                    connected(newSocket, newSocket.getRemoteDevice(), STATE_CONNECTED_BY_LISTEN_MODE);
                } catch (IOException e) {
                    // accept ends this way when the server socket is closed
                    Log.d(TAG, "listen ended: " + e);
                    // Only a wait that was still listening drops back to 0; if another path
                    // already changed the state, it is left alone.
                    if (BluetoothConnection.this.getState() == STATE_LISTEN) {
                        setState(STATE_NONE);
                    }
                } catch (NullPointerException e) {
                    // activeConnection points here so the owner can tell which connection could
                    // not listen.
                    activeConnection = BluetoothConnection.this;
                    setState(STATE_STACK_NULL_EXCEPTION);
                }
            }
        }.start();
    }

    /**
     * Looks for the paired BLE meters. One that advertises becomes this connection's device and
     * the state 6 asks the owner to connect to it.
     */
    public void listenLe() {
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Advertisements from devices that are not paired meters are ignored; the first
                // match stops the scan and is reported with state 6, and connecting is left to the
                // owner through connectLe.
                if (isPairedMeter(device.getAddress())) {
                    BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
                    setDevice(device);
                    activeConnection = BluetoothConnection.this;
                    setState(STATE_RESTART);
                }
            }
        };
        BluetoothAdapter.getDefaultAdapter().startLeScan(leScanCallback);
    }

    /**
     * Connects to a BLE meter. The state becomes 3 once the meter's services are found and its
     * notifications are on.
     */
    public void connectLe(Context context, BluetoothDevice device) {
        setDevice(device);
        setState(STATE_CONNECTING);
        // Cleared before connectGatt so that initialize waits for this link's readiness and not an
        // earlier one's.
        gattReady = false;
        // autoConnect false makes one direct attempt; progress arrives later through gattCallback.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
    }

    public void connectToDevice(Context context, BluetoothDevice device) {
        connectLe(context, device);
    }

    /**
     * Waits until a BLE link can carry commands, at most the reply timeout.
     */
    public void initialize() {
        // Polls in 10 ms steps for up to commandType ms: with 5000 that is at most 500 checks. On
        // timeout it returns without any signal, so gattReady may still be false afterwards.
        for (int waited = 0; !gattReady && waited < commandType; waited += 10) {
            pause(10);
        }
    }

    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // This is only the link-layer connection; readiness waits for service discovery
                // and the descriptor write.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect clears busy and gattReady, posts state 0 and only then calls
                // connectionCallback, which therefore already sees the state at 0.
                busy = false;
                gattReady = false;
                setState(STATE_NONE);
                if (connectionCallback != null) {
                    connectionCallback.onConnectionStateChanged(gatt, status, newState);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The meter's data port: the first characteristic that can be written, and the first
            // that notifies.
            BluetoothGattCharacteristic notifyCharacteristic = null;
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    // writeCharacteristic is a field assigned only while null, so once a match is
                    // stored it stays until disconnectLe clears it.
                    if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeCharacteristic = characteristic;
                    }
                    if (notifyCharacteristic == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notifyCharacteristic = characteristic;
                    }
                }
            }
            // When the descriptor write is queued, readiness waits for onDescriptorWrite. With no
            // notifying characteristic, no descriptor, or a refused write, the link is reported
            // ready at once.
            if (notifyCharacteristic != null) {
                gatt.setCharacteristicNotification(notifyCharacteristic, true);
                BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (gatt.writeDescriptor(descriptor)) {
                        // the link is reported ready once the meter has confirmed the descriptor
                        return;
                    }
                }
            }
            reportLinkReady();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Any status counts here, so a failed descriptor write still marks the link ready.
            reportLinkReady();
        }

        // The link carries commands from here on: pending bytes are dropped and the meter is asked
        // its name.
        private void reportLinkReady() {
            pendingBytes.clear();
            busy = true;
            gattReady = true;
            activeConnection = BluetoothConnection.this;
            setState(STATE_CONNECTED);
            sendDeviceName();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Bytes are appended in arrival order; one notification may carry part of a reply or
            // several replies, and receive regroups them by count.
            byte[] value = characteristic.getValue();
            if (value != null) {
                for (byte b : value) {
                    pendingBytes.add(b);
                }
            }
            if (eventListener != null) {
                eventListener.onCharacteristicChanged(gatt, characteristic);
            }
        }
    };

    /**
     * Starts reading the serial link into pendingBytes and reports the new state.
     */
    public synchronized void connected(final BluetoothSocket newSocket, BluetoothDevice device, int newState) {
        // Used by both the client and the server path; the socket is stored first, so send and the
        // reader's identity check both refer to this link.
        this.socket = newSocket;
        setDevice(device);
        // Leftover bytes from an earlier exchange are cleared before the new reader starts.
        pendingBytes.clear();
        busy = true;
        activeConnection = this;
        new Thread() {
            @Override
            public void run() {
                byte[] buffer = new byte[512];
                try {
                    InputStream in = newSocket.getInputStream();
                    int count;
                    // The loop ends when read returns -1 at end of stream, or when it throws
                    // because the socket was closed.
                    while ((count = in.read(buffer)) > 0) {
                        for (int i = 0; i < count; i++) {
                            pendingBytes.add(buffer[i]);
                        }
                    }
                } catch (IOException e) {
                    Log.d(TAG, "link ended: " + e);
                }
                // the link to this socket is gone; a newer one may have replaced it
                if (socket == newSocket) {
                    // busy stays as it is when a newer socket has already replaced this one, so an
                    // old reader ending late cannot mark the new link unusable.
                    busy = false;
                }
            }
        }.start();
        // The state and name are posted after the reader has started, so a handler reacting to
        // state 3 or 4 can send at once.
        setState(newState);
        sendDeviceName();
    }

    /**
     * Writes one frame after the command delay (secondParam). Bytes still waiting from an earlier
     * exchange are dropped first, so the reply read next belongs to this frame.
     */
    @Override
    public void send(final int[] buffer) {
        pause(secondParam);
        pendingBytes.clear();
        // Each int is cut to its low byte: 0x1A5 would go out as 0xA5.
        byte[] frame = new byte[buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            frame[i] = (byte) buffer[i];
        }
        try {
            // GATT is used whenever a write characteristic was found, and the serial socket
            // otherwise; with neither, the frame goes nowhere and the next receive times out.
            if (bluetoothGatt != null && writeCharacteristic != null) {
                writeCharacteristic.setValue(frame);
                // The GATT write is asynchronous, so a refused write is noticed only when receive
                // times out.
                bluetoothGatt.writeCharacteristic(writeCharacteristic);
            } else if (socket != null) {
                socket.getOutputStream().write(frame);
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "send failed", e);
        }
    }

    /**
     * Takes the next standardLength bytes the meter sent, as values 0 to 255. Returns null when
     * they have not all arrived within the reply timeout (commandType, in ms).
     */
    @Override
    public int[] receive(final int standardLength) {
        // Example: standardLength 8 with commandType 5000 polls every 10 ms up to 500 times, then
        // returns null; any partial bytes stay queued until the next send clears them.
        for (int waited = 0; pendingBytes.size() < standardLength; waited += 10) {
            if (waited >= commandType) {
                return null;
            }
            pause(10);
        }
        int[] received = new int[standardLength];
        for (int i = 0; i < standardLength; i++) {
            // The & 0xFF turns signed bytes back into 0 to 255, so (byte) 0xA5, which is -91,
            // becomes 165.
            received[i] = pendingBytes.remove(0) & 0xFF;
        }
        return received;
    }

    /**
     * Closes the serial link; the state becomes 0.
     */
    public synchronized void disconnect() {
        // Only the serial socket is closed here; the GATT link and the server socket need
        // disconnectLe or disconnectAll.
        busy = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
        // State 0 is posted even when there was no socket.
        setState(STATE_NONE);
    }

    /**
     * Stops looking for BLE meters and closes the GATT link.
     */
    public void disconnectLe() {
        if (leScanCallback != null) {
            BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
            leScanCallback = null;
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            // disconnect followed by close releases the GATT client; clearing writeCharacteristic
            // lets the next discovery choose again.
            bluetoothGatt.close();
            bluetoothGatt = null;
            writeCharacteristic = null;
        }
    }

    /**
     * Ends listening and every link of this connection.
     */
    public void disconnectAll() {
        // Closing the server socket makes a blocked accept in listen2 throw, which ends that
        // thread.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
        disconnectLe();
        // disconnect runs last, so the last state this call posts is 0.
        disconnect();
    }

    /**
     * Drops the closed link so the connection can be used again.
     */
    public synchronized void release() {
        // Only forgets the socket references and closes nothing, so it belongs after disconnect or
        // disconnectAll.
        socket = null;
        serverSocket = null;
        pendingBytes.clear();
        // The static pointer is cleared only if it still points here, so a newer active connection
        // is kept.
        if (activeConnection == this) {
            activeConnection = null;
        }
    }

    public void setDevice(BluetoothDevice device) {
        deviceAddress = device.getAddress();
        // getName can return null, and sendDeviceName then sends a null name.
        deviceName = device.getName();
    }

    public void sendDeviceName() {
        // Sent from the calling thread into the handler's queue as what 4, the name under
        // device_name.
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", deviceName);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so later pause calls on that thread return at once
            // and a polling loop keeps counting without really waiting.
            Thread.currentThread().interrupt();
        }
    }
}
