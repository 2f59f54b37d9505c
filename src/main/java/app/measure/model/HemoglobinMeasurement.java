/*
 * RangedMeasurement for hemoglobin with secondary unit HB and range 6.8 through 24. In the
 * parent's check, 6.7 is Low, 6.8 and 24 are Normal, and 24.1 is High.
 */
package app.measure.model;

import device.model.BloodTestType;
import device.model.UserSlot;

import java.util.Date;
import java.util.List;

public class HemoglobinMeasurement extends RangedMeasurement {

    public HemoglobinMeasurement(List<int[]> payloads,
                                 Date date,
                                 UserSlot location ,
                                 boolean h0001,
                                 double value,
                                 int index,
                                 BloodTestType primaryUnit,
                                 int h0002) {
        super(payloads, date, location, h0001, value, index,
                primaryUnit,
                BloodTestType.HB,
                h0002,
                6.8,24);
    }

}
