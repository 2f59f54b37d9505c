/*
 * RangedMeasurement for uric acid. It divides the incoming value by 10 before storing and checking
 * it, using secondary unit UA and range 3 through 20.
 */
package app.measure.model;

import device.model.BloodTestType;
import device.model.UserSlot;

import java.util.Date;
import java.util.List;

public class UricAcidMeasurement extends RangedMeasurement {

    public UricAcidMeasurement(List<int[]> payloads,
                               Date date,
                               UserSlot location,
                               boolean h0001, double value,
                               int index,
                               BloodTestType primaryUnit,
                               int h0002){
        // For example, a raw 45 is stored as 4.5 and is Normal, while a raw 25 becomes 2.5 and is
        // Low.
        super(payloads, date, location,h0001, value/10.0, index,
                primaryUnit,
                BloodTestType.UA,
                h0002,
            3,20);
    }


}
