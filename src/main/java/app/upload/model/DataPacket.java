/*
 * A mutable holder of a byte payload plus a name, a label, an address and an int result code, all
 * public. getPayload returns the same array setPayload stored, not a copy.
 */
package app.upload.model;

public class DataPacket {
    public byte[] payload;
    public byte[] getPayload(){
        return payload;
    }

    public void setPayload(byte[] data){
        this.payload = data;
    }

    public String name;
    public String label;
    public String address;

    public void setResultCode(int code){
    }

    public int resultCode;

}
