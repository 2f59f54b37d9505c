/*
 * Unchecked error with a fixed message for an unsupported meter model.
 */
package device.error;

public class UnsupportedModelException  extends RuntimeException{
    public UnsupportedModelException() {
        super("Not support specified meter model!!");
    }
}
