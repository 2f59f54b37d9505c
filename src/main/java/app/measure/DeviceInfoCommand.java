/*
 * Queries a meter for a detailed record and for counters and switches rather than ordinary
 * readings, so the shared readMeasurement entry point is refused. Each query sends one or more
 * commands over the connection and passes the replies to verifyResponses, with the expected reply
 * codes in the same order. It then decodes fixed positions of each reply. Two-byte values are read
 * little-endian, with the low byte at the lower position.
 */
package app.measure;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.DetailedResult;
import app.measure.model.IntPair;
import app.measure.model.IntTriple;
import app.measure.model.MeasurementBase;
import app.util.BluetoothHelper;
import device.error.UnsupportedFunctionException;
import device.model.UserMode;
import device.model.UserSlot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceInfoCommand extends MeterCommandService {
    @Override
    public MeasurementBase readMeasurement(int arg8, UserSlot arg9) {
        // Every call throws, whatever index or slot is passed.
        throw new UnsupportedFunctionException("");
    }

    /**
     * Sends five commands with codes 0x15 through 0x19, each with the same two arguments, before
     * looking at any reply. If any reply is null the method returns null and nothing is verified.
     */
    public MeasurementBase readDetailedRecord(int arg9, int arg10) {
        int[] res1 = this.connection.transceive(BluetoothHelper.buildCommand(((byte) 21), arg9, arg10)); // 0x15
        int[] res2 = this.connection.transceive(BluetoothHelper.buildCommand(((byte) 22), arg9, arg10)); // 0x16
        int[] res3 = this.connection.transceive(BluetoothHelper.buildCommand(((byte) 23), arg9, arg10));
        int[] res4 = this.connection.transceive(BluetoothHelper.buildCommand(((byte) 24), arg9, arg10));
        int[] res5 = this.connection.transceive(BluetoothHelper.buildCommand(((byte)25), arg9, arg10));
        if(res1 != null && res2 != null && res3 != null && res4 != null && res5 != null) {
            List<int[]> lst = new ArrayList<>();
            lst.add(res1);
            lst.add(res2);
            lst.add(res3);
            lst.add(res4);
            lst.add(res5);
            List<Integer> lstHint = new ArrayList<>();
            lstHint.add(0x15);
            lstHint.add(0x16);
            lstHint.add(0x17);
            lstHint.add(0x18);
            lstHint.add(0x19);
            BluetoothHelper.verifyResponses(lst, lstHint, false);
            Date recTime = BluetoothHelper.parseMeasureTime(res1);
            // Example: res2[2] = 0x34 and res2[3] = 0x12 give 0x1234, that is 4660.
            int RDD_ICHN = res2[2] + (res2[3] << 8);
            int RDD_REMCH = res2[4];
            int RDD_CMPFG = res2[5];
            int PPG_MAX_HBRATE = res3[2] + (res3[3] << 8);
            int PPG_AVG_HBRATE = res3[4] + (res3[5] << 8);
            int PPG_MIN_SPO2 = res4[2] + (res4[3] << 8);
            int PPG_AVG_SPO2 = res4[4] + (res4[5] << 8);
            int PPG_HBRATE_BASE = res5[2];
            int PPG_HBRATE_CUR = res5[3];
            // The returned DetailedResult carries only the first raw reply, not all five.
            ArrayList<int[]> lsttmp = new ArrayList<>();
            lsttmp.add(res1);
            return new DetailedResult(lsttmp, recTime, RDD_ICHN, RDD_REMCH, RDD_CMPFG, PPG_MAX_HBRATE,PPG_AVG_HBRATE,
                    PPG_MIN_SPO2,PPG_AVG_SPO2,PPG_HBRATE_BASE,PPG_HBRATE_CUR);

        }else {
            return null;
        }
    }

    public IntPair readTimerInfo() {
        // The request is a fixed seven-value frame whose second value, 0x13, is also the code
        // expected back in the reply.
        int[] res = this.connection.transceive(BluetoothHelper.buildCommand(new int[] {0x51, 0x13, 0x00, 0x00, 0x00, 0x00, 0xA3}));//0x13
        List<int[]> lst = new ArrayList<>();
        lst.add(res);
        List<Integer> lstHint = new ArrayList<>();
        lstHint.add(0x13);
        BluetoothHelper.verifyResponses(lst,lstHint, false);

        int PPG_UTCNT = res[2] + (res[3] << 8);
        int PPG_WKCNT = res[4] + (res[5] << 8);
        return new IntPair(PPG_UTCNT, PPG_WKCNT);
    }

    /**
     * Same pattern with code 0x20, but the reply holds three one-byte values at positions 2, 3 and
     * 4.
     */
    public IntTriple readSettings2() {
        int[] res = this.connection.transceive(BluetoothHelper.buildCommand(new int[] {0x51, 0x20, 0x00, 0x00, 0x00, 0x00, 0xA3}));
        List<int[]> lst = new ArrayList<>();
        lst.add(res);
        List<Integer> lstHint = new ArrayList<>();
        lstHint.add(0x20);
        BluetoothHelper.verifyResponses(lst,lstHint, false);
        int SET_WKCNT_SW = res[2];
        int SET_UTCNT_SW = res[3];
        int SET_ACG_SW = res[4];
        return new IntTriple(SET_WKCNT_SW, SET_UTCNT_SW, SET_ACG_SW);
    }

    /**
     * Same pattern with code 0x12; the reply holds two little-endian 16-bit counts at positions
     * 2–3 and 4–5.
     */
    public IntPair readCountInfo() {
        int[] res = this.connection.transceive(BluetoothHelper.buildCommand(new int[] {0x51, 0x12, 0x00, 0x00, 0x00, 0x00, 0xA3}));
        List<int[]> lst = new ArrayList<>();
        lst.add(res);
        List<Integer> lstHint = new ArrayList<>();
        lstHint.add(0x12);
        BluetoothHelper.verifyResponses(lst,lstHint, false);
        int RDD_MCHN = res[2] + (res[3] << 8);
        int RDD_CHN = res[4] + (res[5] << 8);
        return new IntPair(RDD_MCHN, RDD_CHN);
    }

    public DeviceInfoCommand(DeviceConnection arg1, UserMode arg2, int arg3, int arg4, int arg5, int arg6) {
        super(arg1, arg2, arg3, arg4, arg5, arg6);
    }
}
