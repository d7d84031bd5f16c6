/*
 * Ties page-load callbacks to one NetworkClient: each page start shows its progress dialog and
 * each page finish hides it.
 */
package com.MeltaRa.network;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client that shows its NetworkClient's progress dialog while a page loads.
 */
public class SLWebviewClient extends WebViewClient
{
	private NetworkClient mNetworkClient;
	
	public SLWebviewClient(NetworkClient networkClient)
	{
		mNetworkClient = networkClient;
	}
	
	public NetworkClient getNetworkClient()
	{
		return mNetworkClient;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
		// Shown after the base class's handling of the page start.
		mNetworkClient.showProgressDialog();
	}
	
	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		mNetworkClient.hideProgressDialog();
	}
}
