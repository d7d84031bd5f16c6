/*
 * Stand-in for the ad SDK's listener base class: the callbacks an ad view makes, doing nothing
 * unless overridden.
 */
package com.millennialmedia.android;

public class BasicMMAdListener
{
	public void MMAdReturned(MMAdView adview)
	{
	}
	
	public void MMAdFailed(MMAdView adview)
	{
	}
}
