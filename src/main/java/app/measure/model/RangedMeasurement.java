/*
 * Shared base for the ranged blood-test records. It stores date, value, the two units, and the low
 * and high limits supplied by each subclass, then classifies the value against those limits. 65535
 * is tested first and yields Invalid. Otherwise a value below lowLimit is Low, one above highLimit
 * is High, and anything from lowLimit to highLimit inclusive is Normal. location, index and both
 * flag arguments are not stored.
 */
package app.measure.model;

import device.model.BloodPressureLevel;
import device.model.BloodTestType;
import device.model.UserSlot;

import java.util.Date;
import java.util.List;

public class RangedMeasurement extends MeasurementBase {
    public Date date;
    public double value;
    public double lowLimit;
    public double highLimit;
    /**
     * minUnit holds the primaryUnit argument, and maxUnit holds the fixed unit each subclass
     * passes as secondaryUnit.
     */
    public BloodTestType minUnit;
    public BloodTestType maxUnit;

    public RangedMeasurement(List<int[]> payloads, Date date, UserSlot location, boolean h000, double value,
                             int index, BloodTestType primaryUnit, BloodTestType secondaryUnit, int h001,
                             double lowLimit, double highLimit) {
        super(payloads);
        this.date = date;
        this.value = value;
        this.minUnit = primaryUnit;
        this.maxUnit = secondaryUnit;
        this.lowLimit=lowLimit;
        this.highLimit=highLimit;

        // level is computed but not kept
        BloodPressureLevel level;
        if(value == 65535){
            level = BloodPressureLevel.Invalid;
        } else if(value < lowLimit){
            level = BloodPressureLevel.Low;
        } else if(value > highLimit){
            level = BloodPressureLevel.High;
        } else {
            level = BloodPressureLevel.Normal;
        }
    }
}
