/*
 * Holds a user slot, an integer value and an index alongside the raw payloads; getValue returns
 * the stored value.
 */
package app.measure.model;

import device.model.UserSlot;

import java.util.List;

public class DeviceMeasurement extends MeasurementBase {
    public UserSlot device;
    public int value;
    public int index;


    public DeviceMeasurement(List<int[]> payloads, UserSlot device, int value, int index) {
        super(payloads);
        this.device = device;
        this.value = value;
        this.index = index;
    }

    public int getValue() {
        return value;
    }
}
