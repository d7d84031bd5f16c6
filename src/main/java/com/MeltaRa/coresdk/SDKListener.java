package com.MeltaRa.coresdk;

/**
 * Told how a licence activation goes: 2 = request sent, 0 = licence updated, 1 = failed.
 */
public interface SDKListener {
	/**
	 * Values other than 0, 1 and 2 have no meaning given here.
	 */
	public void licenseAcvationUpdate(int status, String msg);
}
