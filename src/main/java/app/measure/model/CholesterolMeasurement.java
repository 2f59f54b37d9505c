/*
 * RangedMeasurement for cholesterol. It fixes the secondary unit to BloodTestType.CHOL and the
 * range to 100 through 500, so 99 is Low, 500 is Normal and 501 is High in the parent's check.
 */
package app.measure.model;

import device.model.BloodTestType;
import device.model.UserSlot;

import java.util.Date;
import java.util.List;

public class CholesterolMeasurement extends RangedMeasurement {
    public CholesterolMeasurement(List<int[]> payloads,
                                  Date date,
                                  UserSlot location, boolean h0001, double value,
                                  int index, BloodTestType primaryUnit,
                                  int h0002) {
        super(payloads, date, location, h0001, value, index,
                primaryUnit,
                BloodTestType.CHOL,
                h0002,
                100, 500);
    }
}
