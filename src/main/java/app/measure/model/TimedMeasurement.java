/*
 * Holds a date, three ints, a flag and a HeartRateStatus. Both constructors store value as
 * reading, index as duration and deviceType as interval. The first constructor takes flagged
 * directly. The second takes four booleans and keeps only h3. location, body and the trailing slot
 * argument are dropped.
 */
package app.measure.model;

import device.model.HeartRateStatus;
import device.model.UserSlot;

import java.util.Date;
import java.util.List;

public class TimedMeasurement extends MeasurementBase {
    public Date date;

    public int reading;
    public int duration;
    public int interval;
    public boolean flagged;
    public HeartRateStatus source;
    public TimedMeasurement(List<int[]> payloads, Date date,
                            UserSlot location,
                            int value, int index, int body,
                            int deviceType, boolean flagged, HeartRateStatus status,
                            UserSlot gender) {

        super(payloads);
        this.date=date;
        this.reading=value;
        this.duration=index;
        this.interval=deviceType;
        this.flagged=flagged;
        this.source=status;
    }

    public TimedMeasurement(List<int[]> payloads, Date date,
                            UserSlot location,
                            int value, int index, int body,
                            int deviceType,
                            boolean h1,boolean h2,boolean h3,boolean h4,
                            HeartRateStatus status) {

        super(payloads);
        this.date=date;
        this.reading=value;
        this.duration=index;
        this.interval=deviceType;
        // Of the four booleans, only the third one, h3, is kept.
        this.flagged=h3;
        this.source=status;
    }
}
