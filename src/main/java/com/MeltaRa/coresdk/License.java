/*
 * Holds a license envelope's fields as plain getter and setter pairs with no checks: identifiers,
 * an activation flag, an expiry date, a resolver URL, a signature and a raw-data flag.
 * getDefaultLicense returns a fixed XML envelope whose element names match these fields, and two
 * public key strings are exposed as constants.
 */
package com.MeltaRa.coresdk;

import java.util.Date;

public class License {
	public static final String SB_CODE_PUBLICKEY_MOD = "bb3c85c9dfcad773";
	public static final String SB_CODE_PUBLICKEY_EXP = "3";

	/**
	 * This class does not parse this envelope; the fields below change only through their setters.
	 */
	private static final String def_lic = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><envelope><license_id>YOUR_LICENSE_ID</license_id><sdk_id>YOUR_SDK_ID</sdk_id><activated>true</activated><expiry_date>20301231</expiry_date><sb_resolution_url>http://resolver.example/resolver/barcoderesolver</sb_resolution_url><signature>YOUR_SIGNATURE</signature><raw_data_flag>false</raw_data_flag></envelope>";
	public static String getDefaultLicense() {
		return def_lic;
	} 
	
	private String mLic_id;
	private String mSdk_id;
	private boolean mActivated;
	/**
	 * Expiry is held as a Date object, while the envelope text writes it as digits.
	 */
	private Date   mExpirydate;
	private String mSBResolvUrl;
	private String mSigNature;
	/**
	 * Kept as the raw string rather than a boolean, unlike the activation flag, so callers must
	 * compare its text themselves.
	 */
	private String mRawDataFlag;
	
	public String getLicId() {
		return mLic_id;
	}
	public void setLicId(String id) {
		mLic_id = id;		
	}
	public String getSDKId() {
		return mSdk_id;
	}
	public void setSDKId(String id) {
		mSdk_id = id;
	}
	public boolean isActivitated() {
		return mActivated;
	}
	public void setActivitated(boolean bActivated) {
		mActivated = bActivated;
	}
	public Date getExpirationDate() {
		return mExpirydate;
	}
	public void setExpirationDate(Date date) {
		mExpirydate = date;
	}
	public String getResolverURL_SB() {
	    return mSBResolvUrl;
	}
	public void setResolverURL_SB(String url) {
		mSBResolvUrl = url;
	}
	public String getDigitalSignature() {
	    return mSigNature;
	}
	public void setDigitalSignature(String sig) {
	    mSigNature = sig;
	}
	public String getRawDataFlag() {
		return mRawDataFlag;
	}
	public void setRawDataFlag(String rawDataFlagStr) {
		mRawDataFlag = rawDataFlagStr;
	}
}
