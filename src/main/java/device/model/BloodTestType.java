/*
 * Each constant's code equals its ordinal, 0 through 10, so reordering or inserting constants
 * would part ordinals from the stored codes.
 */
package device.model;

/**
 * What a blood reading measured. General, AC and PC are glucose taken at any time, before and after
 * a meal, and QC is a control-solution test; their codes are stored with the glucose reading. The
 * rest are the other analytes of multi-parameter meters.
 */
public enum BloodTestType {
    General(0),
    AC(1),
    PC(2),
    QC(3),
    HEMATOCRIT(4),
    HB(5),
    KETONE(6),
    LACTATE(7),
    CHOL(8),
    UA(9),
    TG(10),
    ;

    public final int code ;

    BloodTestType(int code) {
        this.code = code;
    }
}
