/*
 * Base activity that gives subclasses string lookup through the shared LanguageManager and opens
 * an SLFlurryManager session in onStart, closing it in onStop.
 */
package com.MeltaRa;

import android.app.Activity;
import android.os.Bundle;

import com.MeltaRa.language.LanguageManager;

public class SLMainFlowActivity extends Activity
{
	private LanguageManager mLanguageManager; 
	
	/**
	 * Uses an empty string as the fallback; these lookup helpers only work after onCreate has set
	 * mLanguageManager.
	 */
	protected String getStringResource(int resID)
	{
		return mLanguageManager.getString(resID, "");
	}
	
	protected String getStringResource(int resID, String defaultString)
	{
		return mLanguageManager.getString(resID, defaultString);
	}		
	
	protected String getDefaultLaguage()
	{
		return mLanguageManager.getLanguage();
	}	
	
	@Override	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mLanguageManager = LanguageManager.getInstance(this);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		SLFlurryManager.getInstance(SLMainFlowActivity.this).startSession(this);
	}
	
	@Override
	protected void onStop()
	{		
		// The session ends before super.onStop, mirroring onStart, which starts it after
		// super.onStart.
		SLFlurryManager.getInstance(SLMainFlowActivity.this).endSession(this);
		super.onStop();
	}
}
