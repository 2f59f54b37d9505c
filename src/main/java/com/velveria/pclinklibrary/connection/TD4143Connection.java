/*
 * Wraps one USB meter link behind the connection interface, with a UsbUtils instance doing the
 * device work and filling its shared gRecvData list with received bytes. The constructor sets
 * timing defaults and starts UsbUtils, whose callbacks move mState; connect starts a ConnectThread
 * whose run only waits. send and receive check the interrupt flag and state under the lock, then
 * call the thread's write and read on the caller's own thread outside the lock. write clears the
 * shared buffer before sending, and read then polls that buffer until it holds exactly the
 * requested count or the receive timeout passes.
 */
package com.velveria.pclinklibrary.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exceptions.InterruptSerialPortThreadException;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.Iterator;
import java.util.List;

/**
 * 此類別管理TD4143 USB連線
 */
public class TD4143Connection extends AbstractConnection implements IPL2303Connection {
    private static final String TAG = "TD4143Connection";
    public static final int TD4143_CONNECT_TIMEOUT = 10000;
    /**
     * 連線狀態
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECTED_BY_LISTEN_MODE = 4;
    /**
     * Set when the user refuses USB permission; send and receive then throw
     * NotConnectSerialPortException because the state is not STATE_CONNECTED.
     */
    public static final int STATE_CENCEL_PERMISSION = 9;
    public static final int STATE_TD4143_NULL_EXCEPTION = 5;
    private final Context mContext;
    private final Handler mHandler;
    // 目前連線狀態
    private volatile int mState;
    /**
     * Read by send, receive, the read loop and write's clearing loop; while true they throw or
     * stop instead of doing I/O.
     */
    private boolean mInterrupted;
    private ConnectThread mConnectThread;
    private UsbUtils mUsbUtils;

    /**
     * TD4143Connection 建構子
     *
     * @param context
     */
    public TD4143Connection(Context context) {
        this(context, null);
    }

    public TD4143Connection(Context context, Handler handler) {
        // With these defaults one write sleeps at least 3 × 50 + 2 × 100 = 350 ms, and a read
        // gives up after 500 ms.
        this.setTxOneByteDelayInMillis(50);
        this.setTxCommandDelayInMillis(100);
        this.setRxTimeoutInMillis(500);
        this.setRetryTimes(3);
        // didConnect is the only path to STATE_CONNECTED, which send and receive require along
        // with the ConnectThread that connect starts.
        // didDisconnect resets the state to STATE_NONE through disconnect.
        mUsbUtils = new UsbUtils(context, new ITD4143Conn() {
            @Override
            public void didConnect() {
                setState(STATE_CONNECTED);
            }

            @Override
            public void didDisconnect() {
                disconnect();
            }

            @Override
            public void cancelPermission() {
                setState(STATE_CENCEL_PERMISSION);
            }
        });
        // 接收UI Activity
        mContext = context;
        // Handler 接收連線狀態變更
        mHandler = handler;
        // 目前連線狀態
        mState = STATE_NONE;
        // Registers the broadcast receiver and asks permission for an already attached device, so
        // the state can become connected later through the callbacks even before connect is
        // called.
        mUsbUtils.start();
    }

    /**
     * stop closes an open device, calls didDisconnect and then unregisters the receiver; Android's
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * call this once.
     */
    public void onDestroy() {
        if (mUsbUtils != null) {
            mUsbUtils.stop();
        }
    }

    /**
     * 開始連線
     */
    @Override
    synchronized public void connect() {
        Log.d(TAG, "connect");
        // Any earlier thread is cancelled first so only one ConnectThread is held. connect does
        // not change mState, so send and receive also need the didConnect callback.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        // Start the connect thread.
        mConnectThread = new ConnectThread();
        mConnectThread.start();
    }

    @Override
    synchronized public void disconnect() {
        Log.d(TAG, "disconnect");
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        setState(STATE_NONE);
    }

    /**
     * Set the current connection state.
     */
    synchronized private void setState(int state) {
        Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;
        // A connection built with the one-argument constructor has a null handler, so only the
        // field changes.
        if (mHandler != null) {
            // Give the new state to the Handler so the UI Activity can update (what = 1: state change)
            mHandler.obtainMessage(1, state, -1).sendToTarget();
        }
    }

    /**
     * Return the current connection state.
     */
    synchronized public int getState() {
        return mState;
    }

    public void setInterrupt(boolean interrupted) {
        mInterrupted = interrupted;
        Log.d(TAG, "interrupt() " + mInterrupted + " -> " + mInterrupted);
    }

    public boolean isInterrupted() {
        Log.d(TAG, "interrupt() " + mInterrupted + " -> " + mInterrupted);
        return mInterrupted;
    }

    @Override
    public int[] receive(int arrayLength) {
        ConnectThread connectThread;
        // The thread reference is copied under the lock so a concurrent disconnect that nulls the
        // field cannot affect this call; the read itself runs unlocked so it does not block state
        // changes during its wait.
        synchronized (this) {
            if (mInterrupted)
                throw new InterruptSerialPortThreadException();
            if (mState != STATE_CONNECTED || mConnectThread == null)
                throw new NotConnectSerialPortException();
            connectThread = mConnectThread;
        }
        // setContex keeps only the first context it is given.
        connectThread.setContex(mContext);
        // read catches its own exceptions and returns null on timeout, wrong length, interrupt or
        // lost connection, so callers must handle null.
        return connectThread.read(arrayLength);
    }

    @Override
    public int[] receive2(int arrayLength) {
        return this.receive(arrayLength);
    }

    @Override
    public void send(int[] data) {
        ConnectThread connectThread;
        synchronized (this) {

            if (mInterrupted)
                throw new InterruptSerialPortThreadException();
            if (mState != STATE_CONNECTED || mConnectThread == null)
                throw new NotConnectSerialPortException();

            connectThread = mConnectThread;
            connectThread.setContex(mContext);

        }   // Perform the write unsynchronized
        //自定传收
        connectThread.write(data);
    }

    private class ConnectThread extends Thread {
        private Context context;
        public ConnectThread() {
            Log.d(TAG, "create ConnectedThread");
        }
        /**
         * 設定Context (只設定一次)
         */
        public void setContex(Context context) {
            if(this.context==null)
                this.context=context;
        }
        /**
         * 讀取USB設備回傳資料
         */
        public int[] read(int arrayLength) {
            Log.i(TAG, "Start Receive connected InputStream.");
            try {
                int[] recResult = null;
                long startTime = System.currentTimeMillis();
                long currentTime = startTime;
                // Busy-polls without sleeping. Example: arrayLength 6 and the buffer reaches 2 and
                // then 6 bytes within 500 ms, so six values are returned; if it holds 7, equality
                // never holds and the timeout branch runs. If mInterrupted is already true the
                // loop is skipped and null is returned.
                while (!mInterrupted) {
                    if (mInterrupted) {
                        throw new InterruptSerialPortThreadException();
                    } else if (mState != STATE_CONNECTED) {
                        throw new NotConnectSerialPortException();
                    }
                    int readCnt = mUsbUtils.gRecvData.size();
                    currentTime = System.currentTimeMillis();
                    if (readCnt == arrayLength) {
                        //返回必要資料
                        recResult = changeRxCmdListToArray(mUsbUtils.gRecvData);
                        break;
                    }
                    // On timeout the buffer is cleared and an exception is thrown; the catch
                    // blocks below turn it into a null result.
                    if (currentTime - startTime > getRxTimeoutInMillis()) {
                        mUsbUtils.gRecvData.clear();
                        StringBuilder sb = new StringBuilder();
                        if (mUsbUtils.gRecvData.size() > 0 && readCnt != arrayLength) {
                            int[] rxCmd = changeRxCmdListToArray(mUsbUtils.gRecvData);
                            sb.append("the return command length is not correct").append(", command length: ");
                            sb.append(mUsbUtils.gRecvData.size()).append(", return rxCmd: ").append(MeterCmdService.convertToHexString(rxCmd));
                            throw new MeterCmdWrongException(sb.toString());
                        }
                        throw new CommunicationTimeoutException();
                    }
                }
                return recResult;
            } catch (InterruptSerialPortThreadException ex) {
                Log.e(TAG, "serial object is interrupt", ex);
            } catch (CommunicationTimeoutException ex) {
                Log.e(TAG, "receive time out, and retry", ex);
            } catch (NotConnectSerialPortException ex) {
                Log.e(TAG, "serial object is null", ex);
            } catch (MeterCmdWrongException ex) {
                Log.e(TAG, "the return command length error, and retry", ex);
            }
            return null;
        }

        /**
         * 發送cmd命令到USB設備
         *
         * @param data The values to write
         */
        public void write(int[] data) {
            try {
                byte[] buffer = MeterCmdService.intArrayToByteArray(data);
                Log.i(TAG, "clean buffer in InputStream before write data.");
                // Clear receive buffer
                for (int i = 0; i < 3; i++) {
                    if (mInterrupted) {
                        throw new InterruptSerialPortThreadException();
                    } else if (mState != STATE_CONNECTED) {
                        throw new NotConnectSerialPortException();
                    }
                    mUsbUtils.gRecvData.clear();
                    Thread.sleep(getTxOneByteDelayInMillis());
                }
                // Pauses before and after sendData; the false that sendData returns on failure is
                // not checked.
                Thread.sleep(getTxCommandDelayInMillis());
                Log.i(TAG, "Start write data to connected OutStream.");
                mUsbUtils.sendData(buffer);
                Thread.sleep(getTxCommandDelayInMillis());
            } catch (InterruptSerialPortThreadException ex) {
                Log.e(TAG, "Serial port is interrupt", ex);
            } catch (InterruptedException ex) {
                Log.e(TAG, "Exception during thread sleep", ex);
            } catch (NotConnectSerialPortException ex) {
                Log.e(TAG, "Serial object is null", ex);
            }
        }

        /**
         * The array is sized from size() before iterating; the list's iterator works on a snapshot
         * taken when it is created.
         */
        private int[] changeRxCmdListToArray(List<Integer> rxList) {
            int listSize = rxList.size();
            int[] rxCmd = new int[listSize];
            Iterator<Integer> it = rxList.iterator();
            for (int i = 0; i < listSize; i++) {
                rxCmd[i] = it.next();
            }
            return rxCmd;
        }

        /**
         * Does no I/O and returns as soon as the state is connected or cancel is called. Reads and
         * writes run on the caller's thread.
         */
        public void run() {
            // Wait until the USB device is connected
            while (mState != STATE_CONNECTED && !isInterrupted()) {
            }
        }

        /**
         * Ends the wait in run, for a thread dropped before the state became connected.
         */
        public void cancel() {
            // Sets this Thread's interrupt flag, which ends run's wait; inside this inner class
            // run's isInterrupted() resolves to Thread.isInterrupted, not to the connection's
            // mInterrupted accessor.
            interrupt();
        }
    }

    /**
     * AlertDialog.show must run on the main thread with a context that can show windows, such as
     * an Activity.
     */
    public void showAlertDialog(Context context, String strMessage) {
        new AlertDialog.Builder(context)
                .setMessage(strMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
