/*
 * Stand-in for the ad network's banner view (the real ad SDK cannot be had here). It shows a
 * plain blank banner and answers every callForAd() at once with that blank ad through
 * BasicMMAdListener.MMAdReturned; it fetches nothing. Only the members the app calls exist.
 */
package com.millennialmedia.android;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.View;

public class MMAdView extends View
{
	private static final int BANNER_HEIGHT = 50;
	
	private BasicMMAdListener mListener;
	private int mWidth;
	
	public MMAdView(Context context, String apid, String adType, int refreshInterval)
	{
		super(context);
		setBackgroundColor(Color.LTGRAY);
	}
	
	public void setListener(BasicMMAdListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * A blank ad needs no location.
	 */
	public void updateUserLocation(Location location)
	{
	}
	
	public void setWidth(String width)
	{
		mWidth = Integer.parseInt(width);
	}
	
	public void callForAd()
	{
		if (mListener != null)
			mListener.MMAdReturned(this);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(resolveSize(mWidth, widthMeasureSpec), resolveSize(BANNER_HEIGHT, heightMeasureSpec));
	}
}
