/*
 * Holds an integer count with its date, its primary unit and a fixed range of 20 to 600. The
 * constructor classifies the count against that range in the same way as RangedMeasurement.
 * secondaryUnit, location, index and the two flag arguments are accepted but not stored.
 */
package app.measure.model;

import device.model.BloodPressureLevel;
import device.model.BloodTestType;
import device.model.UserSlot;

import java.util.Date;
import java.util.List;

public class CountMeasurement extends MeasurementBase {
    public Date date;
    public int count;
    public BloodTestType unit ;
    public double minValue;
    public double maxValue;

    public CountMeasurement(List<int[]> payloads, Date date, UserSlot location, boolean h0001,
                            int value, int index,
                            BloodTestType primaryUnit, BloodTestType secondaryUnit,
                            int h0002) {
        super(payloads);
        this.date = date;
        this.count = value;
        // Stored in this class's own unit field, not in the primaryUnit field inherited from
        // MeasurementBase.
        this.unit = primaryUnit;
        this.minValue=20;
        this.maxValue=600;

        // level is computed but not kept
        BloodPressureLevel level;
        // 65535 is tested first, so it gives Invalid rather than High. Both bounds are inclusive:
        // 19 is Low, 20 and 600 are Normal, and 601 is High.
        if(value == 65535){
            level = BloodPressureLevel.Invalid;
        } else if(value < 20){
            level = BloodPressureLevel.Low;
        } else if(value > 600){
            level = BloodPressureLevel.High;
        } else {
            level = BloodPressureLevel.Normal;
        }
    }

    public BloodTestType getUnit(){
        return unit;
    }


}
