/*
 * Stand-in for the Twitter sign-in and posting service: see LocalAccountService.
 */
package com.MeltaRa.sharing.twitter;

import android.content.Context;

import com.MeltaRa.sharing.LocalAccountService;

public class TwitterService extends LocalAccountService
{
	private static TwitterService mInstance;
	
	private TwitterService()
	{
		super("Twitter");
	}
	
	public static synchronized TwitterService getInstance(Context context)
	{
		if (mInstance == null)
			mInstance = new TwitterService();
		return mInstance;
	}
}
