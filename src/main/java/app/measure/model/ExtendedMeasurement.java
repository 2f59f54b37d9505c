/*
 * Keeps a date, three doubles, and whether the record came from the second constructor. The first
 * constructor puts bodyHeight, bodyWeight and hipSize into reading, ratio and scale and sets
 * automatic to false. The second puts bodyHeight, bodyWeight and s2 into them and sets automatic
 * to true. Every other argument is accepted and dropped.
 */
package app.measure.model;

import device.model.Gender;

import java.util.Date;
import java.util.List;

public class ExtendedMeasurement extends MeasurementBase {
    public Date date;
    public boolean automatic;
    /**
     * Both constructors fill this directly from bodyWeight; no ratio is computed.
     */
    public double ratio;
    public double reading;
    /**
     * Filled from hipSize by the first constructor and from s2 by the second.
     */
    public double scale;


    public ExtendedMeasurement(List<int[]> payloads, int primaryMea, Date date, int index,
                               Gender gender, int age,
                               double bodyHeight, int measuringUnit,
                               double bodyWeight, int physiqueType,
                               double hipSize, double waist,
                               double hipSize2, double s2, double s1, int consumption) {
        super(payloads);
        this.date = date;
        this.reading = bodyHeight;
        this.ratio = bodyWeight;
        this.scale = hipSize;
        this.automatic = false;
    }

    public ExtendedMeasurement(List<int[]> payloads,
                               Date date,
                               int primaryMea,
                               Gender gender, int age,
                               double bodyHeight, int measuringUnit,
                               double bodyWeight, int bodyWaterRate,
                               double s2, int metabolism, double s1, double muscle, double s3) {
        super(payloads);
        this.date = date;
        this.reading = bodyHeight;
        this.ratio = bodyWeight;
        this.scale = s2;
        this.automatic = true;
    }
}
