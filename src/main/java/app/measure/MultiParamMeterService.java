/*
 * Reads records from a meter that may store each test as one slot or as a pair of slots, and
 * detects the layout on first use. paramMode starts as UNKNOW. readSummary sets it by reading the
 * last raw record and checking whether it parses as a HematocritMeasurement, and readMeasurement
 * calls readSummary first while the mode is unknown. In paired layout the logical index is
 * doubled: the first slot holds the result, and factor data from the next slot is merged into it.
 */
package app.measure;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.DeviceMeasurement;
import app.measure.model.HematocritMeasurement;
import app.measure.model.MeasurementBase;
import device.model.BloodTestType;
import device.model.UserMode;
import device.model.UserSlot;
import app.util.BluetoothHelper;

public class MultiParamMeterService extends MeterCommandService {

    /**
     * Per-instance state: once detection sets it, the shown code never resets it. With zero stored
     * records it stays UNKNOW.
     */
    public int paramMode = ParamMode.UNKNOW.code;

    public MultiParamMeterService(DeviceConnection _connection, UserMode _userType, int arv1 ,int arv2,int arv3,int arv4) {
        super(_connection, _userType,arv1 ,arv2,arv3, arv4);
    }

    public enum ParamMode {
        UNKNOW(-1),
        SINGLE_PARAMS(1),
        MULTI_PARAMS(2);

        public final int code ;

        ParamMode(int code) {
            this.code = code;
        }
    }

    @Override
    public MeasurementBase readMeasurement(int index, UserSlot userSlot) {
        if(paramMode == ParamMode.UNKNOW.code){
            readSummary(userSlot);
        }
        //如果不等于单项检测则 序号为乘以2的
        if(paramMode != ParamMode.SINGLE_PARAMS.code){
            // This also runs while the mode is still UNKNOW (no stored records). For example,
            // logical index 3 maps to raw slot 6, and the factor slot is 7.
            index *=2;
        }

        MeasurementBase result  = readMeasurementRaw(index,userSlot);
        if(paramMode == ParamMode.MULTI_PARAMS.code){
            // When the first slot is itself a hematocrit record, it alone forms the result and the
            // second slot is not read.
            if(result instanceof HematocritMeasurement){
                HematocritMeasurement measure = (HematocritMeasurement) result;
                measure.coefficient = measure.roundTenth((int) measure.value);
                measure.primaryUnit = BloodTestType.HB;
            }else {
                // the second slot of the pair
                MeasurementBase factorResult = readMeasurementRaw(index + 1, userSlot);
                if (factorResult instanceof HematocritMeasurement) {
                    HematocritMeasurement factorSlot = (HematocritMeasurement) factorResult;
                    result.offset = factorSlot.lowLimit;
                    final double unitAmount = factorSlot.highLimit;
                    final BloodTestType maxUnit = factorSlot.maxUnit;
                    result.primaryUnit = factorSlot.minUnit;
                    final double value = factorSlot.value;
                    result.coefficient = (int) value;
                    // When the raw value equals 65535, coefficient is still stored but factor and
                    // secondaryUnit are left unchanged.
                    if ((int) value != 65535) {
                        result.factor = factorSlot.roundTenth((int) value);
                        result.secondaryUnit = BloodTestType.HB;
                    }
                }
            }
        }
        return  result;
    }


    /**
     * Reads a raw slot index with no doubling. Both readMeasurement and layout detection use it.
     */
    public final MeasurementBase readMeasurementRaw(int index, UserSlot user) {
        checkSupport(user);
        final int[] measurementByte1 = this.connection.transceive(BluetoothHelper.buildReadTimeCommand(index, user));
        final int[] measurementByte2 = this.connection.transceive(BluetoothHelper.buildReadResultCommand(index, user));
        return BluetoothHelper.parseMultiParamMeasurement(user, measurementByte1, measurementByte2, false);
    }

    @Override
    public DeviceMeasurement readSummary(UserSlot user){
        DeviceMeasurement o =  super.readSummary(user);
        // With no stored records, the base summary is returned unchanged and the layout stays
        // undetected.
        if(o.value == 0){
            return o;
        }

        if(paramMode == ParamMode.UNKNOW.code){
            //最后一条
            int total = o.value-1;
            // The last raw slot is count - 1; for example, 10 stored records means slot 9 is read.
            MeasurementBase result  = readMeasurementRaw(total ,user);
            paramMode = (result instanceof HematocritMeasurement) ? ParamMode.MULTI_PARAMS.code : ParamMode.SINGLE_PARAMS.code;
        }
        // Paired layout halves the raw count with integer division: 10 raw records give 5 logical
        // ones with last index 4, and 11 also gives 5. Single layout keeps 10 and 9.
        int total = (paramMode == ParamMode.SINGLE_PARAMS.code) ? o.value:o.value / 2;
        return new DeviceMeasurement(o.payloads,o.device,total,total-1);
    }
}
