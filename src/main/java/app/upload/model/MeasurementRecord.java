/*
 * A holder for labelled raw byte data with a unit, a float scale and int width and height.
 */
package app.upload.model;

public class MeasurementRecord {
    public String label;
    public String unit;

    public float scale;
    public int width;
    public int height;
    public byte[] data;
}
