/*
 * Plain mutable holder for one measurement to upload: device type and id, measure type and time, a
 * medical record id, three float values and two int values. Each field is reached through its own
 * getter and setter, with no checks and no defaults beyond Java's zero and null.
 */
package com.cyrobex.tdlink.cs.obj;

public class UploadRecordObj {

    private String mDeviceType;
    private String mDeviceId;
    private int mMeasureType;
    /**
     * Stored as a long with no unit fixed here, so the code that sets it and the code that reads
     * it must agree on one.
     */
    private long mMeasureTime;
    private int mMedicalRecordId;
    /**
     * mValue1 to mValue3 are floats and mValue4 and mValue5 are ints; this class gives them no
     * meaning, so that depends on the measure type the caller sets.
     */
    private float mValue1;
    private float mValue2;
    private float mValue3;
    private int mValue4;
    private int mValue5;

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public long getMeasureTime() {
        return mMeasureTime;
    }

    public int getMeasureType() {
        return mMeasureType;
    }

    public int getMedicalRecordId() {
        return mMedicalRecordId;
    }

    public float getValue1() {
        return mValue1;
    }

    public float getValue2() {
        return mValue2;
    }

    public float getValue3() {
        return mValue3;
    }

    public int getValue4() {
        return mValue4;
    }

    public int getValue5() {
        return mValue5;
    }

    public void setDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    public void setDeviceType(String mDeviceType) {
        this.mDeviceType = mDeviceType;
    }

    public void setMeasureTime(long mMeasureTime) {
        this.mMeasureTime = mMeasureTime;
    }

    public void setMeasureType(int mMeasureType) {
        this.mMeasureType = mMeasureType;
    }

    public void setMedicalRecordId(int mMedicalRecordId) {
        this.mMedicalRecordId = mMedicalRecordId;
    }

    public void setValue1(float mValue1) {
        this.mValue1 = mValue1;
    }

    public void setValue2(float mValue2) {
        this.mValue2 = mValue2;
    }

    public void setValue3(float mValue3) {
        this.mValue3 = mValue3;
    }

    public void setValue4(int mValue4) {
        this.mValue4 = mValue4;
    }

    public void setValue5(int mValue5) {
        this.mValue5 = mValue5;
    }
}
