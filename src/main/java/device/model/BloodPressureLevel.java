/*
 * The constructor discards each code, so only name and ordinal remain usable.
 */
package device.model;

public enum BloodPressureLevel {
    Normal(0),
    High(1),
    Low(2),
    Invalid(-1),
    ;

    BloodPressureLevel(int code) {
    }

}
