/*
 * Keeps the version string as label; getSerial returns that same label.
 */
package app.measure.model;

import java.util.List;

public class LabeledMeasurement extends MeasurementBase {
    public String label;

    public LabeledMeasurement(List<int[]> payloads, String version) {
        super(payloads);
        this.label = version;
    }

    public String getSerial() {
        return label;
    }
}
