/*
 * A holder for one set of summary values: a record count, an average, a deviation, high and low
 * limits, two texts, three int fields, a long start time, a status code and a double value.
 */
package app.upload.model;

public class MeterStats {
    public int recordCount;
    public double averageValue;
    public double deviation;
    public double highLimit;
    public double lowLimit;

    public String noteText;
    public String tagText;

    public int markerFlag;
    public int mealFlag;
    public int sequenceNumber;

    public long startTime;
    public int statusCode;
    public double glucoseValue;
}
