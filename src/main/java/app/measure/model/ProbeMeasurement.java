/*
 * Stores the date, the TemperatureSite as probe and value as level. location, the flag and index
 * are accepted and dropped.
 */
package app.measure.model;

import device.model.TemperatureSite;
import device.model.UserSlot;

import java.util.Date;
import java.util.List;

public class ProbeMeasurement extends MeasurementBase {
    public Date date;
    public TemperatureSite probe;
    public double level;

    public ProbeMeasurement(List<int[]> payloads, Date date,
                            UserSlot location,
                            TemperatureSite type, boolean h0001,
                            double value, double index) {
        super(payloads);
        this.date = date;
        this.probe = type;
        this.level = value;
    }
}
