/*
 * Root of the measurement models. It holds the raw int[] payloads a record was built from and
 * turns them into one comma-separated string. The factor, coefficient, offset and unit fields are
 * declared here, but this class never assigns them.
 */
package app.measure.model;

import device.model.BloodTestType;

import java.util.List;

public abstract class MeasurementBase {
    public double factor;
    public double coefficient;
    public double offset;
    public BloodTestType primaryUnit;
    public BloodTestType secondaryUnit;
    public List<int[]> payloads;

    public MeasurementBase(List<int[]> payloads) {
        this.payloads = payloads;
    }

    /**
     * An 8-element payload contributes only elements 2 through 5, leaving out two at each end; any
     * other length contributes every element. For example, payloads [1,2,3,4,5,6,7,8] and [9,10]
     * give "3,4,5,6,9,10".
     */
    public final String serialize(){
        StringBuilder builder= new StringBuilder("");
        for (int[]payload:payloads){
            if(payload.length==8){
                for(int i=2;i<payload.length-2;i++){
                    builder.append(payload[i]).append(",");
                }
            }else {
                for(int i=0;i<payload.length;i++){
                    builder.append(payload[i]).append(",");
                }
            }
        }
        // Drops the trailing comma. If no element was appended, the builder is empty and
        // substring(0, -1) throws StringIndexOutOfBoundsException.
        return builder.substring(0,builder.length()-1);
    }
}
