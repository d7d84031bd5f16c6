package com.MeltaRa;

import android.content.Context;
import android.util.Log;

import com.MeltaRa.language.LanguageManager;

/**
 * Analytics for every screen: sessions, page views and events are recorded to the log under
 * the tag "SLFlurryManager" while conf_flurry_enabled is true and disable() has not been called.
 */
public class SLFlurryManager
{
	private static final String TAG = "SLFlurryManager";
	
	private static SLFlurryManager mInstance = null;
	
	private boolean mEnabled;
	
	private SLFlurryManager(Context context)
	{
		// Read once, when the first instance is made. Later changes to the setting take effect
		// only once mInstance is cleared, as the tests do.
		mEnabled = LanguageManager.isStringSetTrue(context, R.string.conf_flurry_enabled);
	}
	
	/**
	 * The context is used only by the call that creates the instance.
	 */
	public static synchronized SLFlurryManager getInstance(Context context)
	{
		if (mInstance == null)
			mInstance = new SLFlurryManager(context);
		return mInstance;
	}
	
	public void startSession(Context context)
	{
		// Session records name the calling class, not a page.
		record("session start", context.getClass().getSimpleName());
	}
	
	public void endSession(Context context)
	{
		record("session end", context.getClass().getSimpleName());
	}
	
	public void logPageView(String page)
	{
		record("page view", page);
	}
	
	public void logEvent(String event)
	{
		record("event", event);
	}
	
	public void logEvent(String event, String key, String value)
	{
		record("event", event + " " + key + "=" + value);
	}
	
	/**
	 * Turns recording off for the rest of the process (the SDK modes).
	 */
	public void disable()
	{
		// Nothing turns recording back on for this instance.
		mEnabled = false;
	}
	
	private void record(String kind, String what)
	{
		// When disabled, every record call does nothing.
		if (mEnabled)
			Log.i(TAG, kind + ": " + what);
	}
}
