/*
 * Codes run 0 to 5 and equal the ordinals, so code and ordinal lookups agree for every slot.
 */
package device.model;

/**
 * The user memory a command addresses. HeartRateMeterService picks a slot by ordinal from the
 * meter's user number, so this order must stay fixed. The code is the data byte the meter reads.
 */
public enum UserSlot {
    CurrentUser(0),
    User1(1),
    User2(2),
    User3(3),
    User4(4),
    AllUser(5),
    ;

    public final int code ;

    UserSlot(int code) {
        this.code = code;
    }
}
