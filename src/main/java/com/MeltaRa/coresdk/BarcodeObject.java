/*
 * Result holder pairing a decoded barcode value with a short string naming its type; DecoderModule
 * fills both through the setters.
 */
package com.MeltaRa.coresdk;

public class BarcodeObject {
	private String mBarcodeValue;
	private String mBarcodeTypeStr;
	
	public String getBarcodeValue() {
		return mBarcodeValue;
	}
	
	public void setBarcodeValue(String bValue) {
		mBarcodeValue = bValue;
	}

	public void setBarcodeTypeInString(String bTypeStr) {
		mBarcodeTypeStr = bTypeStr;
	}
	
	public String getBarcodeTypeInString() {
		return mBarcodeTypeStr;
	}

}
