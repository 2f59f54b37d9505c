/*
 * Abstract link to a meter: subclasses supply send and receive, and transceive wraps them in a
 * loop that resends the whole command until receive returns a non-null reply.
 * RetryExceededException is thrown once retryTimes + 1 attempts have all returned null. The public
 * fields hold per-connection settings (firstParam, secondParam, commandType, retryTimes), which
 * MeterCommandService writes in its constructor. Alongside them sit framing state and a callback
 * that the shown code only declares.
 */
package app.bluetooth.connection;

import android.util.Log;

import device.callback.MeterDataCallback;
import device.error.RetryExceededException;

import java.util.Arrays;
import java.util.List;

public abstract class DeviceConnection {

    // ########################################################################
    // ############################    Fields    ##############################
    // ########################################################################

    public int secondParam ;
    public int firstParam ;
    public int commandType;
    /**
     * Number of extra attempts after the first one: 0 means a single attempt, and a negative value
     * means none at all.
     */
    public int retryTimes;
    public int retryDelay = 0;

    public int sequenceNumber = 0x00;

    public int frameLength = 0;
    public int readOffset = 0;
    public List<Byte> pendingBytes;

    public boolean enabled = true;
    public boolean busy ;
    /**
     * meas callback
     */
    public MeterDataCallback callback;

    // ########################################################################
    // ###########################    Methods    ##############################
    // ########################################################################

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }

    /**
     * The expected reply length is the command's own length, so an 8-int command asks receive for
     * 8 values.
     */
    public int[] transceive(final int[] buffer) {
        return sendAndReceive(buffer, buffer.length);
    }

    public int[] sendAndReceive(final int[] sending, final int standardLength) {

        int[] received = null;

        // one attempt plus retryTimes retries
        for (int x = 0; x <= retryTimes; x++) {

            // The full command is resent on every pass, because a null from receive is the only
            // signal that triggers another attempt.
            send(sending);
            Log.e("aaa111","sendAndReceive send="+Arrays.toString(sending));
            received = receive(standardLength);
            Log.e("aaa111",received != null ? "sendAndReceive receive="+Arrays.toString(received) : "sendAndReceive receive=null");
            if (received == null) {
                continue;
            }
            return received;
        }

        // Reached only when every attempt returned null, for example three nulls when retryTimes
        // is 2; exceptions from send or receive propagate at once without a retry.
        throw new RetryExceededException();
    }

    public abstract void send(final int[] buffer);
    public abstract int[] receive(final int standardLength);

    // ########################################################################
    // ######################    Public properties    #########################
    // ########################################################################

    public void setSecondParam(int secondParam) {
        this.secondParam = secondParam;
    }

    public void setFirstParam(int firstParam) {
        this.firstParam = firstParam;
    }
}
