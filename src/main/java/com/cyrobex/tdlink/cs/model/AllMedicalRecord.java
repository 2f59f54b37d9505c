/*
 * Holds one combined row of readings in which five groups, prefixed BP, BG, WS, TM and PO, share
 * one layout: an int type code, five double values, a long time stamp, a device id string and a
 * device type string. Next to them are shared fields for the row id, the row time, nurse and
 * patient ids, height, mRespRate, slot, meter profile id, raw text, record status and an int demo
 * marker. Every member is a plain getter or setter with no checks, conversion or links between
 * fields. Callers fill the object field by field and read each value back exactly as stored.
 */
package com.cyrobex.tdlink.cs.model;

public class AllMedicalRecord {
	/**
	 * Stays 0 until setId is called, because nothing else in this class assigns it. A fresh
	 * instance therefore looks the same as one whose id really is 0.
	 */
	private int mId;
    /**
     * Kept apart from the five per-group time stamps. No code here keeps them in step, so this
     * value may match none of them.
     */
    private long mMeasureDateTime;

    /**
     * First of five groups with the same shape. Group fields that are never set read back as 0 for
     * numbers and null for strings, which a caller cannot tell apart from a stored zero reading or
     * a missing device.
     */
    private int mBPMType;
    private double mBPValue1;
    private double mBPValue2;
    private double mBPValue3;
    private double mBPValue4;
    private double mBPValue5;
    /**
     * The setter's parameter is named epochMilli. The long is stored as passed, with no unit
     * change, time-zone handling or range check.
     */
    private long mBPDateTime;
    private String mBPDeviceId;
    private String mBPDeviceType;

    /**
     * Same layout as the BP group. The class gives the five doubles no fixed meaning, so only the
     * code that fills them decides which slot holds which reading.
     */
    private int mBGMType;
    private double mBGValue1;
    private double mBGValue2;
    private double mBGValue3;
    private double mBGValue4;
    private double mBGValue5;
    private long mBGDateTime;
    private String mBGDeviceId;
    private String mBGDeviceType;


    /**
     * Same layout again. No field marks which groups in a row hold data, so an unused group is
     * simply left at its defaults.
     */
    private int mWSMType;
    private double mWSValue1;
    private double mWSValue2;
    private double mWSValue3;
    private double mWSValue4;
    private double mWSValue5;
    private long mWSDateTime;
    private String mWSDeviceId;
    private String mWSDeviceType;


    private int mTMMType;
    private double mTMValue1;
    private double mTMValue2;
    private double mTMValue3;
    private double mTMValue4;
    private double mTMValue5;
    private long mTMDateTime;
    private String mTMDeviceId;
    private String mTMDeviceType;


    /**
     * Last of the five groups. Like the other type codes, mPOMType accepts any int.
     */
    private int mPOMType;
    private double mPOValue1;
    private double mPOValue2;
    private double mPOValue3;
    private double mPOValue4;
    private double mPOValue5;
    private long mPODateTime;
    private String mPODeviceId;
    private String mPODeviceType;


	/**
	 * One nurse id and one patient id cover all five groups in the row. Device id and type are
	 * different: each group keeps its own.
	 */
	private String mNurseId;

	private String mPatientId;

    private double mHeight;

    /**
     * Declared long while the readings are double, so it holds whole numbers only. A fractional
     * value must be rounded or cast before setRespRate is called.
     */
    private long mRespRate;

    private int mMeasureSlot;

    private int mMeterProfileId;

    /**
     * Kept beside the parsed values. The class never derives those values from this string or
     * checks that the two agree.
     */
    private String mRawData;

    /**
     * Plain int with no allowed range enforced here.
     */
    private int mRecStatus;

	/**
	 * Stored as an int rather than a boolean. setIsDemo accepts any int and getIsDemo returns it
	 * unchanged.
	 */
	private int mIsDemo;

    /**
     * Getters return fields directly. The class defines no equals or hashCode, so two records with
     * identical fields are unequal under equals and hash as separate keys.
     */
    public int getId() {
        return mId;
    }

    public long getMeasureDateTime() {
        return mMeasureDateTime;
    }

    public long getBPDateTime() {
        return mBPDateTime;
    }

    public long getBGDateTime() {
        return mBGDateTime;
    }

    public long getWSDateTime() {
        return mWSDateTime;
    }

	public long getTMDateTime() {
		return mTMDateTime;
	}

	public long getPODateTime() {
		return mPODateTime;
	}

	public String getBPDeviceId() {
        return mBPDeviceId;
    }

    public String getBGDeviceId() {
        return mBGDeviceId;
    }

    public String getWSDeviceId() {
        return mWSDeviceId;
    }

	public String getTMDeviceId() {
		return mTMDeviceId;
	}

	public String getPODeviceId() {
		return mPODeviceId;
	}

	public String getBPDeviceType() {
		return mBPDeviceType;
	}

	public String getBGDeviceType() {
		return mBGDeviceType;
	}

	public String getWSDeviceType() {
		return mWSDeviceType;
	}

	public String getTMDeviceType() {
		return mTMDeviceType;
	}

	public String getPODeviceType() {
		return mPODeviceType;
	}

	public int getBPMType() {
		return mBPMType;
	}

	public int getBGMType() {
		return mBGMType;
	}

	public int getWSMType() {
		return mWSMType;
	}

	public int getTMMType() {
		return mTMMType;
	}

	public int getPOMType() {
		return mPOMType;
	}

    public String getNurseId() {
		return mNurseId;
	}

	public String getPatientId() {
        return mPatientId;
    }

    public double getHeight() {
        return mHeight;
    }

    public long getRespRate() {
        return mRespRate;
    }

    public int getMeasureSlot() {
        return mMeasureSlot;
    }

    public int getMeterProfileId() {
		return mMeterProfileId;
	}

    public String getRawData() {
        return mRawData;
    }

    public int getRecStatus() {
        return mRecStatus;
    }

    public double getBPValue1() {
        return mBPValue1;
    }

    public double getBPValue2() {
        return mBPValue2;
    }

    public double getBPValue3() {
        return mBPValue3;
    }

    public double getBPValue4() {
        return mBPValue4;
    }

    public double getBPValue5() {
        return mBPValue5;
    }


    public double getBGValue1() {
        return mBGValue1;
    }

    public double getBGValue2() {
        return mBGValue2;
    }

    public double getBGValue3() {
        return mBGValue3;
    }

    public double getBGValue4() {
        return mBGValue4;
    }

    public double getBGValue5() {
        return mBGValue5;
    }


    public double getWSValue1() {
        return mWSValue1;
    }

    public double getWSValue2() {
        return mWSValue2;
    }

    public double getWSValue3() {
        return mWSValue3;
    }

    public double getWSValue4() {
        return mWSValue4;
    }

    public double getWSValue5() {
        return mWSValue5;
    }


	public double getTMValue1() {
		return mTMValue1;
	}

	public double getTMValue2() {
		return mTMValue2;
	}

	public double getTMValue3() {
		return mTMValue3;
	}

	public double getTMValue4() {
		return mTMValue4;
	}

	public double getTMValue5() {
		return mTMValue5;
	}


	public double getPOValue1() {
		return mPOValue1;
	}

	public double getPOValue2() {
		return mPOValue2;
	}

	public double getPOValue3() {
		return mPOValue3;
	}

	public double getPOValue4() {
		return mPOValue4;
	}

	public double getPOValue5() {
		return mPOValue5;
	}

	public int getIsDemo() {
		return mIsDemo;
	}

	/**
	 * Setters do no validation. Negative numbers, NaN and null are stored as given and returned as
	 * they are by the matching getter.
	 */
	public void setId(int id) {
        this.mId = id;
    }

    public void setMeasureDateTime(long epochMilli) {
        this.mMeasureDateTime = epochMilli;
    }

    public void setBPDateTime(long epochMilli) {
        this.mBPDateTime = epochMilli;
    }

    public void setBGDateTime(long epochMilli) {
        this.mBGDateTime = epochMilli;
    }

    public void setWSDateTime(long epochMilli) {
        this.mWSDateTime = epochMilli;
    }

	public void setTMDateTime(long epochMilli) {
		this.mTMDateTime = epochMilli;
	}

	public void setPODateTime(long epochMilli) {
		this.mPODateTime = epochMilli;
	}

	/**
	 * Device id and type setters are per group, so a row that mixes readings from two devices
	 * keeps both. For example, it can hold one BP device and a different WS device.
	 */
	public void setBPDeviceId(String mBPDeviceId) {
		this.mBPDeviceId = mBPDeviceId;
	}

	public void setBGDeviceId(String mBGDeviceId) {
		this.mBGDeviceId = mBGDeviceId;
	}

	public void setWSDeviceId(String mWSDeviceId) {
		this.mWSDeviceId = mWSDeviceId;
	}

	public void setTMDeviceId(String mTMDeviceId) {
		this.mTMDeviceId = mTMDeviceId;
	}

	public void setPODeviceId(String mPODeviceId) {
		this.mPODeviceId = mPODeviceId;
	}

	public void setBPDeviceType(String mBPDeviceType) {
		this.mBPDeviceType = mBPDeviceType;
	}

	public void setBGDeviceType(String mBGDeviceType) {
		this.mBGDeviceType = mBGDeviceType;
	}

	public void setWSDeviceType(String mWSDeviceType) {
		this.mWSDeviceType = mWSDeviceType;
	}

	public void setTMDeviceType(String mTMDeviceType) {
		this.mTMDeviceType = mTMDeviceType;
	}

	public void setPODeviceType(String mPODeviceType) {
		this.mPODeviceType = mPODeviceType;
	}

	public void setBPMType(int mBPMType) {
		this.mBPMType = mBPMType;
	}

	public void setBGMType(int mBGMType) {
		this.mBGMType = mBGMType;
	}

	public void setWSMType(int mWSMType) {
		this.mWSMType = mWSMType;
	}

	public void setTMMType(int mTMMType) {
		this.mTMMType = mTMMType;
	}

	public void setPOMType(int mPOMType) {
		this.mPOMType = mPOMType;
	}

    public void setNurseId(String nurseId) {
		this.mNurseId = nurseId;
	}

	public void setPatientId(String patientId) {
        this.mPatientId = patientId;
    }

    public void setHeight(double height) {
        this.mHeight = height;
    }

    public void setRespRate(long respRate) {
        this.mRespRate = respRate;
    }

    public void setMeasureSlot(int measureSlot) {
        this.mMeasureSlot = measureSlot;
    }

    public void setMeterProfileId(int meterProfileId) {
		this.mMeterProfileId = meterProfileId;
	}

    public void setRawData(String rawData) {
        this.mRawData = rawData;
    }

    public void setRecStatus(int recStatus) {
        this.mRecStatus = recStatus;
    }

    /**
     * Each value setter writes only its own slot. Setting BPValue1 on a reused object leaves
     * BPValue2 to BPValue5 holding whatever they held before.
     */
    public void setBPValue1(double value1) {
        this.mBPValue1 = value1;
    }

    public void setBPValue2(double value2) {
        this.mBPValue2 = value2;
    }

    public void setBPValue3(double value3) {
        this.mBPValue3 = value3;
    }

    public void setBPValue4(double value4) {
        this.mBPValue4 = value4;
    }

    public void setBPValue5(double value5) {
        this.mBPValue5 = value5;
    }


    public void setBGValue1(double value1) {
        this.mBGValue1 = value1;
    }

    public void setBGValue2(double value2) {
        this.mBGValue2 = value2;
    }

    public void setBGValue3(double value3) {
        this.mBGValue3 = value3;
    }

    public void setBGValue4(double value4) {
        this.mBGValue4 = value4;
    }

    public void setBGValue5(double value5) {
        this.mBGValue5 = value5;
    }


    public void setWSValue1(double value1) {
        this.mWSValue1 = value1;
    }

    public void setWSValue2(double value2) {
        this.mWSValue2 = value2;
    }

    public void setWSValue3(double value3) {
        this.mWSValue3 = value3;
    }

    public void setWSValue4(double value4) {
        this.mWSValue4 = value4;
    }

    public void setWSValue5(double value5) {
        this.mWSValue5 = value5;
    }


	public void setTMValue1(double value1) {
		this.mTMValue1 = value1;
	}

	public void setTMValue2(double value2) {
		this.mTMValue2 = value2;
	}

	public void setTMValue3(double value3) {
		this.mTMValue3 = value3;
	}

	public void setTMValue4(double value4) {
		this.mTMValue4 = value4;
	}

	public void setTMValue5(double value5) {
		this.mTMValue5 = value5;
	}

	public void setPOValue1(double value1) {
		this.mPOValue1 = value1;
	}

	public void setPOValue2(double value2) {
		this.mPOValue2 = value2;
	}

	public void setPOValue3(double value3) {
		this.mPOValue3 = value3;
	}

	public void setPOValue4(double value4) {
		this.mPOValue4 = value4;
	}

	public void setPOValue5(double value5) {
		this.mPOValue5 = value5;
	}

	public void setIsDemo(int isDemo) {
		this.mIsDemo = isDemo;
	}
}
