/*
 * Stand-in for a social network's sign-in and posting service (the real SDKs and their servers
 * cannot be had here). A share is taken as posted by a local account on this device: the user is
 * told so, and once the sign-in would have finished the registered listener gets MSG_PROFILE with
 * that account as a query fragment. Nothing is sent anywhere.
 */
package com.MeltaRa.sharing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public abstract class LocalAccountService
{
	private static final String ACCOUNT = "local";
	
	private final String mServiceName;
	private Context mContext;
	private ShareServiceListener mListener;
	
	protected LocalAccountService(String serviceName)
	{
		mServiceName = serviceName;
	}
	
	public void setContext(Context context)
	{
		mContext = context;
	}
	
	public void registerListener(ShareServiceListener listener)
	{
		mListener = listener;
	}
	
	public void share(ShareData data)
	{
		Toast.makeText(mContext, mServiceName + ": posted as " + ACCOUNT + "\n" + data.getAllShareString(), Toast.LENGTH_SHORT).show();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run()
			{
				if (mListener != null)
					mListener.shareUpdate(ShareServiceListener.MSG_PROFILE, "&service=" + mServiceName.toLowerCase() + "&account=" + ACCOUNT);
			}
		});
	}
}
