/*
 * Holds one named configuration entry with an int type code and four value slots: int, float,
 * string and bytes. Nothing here ties mConfValueType to which slot is filled, so callers choose
 * the slot to read.
 */
package com.cyrobex.tdlink.cs.model;

public class Setting {
	
	private int mId;
	private String mConfName;
    private int mConfValueType;
    private int mConfIntValue;
    /**
     * Public, unlike the other fields, so code can read or write it directly without going through
     * the accessors.
     */
    public float mConfFtValue;
    private String mConfStrValue;
    private byte[] mConfByteValue;
    
    
    /**
     * Returns the stored array reference, so changes a caller makes to its bytes also change this
     * entry.
     */
    public byte[] getConfByteValue() {
		return mConfByteValue;
	}

	public float getConfFtValue() {
		return mConfFtValue;
	}

	public int getConfIntValue() {
		return mConfIntValue;
	}

	public String getConfName() {
		return mConfName;
	}

	public String getConfStrValue() {
		return mConfStrValue;
	}

	public int getConfValueType() {
		return mConfValueType;
	}

	public int getId() {
		return mId;
	}


	public void setConfByteValue(byte[] confByteValue) {
		this.mConfByteValue = confByteValue;
	}

	public void setConfFtValue(float confFtValue) {
		this.mConfFtValue = confFtValue;
	}

	public void setConfIntValue(int confIntValue) {
		this.mConfIntValue = confIntValue;
	}

	public void setConfName(String confName) {
		this.mConfName = confName;
	}

	public void setConfStrValue(String confStrValue) {
		this.mConfStrValue = confStrValue;
	}

	public void setConfValueType(int confValueType) {
		this.mConfValueType = confValueType;
	}

	public void setId(int id) {
		this.mId = id;
	}
}
