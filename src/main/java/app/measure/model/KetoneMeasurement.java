/*
 * RangedMeasurement for ketone with secondary unit KETONE and range 0.1 through 8. The value is
 * passed on unscaled, so 0.05 is Low and 8 is Normal.
 */
package app.measure.model;

import device.model.BloodTestType;
import device.model.UserSlot;

import java.util.Date;
import java.util.List;

public class KetoneMeasurement extends RangedMeasurement {
    public KetoneMeasurement(List<int[]> payloads, Date date, UserSlot location,boolean h0001,
                             double value, int index,
                             BloodTestType primaryUnit,
                             int h0002) {
        super(payloads, date, location,h0001, value, index, primaryUnit, BloodTestType.KETONE,
                h0002,
                0.1, 8);
    }
}
