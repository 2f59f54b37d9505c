/*
 * HeartRateMeterService selects these by ordinal, so their order matters; the codes are discarded.
 */
package device.model;

public enum HeartRateStatus {
    Normal(0),
    IHB(1),
    Tachycardia_or_Bradycardia(2),
    Varied_Heart_Rate(3),
    Atrail_Fibrillation(4),
    ;

    HeartRateStatus(int code) {
    }

}
