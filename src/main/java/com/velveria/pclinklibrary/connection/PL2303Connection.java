package com.velveria.pclinklibrary.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exceptions.InterruptSerialPortThreadException;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tw.com.prolific.driver.pl2303.PL2303Driver;

public class PL2303Connection extends AbstractConnection implements IPL2303Connection {

    private static final String TAG = "PL2303Connection";

    /**
     * 取得usb权限
     */
    private static final String ACTION_USB_PERMISSION = "com.velveria.pclinklibrary.USB_PERMISSION";

    /**
     * 定义设备各个状态
     */
    public static final int STATE_NONE = 0;                     // 初始化
    public static final int STATE_LISTEN = 1;                   // 监听中
    public static final int STATE_CONNECTING = 2;               // 正在连接
    public static final int STATE_CONNECTED = 3;                // 已经连接
    public static final int PL2303_CONNECT_TIMEOUT = 10000;     // 连接超时时间
    public static final int STATE_CONNECTED_BY_LISTEN_MODE = 4; // 使用监听模式连接成功
    public static final int STATE_PL2303_NULL_EXCEPTION = 5;    // 串口连接失败

    // Member fields
    private final Handler mHandler;
    private final Context mContext;
    private int mState;
    private PL2303Driver mSerial;
    private ConnectThread mConnectThread;
    private String mBaudRate;       // 波特率由外部传入
    private boolean mInterrupted;


    /**
     * 构造函数
     *
     * @param context the application context
     */
    public PL2303Connection(Context context) {
        // 设置通信延时、超时及重试次数
        setTxOneByteDelayInMillis(50);
        // Each written byte and each drain read is followed by 50 ms, each command is framed by
        // 100 ms pauses, and a reply must complete within 5000 ms.
        setTxCommandDelayInMillis(100);
        setRxTimeoutInMillis(5000);
        setRetryTimes(3);

        // Get Serial instance.
        mSerial = new PL2303Driver((UsbManager) context.getSystemService(Context.USB_SERVICE), context, ACTION_USB_PERMISSION);
        // Construction fails with NotConnectSerialPortException when no device is connected and
        // none can be enumerated.
        if (!mSerial.isConnected() && !mSerial.enumerate()) {
            // no serial device
            throw new NotConnectSerialPortException();
        }

        // Already connected to device
        if (mSerial.isConnected()) {
            // An already connected device is initialised at once, and unsupported rates fall back
            // to 9600.
            PL2303Driver.BaudRate baudRate = PL2303Driver.BaudRate.B9600;
            // the baud rate may not be set yet, keep the default then
            if (mBaudRate != null) {
                switch (Integer.valueOf(mBaudRate)) {
                    case 9600:
                        baudRate = PL2303Driver.BaudRate.B9600;
                        break;
                    case 19200:
                        baudRate = PL2303Driver.BaudRate.B19200;
                        break;
                    case 115200:
                        baudRate = PL2303Driver.BaudRate.B115200;
                        break;
                }
            }

            // initial PL-2303
            mSerial.InitByBaudRate(baudRate);    // default 9600
        }

        mContext = context;
        mHandler = null;
        mState = STATE_NONE;
    }

    /**
     * PL2303Connection构造函数重载<br>
     * 使用此构造函数必须传入Handler用来处理使用此类的对象不知道的状态
     *
     * @param context the application Context
     * @param handler the main Activity Handler
     */
    public PL2303Connection(Context context, Handler handler) {
        // 设置通信延时、超时及重试次数
        setTxOneByteDelayInMillis(50);
        setTxCommandDelayInMillis(100);
        setRxTimeoutInMillis(5000);
        setRetryTimes(3);

        // Get Serial instance.
        mSerial = new PL2303Driver((UsbManager) context.getSystemService(Context.USB_SERVICE), context, ACTION_USB_PERMISSION);
        // Unlike the other constructor, no baud rate is applied here; ConnectThread.run does it
        // after connect().
        if (!mSerial.isConnected() && !mSerial.enumerate()) {
            // no serial device
            throw new NotConnectSerialPortException();
        }

        mContext = context;
        mHandler = handler;
        mState = STATE_NONE;
    }


    /**
     * 串口通信连接操作，由于串口通信是被动的等待连接，且等待数据在ConnectedThread中，所以连接命令也放在此类之中
     */
    @Override
    public synchronized void connect() {
        Log.d(TAG, "connect");

        // Cancel any thread attempting to make a connection
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        mConnectThread = new ConnectThread();
        // send and receive always use whichever thread was started last.
        mConnectThread.start();
    }

    /**
     * 串口通信断开连接操作<br>
     * 断开原则：断开ConnectThread线程，释放连接对象，并通知状态变更
     */
    @Override
    public synchronized void disconnect() {
        Log.d(TAG, "disconnect");

        if (mSerial != null) {
            if (mSerial.isConnected()) {
                // The driver is ended before the reference is dropped. Afterwards send and receive
                // throw NotConnectSerialPortException because mSerial stays null.
                mSerial.end();
            }
            mSerial = null;
        }

        // Cancel any thread attempting to make a connection
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // Update UI title
        setState(STATE_NONE);
    }

    /**
     * 设置波特率
     *
     * @param baudRates baud rate
     */
    public void setBaudRate(String baudRates) {
        mBaudRate = baudRates;
    }

    /**
     * 设置串口连接状态
     *
     * @param state connect status
     */
    private synchronized void setState(int state) {
        Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;

        // With no handler, as after the single-argument constructor, the state is only stored.
        // Otherwise message what 1 carries the new state in arg1, with arg2 always -1.
        if (mHandler != null) {
            // Give the new state to the Handler so the UI Activity can update
            mHandler.obtainMessage(1, state, -1).sendToTarget();
        }
    }

    /**
     * 取得串口连接状态
     *
     * @return connect status
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * When true, send and receive throw at once, and reads and writes in progress stop at their
     * next check.
     */
    public void setInterrupt(boolean none) {
        mInterrupted = none;
        Log.d(TAG, "interrupt() " + mInterrupted + " -> " + none);
    }

    public boolean isInterrupted() {
        Log.d(TAG, "interrupt() " + mInterrupted + " -> " + mInterrupted);
        return mInterrupted;
    }

    @Override
    public int[] receive(int recevieLength) {
        // Create temporary object
        ConnectThread r;
        synchronized (this) {
            // Should ONLY talk to a connected serial object
            if (mInterrupted) throw new InterruptSerialPortThreadException();

            // Checked under the lock so the connection tested belongs to the same moment as the
            // thread taken below.
            if (mSerial == null || !mSerial.isConnected()) throw new NotConnectSerialPortException();

            // case CONNECTED:
            r = mConnectThread;
        }

        // The read runs outside the lock, so a wait of up to the receive timeout does not block
        // connect, disconnect or getState. Only the first context handed to a thread is kept.
        r.setContex(mContext);

        // Perform the read
        return r.read(recevieLength);
    }

    @Override
    public int[] receive2(int recevieLength) {
        return receive(recevieLength);
    }

    @Override
    public void send(int[] sendCmd) {
        // Create temporary object
        ConnectThread r;
        synchronized (this) {
            // Should ONLY talk to a connected serial
            if (mInterrupted) {
                throw new InterruptSerialPortThreadException();
            }

            if (mSerial == null || !mSerial.isConnected()) {
                throw new NotConnectSerialPortException();
            }

            r = mConnectThread;
            r.setContex(mContext);
        }
        // Perform the write unsynchronized
        r.write(sendCmd);
    }

    private class ConnectThread extends Thread {
        private Context context;

        public ConnectThread() {
            // Construct an thread object to prepare communicate with serial device.
            Log.d(TAG, "create ConnectedThread");
        }

        public void setContex(Context context) {
            if (this.context == null) {
                this.context = context;
            }
        }

        /**
         * This will initial the serial device in seperate thread even though the device already connect to physical equipped.
         */
        @Override
        public void run() {
            // Wait the serial device ready.
            while (!mSerial.isConnected()) {
                //Wait to be connecting
            }

            // Initial the serial device
            PL2303Driver.BaudRate baudRate = PL2303Driver.BaudRate.B9600;
            // mBaudRate must be set through setBaudRate to a decimal number before connect()
            // starts this thread. Any rate other than 9600, 19200 or 115200 keeps 9600.
            switch (Integer.valueOf(mBaudRate)) {
                case 9600:
                    baudRate = PL2303Driver.BaudRate.B9600;
                    break;
                case 19200:
                    baudRate = PL2303Driver.BaudRate.B19200;
                    break;
                case 115200:
                    baudRate = PL2303Driver.BaudRate.B115200;
                    break;
            }

            // initial PL-2303
            mSerial.InitByBaudRate(baudRate);    // default 9600
            // Only now does the state become STATE_CONNECTED and the handler hear of it.
            setState(STATE_CONNECTED);
        }


        /**
         * Read the incoming data from the Serial useing buffer.
         *
         * @param expectedRxCmdLength the expected length of the incoming data
         */
        public int[] read(int expectedRxCmdLength) {
            Log.i(TAG, "Start Receive connected InputStream.");

            int[] rxCmd = null;
            try {
                //bytes returned
                List<Integer> rxCmdList = new ArrayList<>();

                // set start time for time out exception
                long startTime = System.currentTimeMillis();

                // Bytes are masked to 0..255, so a read of -1 becomes 255, and gathered until
                // exactly expectedRxCmdLength of them are held. If more arrive than expected, or
                // expectedRxCmdLength is 0, the size never matches and the loop runs until the
                // receive timeout.
                while (!mInterrupted && mSerial != null && mSerial.isConnected()) {
                    // begin to read serial port and its length
                    byte[] tBuffers = new byte[512];

                    // serial is interrupted  by other monitoring thread. throw exception to stop polling the serial status.
                    if (mInterrupted) throw new InterruptSerialPortThreadException();

                    // serial is null
                    if (mSerial == null) throw new NotConnectSerialPortException();

                    // serial is not connected
                    if (!mSerial.isConnected()) throw new NotConnectSerialPortException();

                    // serial is ready to read.
                    int tReceiveCount = mSerial.read(tBuffers);

                    // Add data into response command list.
                    for (int i = 0; i < tReceiveCount; i++) rxCmdList.add(tBuffers[i] & 0xff);

                    long nowTime = System.currentTimeMillis();

                    // if read data length length equal return command buffer's length, return the buffer.
                    if (rxCmdList.size() > 0 && rxCmdList.size() == expectedRxCmdLength) {
                        return changeRxCmdListToArray(rxCmdList);
                    } else {
                        // if the time over time out setting, throw exception.
                        if ((nowTime - startTime) > getRxTimeoutInMillis()) {
                            // After the receive timeout, a partial reply raises
                            // MeterCmdWrongException and an empty one raises
                            // CommunicationTimeoutException. Both are caught below, so the caller
                            // only sees null; 5 of 8 expected bytes after 5000 ms gives null.
                            if (rxCmdList.size() > 0 && rxCmdList.size() != expectedRxCmdLength) {
                                rxCmd = changeRxCmdListToArray(rxCmdList);
                                throw new MeterCmdWrongException("the return command length is not correct, " + "command length: " + rxCmdList.size() + ", return rxCmd: " + MeterCmdService.convertToHexString(rxCmd));
                            }
                            throw new CommunicationTimeoutException();
                        }
                    }
                }
                // Reached when the loop ends through interrupt or lost connection, and rxCmd is
                // still null here.
                return rxCmd;
            } catch (InterruptSerialPortThreadException e) {
                Log.e(TAG, "serial object is interrupt", e);
            } catch (CommunicationTimeoutException e) {
                Log.e(TAG, "receive time out, and retry", e);
            } catch (NotConnectSerialPortException e) {
                Log.e(TAG, "serial object is null", e);
            } catch (MeterCmdWrongException e) {
                Log.e(TAG, "the return command length error, and retry", e);
            }
            return null;
        }


        /**
         * Write to the output stream.
         *
         * @param txCmd command to send to peer device
         */
        public void write(int[] txCmd) {
            // All failures below are logged and swallowed, so write returns normally whether or
            // not the command went out.
            try {
                byte[] byteCmd = MeterCmdService.intArrayToByteArray(txCmd);
                // serial object will use the empty stream on the serial object when reset the serial object on next line.
                Log.i(TAG, "clean buffer in InputStream before write data.");
                // Three reads drain bytes left from an earlier reply so they are not taken as part
                // of the next response. Anything read here is discarded.
                for (int i = 0; i < 3; i++) {
                    // serial is interrupted  by other monitoring thread. throw exception to stop polling the serial status.
                    if (mInterrupted) {
                        throw new InterruptSerialPortThreadException();
                    }

                    // serial is null
                    if (mSerial == null) {
                        throw new NotConnectSerialPortException();
                    }

                    // serial is not connected
                    if (!mSerial.isConnected()) {
                        throw new NotConnectSerialPortException();
                    }

                    // clear the buffer on the serial object
                    byte[] tBuffers = new byte[512];
                    mSerial.read(tBuffers);

                    Thread.sleep(getTxOneByteDelayInMillis());
                }

                // Give the meter time before sending the command.
                Thread.sleep(getTxCommandDelayInMillis());

                byte[] buffer = new byte[1];
                Log.i(TAG, "Start write data to connected OutStream.");
                // Bytes go out one at a time with a pause after each. For an 8-byte command with
                // the defaults this takes 3 × 50 ms draining, 100 ms before, 8 × 50 ms sending and
                // 100 ms after, about 750 ms in all.
                for (int i = 0; i < byteCmd.length; i++) {
                    buffer[0] = byteCmd[i];

                    // serial is interrupted  by other monitoring thread. throw exception to stop polling the serial status.
                    if (mInterrupted) {
                        throw new InterruptSerialPortThreadException();
                    }

                    // serial is null
                    if (mSerial == null) {
                        throw new NotConnectSerialPortException();
                    }

                    // serial is not connected
                    if (!mSerial.isConnected()) {
                        throw new NotConnectSerialPortException();
                    }

                    // Write to OutputStream
                    mSerial.write(buffer);
                    Thread.sleep(getTxOneByteDelayInMillis());
                }
                Log.i(TAG, "Send txCmd: " + MeterCmdService.convertToHexString(byteCmd));
                Thread.sleep(getTxCommandDelayInMillis());
            } catch (InterruptSerialPortThreadException e) {
                Log.e(TAG, "Serial port is interrupt", e);
            } catch (InterruptedException e) {
                Log.e(TAG, "Exception during thread sleep", e);
            } catch (NotConnectSerialPortException e) {
                Log.e(TAG, "Serial object is null", e);
            }
        }

        public void cancel() {
            // Nothing to release here; the serial object is closed in disconnect().
        }

        /**
         * Unboxes the collected bytes in order, and an empty list gives an empty array.
         */
        private int[] changeRxCmdListToArray(List<Integer> rxCmdList) {
            int[] rxCmdInt;
            int length = rxCmdList.size();
            rxCmdInt = new int[length];
            Iterator<Integer> it = rxCmdList.iterator();
            for (int i = 0; i < length; i++) {
                rxCmdInt[i] = it.next();
            }
            return rxCmdInt;
        }
    }

    /**
     * 显示警告信息，框类型为android.app.AlertDialog
     *
     * @param context context
     * @param msg     massage content
     */
    public void showAlertDialog(Context context, String msg) {
        // Must be called on the main thread. The OK button only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
