/*
 * RangedMeasurement for lactate with secondary unit LACTATE and range 0.3 through 22. In the
 * parent's check, 0.2 is Low, 22 is Normal and 22.5 is High.
 */
package app.measure.model;

import device.model.BloodTestType;
import device.model.UserSlot;

import java.util.Date;
import java.util.List;

public class LactateMeasurement extends RangedMeasurement {
    public LactateMeasurement(List<int[]> payloads,
                              Date date,
                              UserSlot location, boolean h0001, double value,
                              int index, BloodTestType primaryUnit,
                              int h0002) {
        super(payloads, date, location, h0001, value, index, primaryUnit, BloodTestType.LACTATE, h0002,
                0.3, 22);

    }
}
