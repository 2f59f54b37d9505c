/*
 * Holds a date, an integer value and an index with the raw payloads; getValue returns the stored
 * value.
 */
package app.measure.model;

import java.util.Date;
import java.util.List;

public class NumberedMeasurement extends MeasurementBase {
    public Date date;
    public int value;
    public int index;


    public NumberedMeasurement(List<int[]> payloads, Date date, int value, int index) {
        super(payloads);
        this.date = date;
        this.value = value;
        this.index = index;
    }

    public int getValue() {
        return value;
    }
}
