/*
 * Wraps a Millennial Media banner view that is built only through newInstance. newInstance checks
 * the context, the API level and an ad-enabled config string. The caller adds the banner to a
 * layout, and refresh then requests an ad. Each returned ad schedules another refresh 20 seconds
 * later on a Handler and notifies an optional success listener; a failed ad hides the view and
 * drops it. pause cancels the scheduled refresh and blocks refresh until resume, which requests an
 * ad at once.
 */
package com.MeltaRa.ads;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.MeltaRa.R;
import com.MeltaRa.SLLocationManager;
import com.MeltaRa.language.LanguageManager;
import com.millennialmedia.android.BasicMMAdListener;
import com.millennialmedia.android.MMAdView;

public class SLAdManager {
	private boolean mPaused = false;
	private MMAdView mAdView;
	private SLAdListener mAdListener;
	private OnAdSuccessListener mAdSuccessListener;
	private int mDisplayWidth;
	
	private SLAdManager(Activity context, boolean isFullWidth) {
		String MMAPID = context.getResources().getString(R.string.conf_milenialmedia_appid);
		
		mAdView = new MMAdView(context, MMAPID, "MMBannerAdRectangle", -1);
        mAdView.setId(1897808289);
        
        Location loc = SLLocationManager.getInstance(context).getCurrentLocation();
        if (loc != null) {
        	mAdView.updateUserLocation(loc);
        }
        
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Full width uses the display's current width; otherwise the shorter side is used. For
        // example, an 800x480 display gives 480 in either orientation, and that width is both sent
        // to the ad view and used by the RelativeLayout variant.
        if (isFullWidth) {
        	mDisplayWidth = display.getWidth();
        } else {
        	mDisplayWidth = Math.min(display.getWidth(), display.getHeight());
        }
        mAdView.setWidth(Integer.toString(mDisplayWidth));

        mAdListener = new SLAdListener();
        mAdView.setListener(mAdListener);
        mAdSuccessListener = null;
	}
	
	public static SLAdManager newInstance(Activity context, boolean isFullWidth) {
		SLAdManager manager = null;
		// A null context, an API level of 4 or below, or a disabled config string all yield null.
		// Any exception from the constructor also yields null, so callers must null-check the
		// result.
		int sdkInt = Integer.parseInt(Build.VERSION.SDK);
		
		if (context != null && sdkInt > 4 && LanguageManager.isStringSetTrue(context, R.string.conf_ad_enabled)) {
			try {
				manager = new SLAdManager(context, isFullWidth);
			}
			catch (Exception e) {}
		}
		
		return manager;
	}
	
	public void setAdSuccessListener(OnAdSuccessListener listener) {
		mAdSuccessListener = listener;
	}
	
	public void addAdView2Holder(ViewGroup adHolder) {
		if (mAdView != null) {
			// Fills the holder's width and wraps the content height; it does nothing once finish
			// has dropped the view.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			adHolder.addView(mAdView, lp);
		}
	}
	
	public void addAdView2Holder(RelativeLayout adHolder, int gravity) {
		if (mAdView != null) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mDisplayWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Only the parent-right, parent-left and horizontal-centre rules pass through; any
			// other value, for example ALIGN_PARENT_TOP, falls back to CENTER_HORIZONTAL.
			lp.addRule(gravity == RelativeLayout.ALIGN_PARENT_RIGHT ||
					   gravity == RelativeLayout.ALIGN_PARENT_LEFT ||
					   gravity == RelativeLayout.CENTER_HORIZONTAL? gravity: RelativeLayout.CENTER_HORIZONTAL);
			adHolder.addView(mAdView, lp);
		}
	}
	
	/**
	 * Skipped while paused or after finish, so a refresh message that arrives in either state does
	 * nothing.
	 */
	public void refresh() {
		if (!mPaused && mAdView != null) {
			mAdView.callForAd();
		}
	}
	
	/**
	 * Only the pending refresh message is removed; a queued hide message still runs.
	 */
	public void pause() {
		mAdListener.removePendingMsg();
		mPaused = true;
	}
	
	public void resume() {
		mPaused = false;
		refresh();
	}
	
	/**
	 * Only the reference is dropped; the view stays in its holder, and every later call that
	 * checks mAdView does nothing.
	 */
	public void finish() {
		mAdView = null;
	}
	
	public void hideAdview() {
		if (mAdView != null) {
			mAdView.setVisibility(View.GONE);
		}
	}
	
	public interface OnAdSuccessListener {
		public void onAdSuccess();
	}
	
	/**
	 * Turns ad callbacks into messages on mHandler, so refresh and hide run on the looper of the
	 * thread that built the manager.
	 */
	private class SLAdListener extends BasicMMAdListener {
		private static final int AD_REFESH_INTERVAL = 20000;		// 20 seconds
		private static final int MSG_REFRESH_AD = 101;
		private static final int MSG_HIDE_AD = 102;
		
		private SLAdHandler mHandler = new SLAdHandler();
		
		public void removePendingMsg() {
			mHandler.removeMessages(MSG_REFRESH_AD);
		}
		
		@Override
	    public void MMAdFailed (MMAdView adview) {
			mHandler.sendEmptyMessage(MSG_HIDE_AD);
	    }
		
		@Override
		public void MMAdReturned (MMAdView adview) {
			// Each returned ad queues the next request 20 s later. Because that request leads to
			// the next return, the cycle keeps running until pause, finish or a failure.
			mHandler.sendEmptyMessageDelayed(MSG_REFRESH_AD, AD_REFESH_INTERVAL);
			if (mAdSuccessListener != null) {
				mAdSuccessListener.onAdSuccess();
			}
		}
		
		private class SLAdHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_REFRESH_AD:
					SLAdManager.this.refresh();
					break;
					
				// Hides the view before dropping it. With mAdView null, refresh no longer requests
				// ads, which ends the cycle.
				case MSG_HIDE_AD:
					SLAdManager.this.hideAdview();
					SLAdManager.this.finish();
				}	
			}
		}
	}
}
