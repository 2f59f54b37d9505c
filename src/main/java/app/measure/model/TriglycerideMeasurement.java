/*
 * RangedMeasurement for triglycerides with secondary unit TG and range 70 through 600. The value
 * is passed on unscaled, so 69 is Low and 601 is High.
 */
package app.measure.model;

import device.model.BloodTestType;
import device.model.UserSlot;

import java.util.Date;
import java.util.List;

public class TriglycerideMeasurement extends RangedMeasurement {
    public TriglycerideMeasurement(List<int[]> payloads,
                                   Date date,
                                   UserSlot location, boolean h0001, double value,
                                   int index, BloodTestType primaryUnit,
                                   int h0002) {
        super(payloads, date, location, h0001, value, index, primaryUnit, BloodTestType.TG, h0002,
                70, 600);

    }
}
