/*
 * How many users a meter stores: code holds that count, with two single-user variants coded 0 and
 * 1.
 */
package device.model;

/**
 * 指定多少个用户
 */
public enum UserMode {
    /**
     * 单用户
     */
    SingleUserTypeZero(0),
    SingleUserTypeOne(1),
    /**
     * 2用户
     */
    TwoUsers(2),
    /**
     * 4用户
     */
    FourUsers(4);

    public final int code ;

    UserMode(int code) {
        this.code = code;
    }
}
