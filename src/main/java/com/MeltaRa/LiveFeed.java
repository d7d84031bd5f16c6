/*
 * Loads one remote page into a web view whose client shows the NetworkClient's progress dialog
 * while each page loads. The NetworkClient and the web view therefore live for the whole activity.
 * The client is paused and resumed with the activity, and the web view is destroyed in onDestroy.
 * A stored preference key marks the intro dialog as seen.
 */
package com.MeltaRa;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.MeltaRa.ads.SLAdManager;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.network.NetworkClient;
import com.MeltaRa.network.SLWebviewClient;

/**
 * Shows the resolver's live-feed page of the latest scans; Refresh reloads it. An intro dialog
 * explains the feed the first time only.
 */
public class LiveFeed extends SLMainFlowActivity
{
	private NetworkClient mNetworkClient;
	private WebView mWebView;
	private SLAdManager mAdManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_feed);
		
		String title = getStringResource(R.string.title_scan_Live, "Live Feed");
		setTitle(title);
		((TextView)findViewById(R.id.LivefeedTitle)).setText(title);
		
		// Here the client is handed only to SLWebviewClient and paused and resumed below.
		mNetworkClient = new NetworkClient(this, null);
		mWebView = (WebView)findViewById(R.id.livefeed_webview);
		mWebView.setWebViewClient(new SLWebviewClient(mNetworkClient));
		// The suffix starts with '&', so the resolver base must already carry a query string;
		// getDefaultLaguage() supplies the language value as it stands.
		mWebView.loadUrl(SDKManager.getInstance(this).getSBResolverURLBasePara() + "&action=livefeed&language=" + getDefaultLaguage());
		
		mAdManager = SLAdManager.newInstance(this, true);
		if (mAdManager != null)
			mAdManager.addAdView2Holder((ViewGroup)findViewById(R.id.livefeed_adViewLayout));
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Only the key's presence is checked, not its value, so any stored value suppresses the
		// dialog.
		if (!preferences.contains(LanguageManager.LIVEFEED_INTRO_SHOWN))
		{
			new AlertDialog.Builder(this)
				.setTitle(getStringResource(R.string.livefeed_intro_title))
				.setMessage(getStringResource(R.string.livefeed_intro_message))
				.setPositiveButton(getStringResource(R.string.cmd_ok, "OK"), null)
				.show();
			// Written right after show(), not when OK is pressed, so the dialog does not come back
			// even if the user leaves without tapping OK.
			preferences.edit().putString(LanguageManager.LIVEFEED_INTRO_SHOWN, LanguageManager.TRUE).commit();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		SLFlurryManager.getInstance(this).logPageView("livefeed");
		mNetworkClient.resume();
		if (mAdManager != null)
			mAdManager.resume();
	}
	
	@Override
	protected void onPause()
	{
		mNetworkClient.pause();
		if (mAdManager != null)
			mAdManager.pause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		if (mAdManager != null)
			mAdManager.finish();
		// Destroyed after the ads are finished and before super.onDestroy(); mWebView must not be
		// used after this.
		mWebView.destroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.live_feed_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != R.id.livefeed_refresh)
			return super.onOptionsItemSelected(item);
		// Fetches the page currently shown, which may differ from the loaded URL if the user
		// followed a link.
		mWebView.reload();
		return true;
	}
}
