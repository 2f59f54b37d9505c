/*
 * Keeps only the version argument, stored as index; data and type are accepted and dropped.
 */
package app.measure.model;

import java.util.Date;
import java.util.List;

public class IndexedMeasurement extends MeasurementBase {
    public int index;

    public IndexedMeasurement(List<int[]> payloads, int version, int data, Date type) {
        super(payloads);
        this.index = version;
    }
}
