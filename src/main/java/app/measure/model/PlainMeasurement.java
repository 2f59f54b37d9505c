/*
 * Keeps only the raw payloads; both integer measurements and the date are accepted and dropped.
 */
package app.measure.model;

import java.util.Date;
import java.util.List;

public class PlainMeasurement extends MeasurementBase {

    public PlainMeasurement(List<int[]> payloads, int primaryMea, int secondaryMea, Date date) {
        super(payloads);
    }


}
