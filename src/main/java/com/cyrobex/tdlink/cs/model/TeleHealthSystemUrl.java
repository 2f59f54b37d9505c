/*
 * Holds one site entry: an id, a site name, a URL string, an encryption on/off boolean and a key
 * byte array, all through plain accessors.
 */
package com.cyrobex.tdlink.cs.model;

public class TeleHealthSystemUrl {
	
	private int _mId;
	private String mSiteName;
	private String mUrl;
	private boolean mEncryption;
	private byte[] mEncryptionKey;
	
	/**
	 * Returns the stored array itself, so a caller that changes its bytes also changes this
	 * entry's key.
	 */
	public byte[] getEncryptionKey() {
		return mEncryptionKey;
	}
	
	public int getId() {
		return _mId;
	}
	
	public String getSiteName () {
		return mSiteName;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public boolean isEncryption(){
		return mEncryption;
	}
	
	public void setEncryption(boolean isEncryption){
		this.mEncryption = isEncryption;
	}
	
	public void setEncryptionKey(byte[] key) {
		this.mEncryptionKey = key;
	}
	
	public void setId(int id){
		this._mId = id;
	}
	
	public void setSiteName (String siteName){
		this.mSiteName = siteName;
	}
	
	public void setUrl(String url){
		this.mUrl = url;
	}

}
