/*
 * Keeps the version string as label and the UserMode as kind; the data string is accepted and
 * dropped.
 */
package app.measure.model;

import device.model.UserMode;

import java.util.List;

public class NamedMeasurement extends MeasurementBase {
    public String label;
    public UserMode kind;

    public NamedMeasurement(List<int[]> payloads, String version, String data, UserMode type) {
        super(payloads);
        this.label = version;
        this.kind = type;
    }

    public String getLabel() {
        return label;
    }
}
