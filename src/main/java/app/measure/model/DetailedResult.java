/*
 * Holds one detailed oximeter record: the raw reply frames go to MeasurementBase, and the decoded
 * date, channel position, heart-rate and SpO2 figures sit in public mutable fields that the
 * constructor fills once.
 */
package app.measure.model;

import java.util.Date;
import java.util.List;

/**
 * One detailed pulse-oximeter record, read by DeviceInfoCommand.readDetailedRecord from replies
 * 0x15 to 0x19.
 */
public class DetailedResult extends MeasurementBase {
    public Date date;
    public int channel;
    public int remainingChannels;
    public int compressFlag;
    public int maxHeartRate;
    public int avgHeartRate;
    public int minSpO2;
    public int avgSpO2;
    public int heartRateBase;
    public int heartRate;

    /**
     * Every value is stored as given, with no range or null checks.
     */
    public DetailedResult(List<int[]> payloads, Date date, int channel, int remainingChannels,
                          int compressFlag, int maxHeartRate, int avgHeartRate, int minSpO2,
                          int avgSpO2, int heartRateBase, int heartRate) {
        super(payloads);
        this.date = date;
        this.channel = channel;
        this.remainingChannels = remainingChannels;
        this.compressFlag = compressFlag;
        this.maxHeartRate = maxHeartRate;
        this.avgHeartRate = avgHeartRate;
        this.minSpO2 = minSpO2;
        this.avgSpO2 = avgSpO2;
        this.heartRateBase = heartRateBase;
        this.heartRate = heartRate;
    }
}
