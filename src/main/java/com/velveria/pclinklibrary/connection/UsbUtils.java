/*
 * Finds, opens and watches one USB device for TD4143Connection and reports through the ITD4143Conn
 * callbacks. start registers one receiver for the permission, attach and detach broadcasts and
 * asks permission for a matching device that is already attached. A granted permission or a
 * matching attach leads to prepareDevice, which initialises the device, sets the line, starts a
 * DataReceiveThread and calls didConnect. handler, given to the device manager, appends bytes from
 * what = 5 messages to gRecvData, which the connection reads and clears from its own threads. A
 * detach or stop interrupts the receive thread, closes the device and calls didDisconnect.
 */
package com.velveria.pclinklibrary.connection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import com.velveria.pclinklibrary.usb_cdc.CDCUSBDeviceManager;
import com.velveria.pclinklibrary.usb_cdc.DataReceiveThread;
import com.velveria.pclinklibrary.usb_cdc.SerialSettings;
import com.velveria.pclinklibrary.usb_cdc.SocketLogger;
import com.velveria.pclinklibrary.usb_cdc.USBTerminalException;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UsbUtils {
    /**
     * The same action string builds the PendingIntent and the filter, so permission results come
     * back to mUsbReceiver.
     */
    static final String USB_REQUEST_PERMISSION_ACTION = "com.holtek.usb_cdc.USB_PERMISSION";
    private UsbManager usbManager = null;
    private CDCUSBDeviceManager usbDeviceManager = null;
    private DataReceiveThread dataReceiveThread = null;
    private PendingIntent permissionIntent = null;

    private SerialSettings serialSettings = new SerialSettings();

    private ITD4143Conn mUsbHandler;
    private IntentFilter filter,filter1,filter2;

    /**
     * A Handler built with no arguments binds to the Looper of the constructing thread, so
     * UsbUtils must be created on a thread with a Looper, such as the main thread.
     */
    public final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // what = 5: data received, first byte holds the length
            if (msg.what == 5) {
                byte[] data = (byte[]) msg.obj;

                // Example: data = {4, a, b, c, d}; data_len = min(4, 5) = 4, so indices 1 to 3 add
                // a, b and c. A negative first byte adds nothing.
                int data_len = Math.min(data[0], data.length);


                for (int i = 1; i < data_len; i++)
                {
                    // Masking with 0xFF turns the signed byte into 0 to 255.
                    gRecvData.add(data[i] & 0xFF);
                }


            }
        }
    };


    private Context mContext;

    public UsbUtils(Context context, ITD4143Conn usbListener){
        mContext = context;
        mUsbHandler = usbListener;
        //Init Device
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        usbDeviceManager = new CDCUSBDeviceManager(context, handler, usbManager);

        //regist filters
        this.permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                USB_REQUEST_PERMISSION_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        this.filter = new IntentFilter(USB_REQUEST_PERMISSION_ACTION);
        this.filter1 = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        this.filter2 = new IntentFilter( UsbManager.ACTION_USB_DEVICE_DETACHED);

        // load settings
        this.loadPreferences();
    }

    private void registerFilter(){
        // One receiver is registered under three filters; the single unregisterReceiver call
        // removes all three registrations.
        mContext.registerReceiver(this.mUsbReceiver, filter);
        mContext.registerReceiver(this.mUsbReceiver, filter1);
        mContext.registerReceiver(this.mUsbReceiver, filter2);
    }

    private void unRegisterFilter(){
        mContext.unregisterReceiver(mUsbReceiver);
    }

    private void loadPreferences()
    {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = mContext.getSharedPreferences("cdc_settings", 0);
        this.serialSettings.loadPreferences(settings);
    }

    /**
     * Written by handler and read and cleared by the connection's threads; as a
     * CopyOnWriteArrayList, each add copies the array and iterators see a stable snapshot.
     */
    List<Integer> gRecvData = new CopyOnWriteArrayList<Integer>();

    /**
     * Requests permission for the first device with a HID interface and vendor id 0x4d9, without
     * the product id check the broadcasts use. start discards the returned device; the answer
     * arrives at the permission branch of mUsbReceiver.
     */
    private UsbDevice EnumerateDevice()
    {
        Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();
        while (deviceIterator.hasNext())
        {
            UsbDevice device = deviceIterator.next();
            if ((usbDeviceManager.findHIDInterface(device) != null) && (device.getVendorId() == 0x4d9)) {
                this.usbManager.requestPermission(device, this.permissionIntent);
                return device;
            }
        }
        return null;

    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = (intent.getAction());
            //該接收器收到USB device權限或是被拔除事件
            if (USB_REQUEST_PERMISSION_ACTION.equals(action))
            {
                // Inside the anonymous receiver, this is the BroadcastReceiver, so these blocks
                // lock the receiver and not UsbUtils.
                synchronized (this)
                {

                    UsbDevice device = intent.getParcelableExtra("device");
                    //device permission allow
                    if (intent.getBooleanExtra("permission", false))
                    {
                        if (device != null)
                        {
                            prepareDevice(device);
                        }

                    }
                    else
                    {   mUsbHandler.cancelPermission();
                        return;
                    }

                }

            }

            //device is attached
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                synchronized (this)
                {
                    UsbDevice device = intent.getParcelableExtra("device");
                    // Only vendor 0x4d9 with product 0xb564 and a HID interface is opened; without
                    // permission, prepareDevice requests it and the device is opened later in the
                    // permission branch.
                    if ((device != null) && (device.getVendorId() == 0x4d9) && (device.getProductId() == 0xb564))
                    {
                        if (usbDeviceManager.findHIDInterface(device) != null)
                        {
                            prepareDevice(device);
                        }
                    }
                }

            }
            //device is detached
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                synchronized (this)
                {
                    UsbDevice device = intent.getParcelableExtra("device");
                    if ((device != null) && (device.getVendorId() == 0x4d9) && (device.getProductId() == 0xb564))
                    {
                        // Acts only when prepareDevice had started a receive thread, so detaching
                        // a device that was never opened triggers no callback.
                        if (dataReceiveThread != null)
                        {
                            SocketLogger.debug("Interrupt thread");
                            dataReceiveThread.interrupt();
                            dataReceiveThread = null;
                            usbDeviceManager.close();
                            mUsbHandler.didDisconnect();
                        }
                    }
                }
            }
        }
    };

    // device prepare
    private boolean prepareDevice(UsbDevice device)
    {
        //device permission deny
        if (!usbManager.hasPermission(device))
        {
            // requestPermission answers asynchronously through permissionIntent, so this returns
            // false now and the device is prepared again when the grant arrives.
            this.usbManager.requestPermission(device, this.permissionIntent);
            return false;
        }
        //device permission allow
        SocketLogger.debug("prepareDevice: " + this.serialSettings);
        //init device and connect to it
        boolean result = false;
        try {
            // If initialisation fails or throws, false is returned before any thread starts or
            // callback runs, and the connection state is left unchanged.
            result = usbDeviceManager.initDevice(mContext, this.usbManager,
                    device, this.serialSettings);
        } catch (USBTerminalException e) {
            result = false;
            e.printStackTrace();
        }
        //device connect failed, return false
        if(!result)
            return false;
        //fixed line settings: 19200 baud (little-endian), 8 data bits
        final byte[] encodedSettings = new byte[8];
        encodedSettings[1] = 75;
        encodedSettings[6] = 8;
        try {
            this.usbDeviceManager.MakeLineControl(encodedSettings);
            this.usbDeviceManager.SetFeatureReport();
        } catch (Exception e){}

        //start data receive thread
        this.dataReceiveThread = new DataReceiveThread(mContext, usbDeviceManager, serialSettings.enableFileLogging);
        this.dataReceiveThread.start();
        //觸發USBHandler.didConnect()
        mUsbHandler.didConnect();
        return true;

    }

    // register the USB broadcast receiver
    public void start(){
        // The receiver is registered before enumeration so the permission result requested there
        // can be delivered to it.
        registerFilter();
        //調用EnumerateDevice方法預枚舉列出系統中的連線的USB OTG設備：
        this.EnumerateDevice();
    }

    // unregister the USB broadcast receiver and close any connected device
    public void stop(){
        // Same steps as a detach, so the connection is reset to STATE_NONE before the receiver is
        // unregistered.
        if (dataReceiveThread != null)
        {
            dataReceiveThread.interrupt();
            dataReceiveThread = null;
            usbDeviceManager.close();
            mUsbHandler.didDisconnect();
        }
        unRegisterFilter();
    }


    // send data
    public boolean sendData(byte[] sendValues){
        try {
            // Any exception from the device manager is reported as false.
            usbDeviceManager.send(sendValues);
        }catch (Exception ex){
            return false;
        }
        return true;
    }

    // recv data
    public int recvData(byte[] values){
        // Copies one buffer from recv into values and returns its length; any exception, including
        // a null buffer or a values array too small for System.arraycopy, makes it return 0.
        byte[] buffer=null;
        int numBytesRead=0;
        try {
            buffer=usbDeviceManager.recv();
            numBytesRead=buffer.length;
            System.arraycopy(buffer, 0, values, 0, numBytesRead);
            // Read data from bytebuffer into user-provided buffer.
        } catch (Exception e) {
            numBytesRead=0;
        };
        return numBytesRead;
    }

}
