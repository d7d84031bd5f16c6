/*
 * Stand-in for the Facebook sign-in and posting service: see LocalAccountService.
 */
package com.MeltaRa.sharing.facebook;

import android.content.Context;

import com.MeltaRa.sharing.LocalAccountService;

public class FacebookService extends LocalAccountService
{
	private static FacebookService mInstance;
	
	private FacebookService()
	{
		super("Facebook");
	}
	
	public static synchronized FacebookService getInstance(Context context)
	{
		if (mInstance == null)
			mInstance = new FacebookService();
		return mInstance;
	}
	
	/**
	 * The stand-in opens no sign-in dialog, so there is none to release.
	 */
	public void releaseDialog()
	{
	}
}
