/*
 * Describes one meter through an int id, a MAC string, a type string, a device id string, a byte
 * array named mLastImport and an int demo marker. All of them are set and read through plain
 * accessors with no checks.
 */
package com.cyrobex.tdlink.cs.model;

public class MeterProfile {
	
	private int mId;
    private String mDeviceMac;
    private String mDeviceType;
    private String mDeviceId;  
    private byte[] mLastImport;
    
	private int mIsDemo;
	
	public String getDeviceId() {
		return mDeviceId;
	}
	
	public String getDeviceMac() {
		return mDeviceMac;
	}
	
	public String getDeviceType() {
		return mDeviceType;
	}
	
	public int getId() {
		return mId;
	}
	
	/**
	 * Returns the stored array itself, not a copy, so a caller that changes its bytes changes this
	 * profile as well.
	 */
	public byte[] getLastImport() {
		return mLastImport;
	}
	
	public int getIsDemo() {
		return mIsDemo;
	}
	
	public void setDeviceId(String deviceId) {
		this.mDeviceId = deviceId;
	}
	
	public void setDeviceMac(String deviceMac) {
		this.mDeviceMac = deviceMac;
	}
	
	public void setDeviceType(String deviceType) {
		this.mDeviceType = deviceType;
	}
	
	public void setId(int id) {
		this.mId = id;
	}
	
	/**
	 * Keeps the caller's array reference. Later writes to that array alter what getLastImport
	 * returns.
	 */
	public void setLastImport(byte[] lastImport) {
		this.mLastImport = lastImport;
	}
	
	public void setIsDemo(int isDemo) {
		this.mIsDemo = isDemo;
	}
	
	
}
