/*
 * Receives a pushed body measurement instead of requesting one. A background ReaderThread polls
 * the connection's pendingBytes, consumes a five-byte frame starting with '3' into profileBytes,
 * and on a twelve-byte frame starting with 'U' combines it with that profile into an
 * ExtendedMeasurement. The result, or null if the connection goes away first, is handed once to
 * the listener. readMeasurement itself only makes sure the thread runs.
 */
package app.measure;

import android.os.Looper;

import app.bluetooth.connection.BluetoothConnection;
import app.bluetooth.connection.DeviceConnection;
import app.measure.model.ExtendedMeasurement;
import app.measure.model.MeasurementBase;
import device.callback.ResultCallback;
import device.model.Gender;
import device.model.UserMode;
import device.model.UserSlot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MeasureResultCommand extends MeterCommandService {

    /**
     * Holds the four unsigned bytes that follow a '3' marker; a later 'U' frame reads them as
     * visceral fat, gender, age and height.
     */
    public List<Integer> profileBytes;
    /**
     * Holds the eleven unsigned bytes that follow a 'U' marker.
     */
    public List<Integer> measurementBytes;
    public ReaderThread readerThread;
    public ResultCallback listener;
    /**
     * Set once by the reader thread; a non-null value ends its polling loop.
     */
    public ExtendedMeasurement result;

    // Polls the bytes received on the connection until a complete result has been parsed
    public class ReaderThread extends Thread {
        public ReaderThread() {
        }

        @Override
        public void run() {
            // Preparing a Looper here is what allows Looper.loop to run on this thread after the
            // result is delivered.
            Looper.prepare();
            while (true) {
                BluetoothConnection bluetoothConnection = BluetoothConnection.activeConnection;
                // The loop ends only when there is no active GATT handle and the connection is
                // also null or not busy. While either condition holds, polling continues.
                if ((bluetoothConnection != null ? bluetoothConnection.bluetoothGatt : null) == null) {
                    DeviceConnection deviceConnection = connection;
                    if (deviceConnection == null || !deviceConnection.busy) {
                        break;
                    }
                }
                // Only the first pending byte is inspected, and any byte other than 0, 'V', '3' or
                // 'U' is left in place.
                if (connection.pendingBytes.size() > 0) {
                    byte byte0 = connection.pendingBytes.get(0);
                    switch (byte0) {
                    // A leading 0 or 'V' reports a null result to the listener and is dropped,
                    // and polling continues.
                    case 0:
                    case 86: // 'V'
                        ResultCallback resultCallback = listener;
                        if (resultCallback != null)
                            resultCallback.onResult(null);
                        connection.pendingBytes.remove(0);
                        break;

                    case 51: // '3'
                        MeasureResultCommand measureresultcommand = MeasureResultCommand.this;
                        try
                        {
                            // With fewer than five bytes pending nothing is consumed, so a later
                            // pass retries once more bytes have arrived.
                            if (measureresultcommand.connection != null && measureresultcommand.connection.pendingBytes.size() >= 5)
                            {
                                measureresultcommand.profileBytes = new ArrayList<>();
                                // Masking with 0xff turns each signed byte into 0–255.
                                for (Byte byte1 : measureresultcommand.connection.pendingBytes.subList(1, 5))
                                    measureresultcommand.profileBytes.add(Integer.valueOf(byte1.byteValue() & 0xff));

                                // Removes the marker and its four payload bytes so that the next
                                // frame starts at index 0.
                                measureresultcommand.connection.pendingBytes.subList(0, 5).clear();
                            }
                        }
                        catch(Exception e)
                        {
                            break;
                        }
                        break;

                    case 85: // 'U'
                        final MeasureResultCommand measureresultcommand1 = MeasureResultCommand.this;
                        // As in the profile case, a short frame stays in place until all twelve
                        // bytes are present.
                        if (measureresultcommand1.connection.pendingBytes.size() >= 12)
                        {
                            measureresultcommand1.measurementBytes = new ArrayList<>();
                            for (Byte byte2 : measureresultcommand1.connection.pendingBytes.subList(1, 12))
                                measureresultcommand1.measurementBytes.add(Integer.valueOf(byte2.byteValue() & 0xff));

                            ArrayList<List<Integer>> arraylist = new ArrayList<>();
                            // profileBytes is read here without a check, so a '3' frame is
                            // expected before the 'U' frame.
                            arraylist.add(measureresultcommand1.profileBytes);
                            arraylist.add(measureresultcommand1.measurementBytes);
                            ArrayList<int[]> arraylist1 = new ArrayList<>();
                            for (List<Integer> list : arraylist) {
                                int[] values = new int[list.size()];
                                for (int i = 0; i < list.size(); i++)
                                    values[i] = list.get(i);
                                arraylist1.add(values);
                            }

                            // The timestamp is the phone's clock at parse time, not a value from
                            // the device.
                            Date date = Calendar.getInstance().getTime();
                            Gender gender;
                            if (((Integer)measureresultcommand1.profileBytes.get(1)).intValue() == 0)
                                gender = Gender.Female;
                            else
                                gender = Gender.Male;
                            int height = ((Integer)measureresultcommand1.profileBytes.get(3)).intValue();
                            // Example: bytes 0x02 and 0xBC give 700, so a weight of about 70.0.
                            double weight = 0.1F * (float)(((Integer)measureresultcommand1.measurementBytes.get(0)).intValue() << 8 | ((Integer)measureresultcommand1.measurementBytes.get(1)).intValue());
                            int age = ((Integer)measureresultcommand1.profileBytes.get(2)).intValue();
                            double bmi;
                            // Example: weight 70.0 and height 175 give 70 / 3.0625 ≈ 22.857, which
                            // becomes 228.57, rounds to 229, and ends as 22.9. A zero height gives
                            // 0 instead of dividing by zero.
                            if (height > 0)
                                bmi = Math.round((float) weight / Math.pow(height / 100.0, 2.0) * 10.0) / 10.0;
                            else
                                bmi = 0.0;
                            double impedance0;
                            double impedance1;
                            double impedance2;
                            double impedance3;
                            int impedance;
                            // A pair of 0xFF bytes yields 0. Otherwise the two bytes form a
                            // big-endian 16-bit value, left unscaled here but scaled by 0.1 for
                            // the fields below.
                            if (((Integer)measureresultcommand1.measurementBytes.get(4)).intValue() != 255 || ((Integer)measureresultcommand1.measurementBytes.get(5)).intValue() != 255)
                                impedance = ((Integer)measureresultcommand1.measurementBytes.get(4)).intValue() << 8 | (int)(((Integer)measureresultcommand1.measurementBytes.get(5)).intValue());
                            else
                                impedance = 0;
                            if (((Integer)measureresultcommand1.measurementBytes.get(2)).intValue() != 255 || ((Integer)measureresultcommand1.measurementBytes.get(3)).intValue() != 255)
                                impedance0 = 0.1F * (float)(((Integer)measureresultcommand1.measurementBytes.get(2)).intValue() << 8 | ((Integer)measureresultcommand1.measurementBytes.get(3)).intValue());
                            else
                                impedance0 = 0D;
                            int visceralFat = ((Integer)measureresultcommand1.profileBytes.get(0)).intValue();
                            if (((Integer)measureresultcommand1.measurementBytes.get(6)).intValue() != 255 || ((Integer)measureresultcommand1.measurementBytes.get(7)).intValue() != 255)
                                impedance1 = 0.1F * (float)(((Integer)measureresultcommand1.measurementBytes.get(6)).intValue() << 8 | ((Integer)measureresultcommand1.measurementBytes.get(7)).intValue());
                            else
                                impedance1 = 0D;
                            if (((Integer)measureresultcommand1.measurementBytes.get(8)).intValue() != 255 || ((Integer)measureresultcommand1.measurementBytes.get(9)).intValue() != 255)
                                impedance2 = 0.1F * (float)(((Integer)measureresultcommand1.measurementBytes.get(8)).intValue() << 8 | ((Integer)measureresultcommand1.measurementBytes.get(9)).intValue());
                            else
                                impedance2 = 0D;
                            // The last field is a single byte, scaled by 0.1 unless it is 0xFF.
                            if (((Integer)measureresultcommand1.measurementBytes.get(10)).intValue() != 255)
                                impedance3 = 0.1F * (float)((Integer)measureresultcommand1.measurementBytes.get(10)).intValue();
                            else
                                impedance3 = 0D;
                            ExtendedMeasurement res = new ExtendedMeasurement(arraylist1, date, 0, gender, height, weight, age, bmi, impedance, impedance0, visceralFat, impedance1, impedance2, impedance3);
                            // The 'U' bytes stay in pendingBytes; the check after the switch ends
                            // the loop because result is now set.
                            measureresultcommand1.result = res;
                            break;
                        }
                        break;
                    }
                    if (result != null) {
                        break;
                    }
                }
                Thread.yield();
            }
            // Runs once per thread, with null if the loop ended on disconnect before any 'U' frame
            // was parsed.
            if (listener != null) {
                listener.onResult(result);
            }
            // Blocks here processing this thread's message queue, so the thread does not finish
            // after delivering.
            Looper.loop();
        }
    }

    public MeasureResultCommand(DeviceConnection deviceConnection, UserMode mode, int productCode, int hardwareVersion, int firmwareVersion, int protocolVersion, ResultCallback resultCallback) {
        super(deviceConnection, mode, productCode, hardwareVersion, firmwareVersion, protocolVersion);
        this.listener = resultCallback;
        // Support is checked for User1 only, and polling starts at once, before readMeasurement is
        // ever called.
        checkSupport(UserSlot.User1);
        if (this.readerThread == null) {
            (this.readerThread = new ReaderThread()).start();
        }
    }

    @Override
    public MeasurementBase readMeasurement(int arg1, UserSlot arg2) {
        this.checkSupport(arg2);
        // A thread starts only if none exists. The value arrives through the listener, so this
        // method always returns null.
        if (this.readerThread == null) {
            (this.readerThread = new ReaderThread()).start();
        }

        return null;
    }

    @Override
    public boolean deleteUser(UserSlot userSlot) {
        // Returns false without sending anything to the device.
        return false;
    }
}
