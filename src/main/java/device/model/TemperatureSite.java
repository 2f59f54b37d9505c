/*
 * Body sites for temperature readings; each code equals its ordinal, from 0 to 6.
 */
package device.model;

public enum TemperatureSite {

    Ear(0),
    ForeHead(1),
    Rectal(2),
    Armpit(3),
    Body(4),
    Room(5),
    Children(6),
    ;

    public final int code ;

    TemperatureSite(int code) {
        this.code = code;
    }
}
