/*
 * RangedMeasurement for hematocrit with secondary unit HEMATOCRIT and 0 for both range limits. It
 * also offers a helper that scales a value and truncates it to one decimal place.
 */
package app.measure.model;

import device.model.BloodTestType;
import device.model.UserSlot;

import java.util.Date;
import java.util.List;

public class HematocritMeasurement extends RangedMeasurement {
    public HematocritMeasurement(List<int[]> payloads,
                                 Date date,
                                 UserSlot location, boolean h0001, double value,
                                 int index, BloodTestType primaryUnit,
                                 int h0002) {
        super(payloads, date, location, h0001, value, index,
                primaryUnit,
                BloodTestType.HEMATOCRIT,
                h0002,
                0, 0);
    }

    // scales by 0.34 and floors to one decimal place
    public float roundTenth(float num){
        // For example, 11 becomes 3.74, then 37.4, which floors to 37, giving 3.7. Truncation
        // means the result never rounds up.
        return (float) (Math.floor(num * 0.34f * 10) / 10);
    }
}
