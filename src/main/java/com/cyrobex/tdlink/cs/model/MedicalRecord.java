/*
 * Holds a single reading: one int measurement type code, five double values, a long time stamp, a
 * slot, a record status, raw text, a meter profile id, a meter device id and an int demo marker.
 * The class attaches no meaning to Value1 to Value5 and checks nothing. Readers of a record must
 * interpret the values through getMeasurementType themselves.
 */
package com.cyrobex.tdlink.cs.model;

public class MedicalRecord {
	private int mId;
	private long mMeasureDateTime;
	private int mMeasurementType;
	private int mMeasureSlot;
	private double mValue1;
	private double mValue2;
	private double mValue3;
	private double mValue4;
	private double mValue5;
	private int mRecStatus;
	private String mRawData;
	private int mMeterProfileId;
	private String mMeterDeviceId;

	/**
	 * Stored as an int, not a boolean, and any value is accepted.
	 */
	private int mIsDemo;

	public int getId() {
		return mId;
	}

	public long getMeasureDateTime() {
		return mMeasureDateTime;
	}

	public int getMeasurementType() {
		return mMeasurementType;
	}

	public int getMeasureSlot() {
		return mMeasureSlot;
	}

	public int getMeterProfileId() {
		return mMeterProfileId;
	}

	public String getMeterDeviceId() {
		return mMeterDeviceId;
	}

	public String getRawData() {
		return mRawData;
	}
	
	public int getRecStatus() {
		return mRecStatus;
	}

	public double getValue1() {
		return mValue1;
	}

	public double getValue2() {
		return mValue2;
	}

	public double getValue3() {
		return mValue3;
	}
	
	public double getValue4() {
		return mValue4;
	}
	
	public double getValue5() {
		return mValue5;
	}
	
	public int getIsDemo() {
		return mIsDemo;
	}
	
	public void setId(int id) {
		this.mId = id;
	}

	
	/**
	 * Stored as passed, with no unit or range conversion, even though the parameter is named
	 * epochMilli.
	 */
	public void setMeasureDateTime(long epochMilli) {
		this.mMeasureDateTime = epochMilli;
	}

	public void setMeasurementType(int type) {
		this.mMeasurementType = type;
	}

	/**
	 * The parameter is named measureTime, but it is stored in mMeasureSlot and read back by
	 * getMeasureSlot.
	 */
	public void setMeasureSlot(int measureTime) {
		this.mMeasureSlot = measureTime;
	}

	public void setMeterProfileId(int meterProfile) {
		this.mMeterProfileId = meterProfile;
	}

	public void setMeterDeviceId(String meterDeviceId) {
		this.mMeterDeviceId = meterDeviceId;
	}


	public void setRawData(String rawData) {
		this.mRawData = rawData;
	}
	
	public void setRecStatus (int status) {
		this.mRecStatus = status;
	}

	public void setValue1(double value1) {
		this.mValue1 = value1;
	}

	public void setValue2(double value2) {
		this.mValue2 = value2;
	}

	public void setValue3(double value3) {
		this.mValue3 = value3;
	}
	
	public void setValue4(double value4) {
		this.mValue4 = value4;
	}
	
	public void setValue5(double value5) {
		this.mValue5 = value5;
	}

	public void setIsDemo(int isDemo) {
		this.mIsDemo = isDemo;
	}

}
