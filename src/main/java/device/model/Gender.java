/*
 * The constructor discards each code, so only name and ordinal remain usable.
 */
package device.model;

public enum Gender {
    Female(0),
    Male(1),
    NotDefined(999),
    ;

    Gender(int code) {
    }

}
