/*
 * Measurement kinds, each keeping a one-byte code in the public code field. Codes don't follow
 * declaration order (SpO2 is 0x07, listed after temperature sites 0x3C–0x42), so look a kind up by
 * its code, not by its ordinal.
 */
package device.model;

public enum MeasureType {
    /**
     * blood glucose
     */
    BG(0x01),

    /**
     * blood pressure
     */
    BP(0x02),

    Ear(0x3C),
    ForHead(0x3D),
    Rectal(0x3F),
    Armpit(0x3E),
    Body(0x40),
    Room(0x41),
    Children(0x42),

    /**
     * blood oxygen
     */
    SpO2(0x07),


    /**
     * body weight scale
     */
    BodyWeight(0x08),

    /**
     * pedometer
     */
    Step(0x09),

    HEMATOCRIT(0x5a),
    HB(0x5b),
    KT(0x5c),
    LACTATE(0x5d),
    UA(0x5e),
    CHOL(0x5f),
    TG(0x60),
    ;

    public final int code ;

    MeasureType(int code) {
        this.code = code;
    }
}
