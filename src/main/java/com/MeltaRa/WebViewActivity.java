/*
 * Shows either a remote URL or a block of inline HTML in a WebView that fills this activity, with
 * a NetworkClient supplying the progress and failure dialogs through an SLWebviewClient subclass.
 * The launch intent decides the content: a data URI is loaded and remembered for the
 * open-in-browser command, otherwise HTML passed under KEY_PAGE_CONTENT is rendered. mPausing, set
 * in onPause and cleared in onResume, gates back-key handling and link interception. Instances
 * stacked through startActivityForResult use WEB_VIEW_REQUEST and WEB_VIEW_RESULT so the scan
 * command also closes the web view that launched the current one.
 */
package com.MeltaRa;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.network.NetworkClient;
import com.MeltaRa.network.SLWebviewClient;

public class WebViewActivity extends SLMainFlowActivity implements
		DownloadListener {
	private static final int MENU_OPEN_IN_BROWSER = 2;
	private static final int MENU_SCAN = 1;

	private static String TAG = WebViewActivity.class.getSimpleName();

	public static final String SDK_MODE = "isSDK";

	public static int WEB_VIEW_REQUEST = 1;
	public static int WEB_VIEW_RESULT = 2;

	public static String KEY_PAGE_CONTENT = "pagecontent";
	public static String KEY_IS_INTERNAL_PAGE = "internal_page";
	public static String KEY_PAGE_NAME = "pagename";

	/**
	 * True from a URL launch until the first link is intercepted; while it is set, cancelling the
	 * progress dialog closes the activity instead of leaving an empty view.
	 */
	private boolean isFirstLongLoadingPage;
	private NetworkClient mNetworkClient;

	private boolean mIsInternalPage;
	private boolean mIsSDK;
	private MenuItem mOpenInBrowserMenuItem;
	private String mOriginalUrl;
	private String mPageName;
	private boolean mPausing;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mNetworkClient = new NetworkClient(this, null);
		mNetworkClient
				.setOnCancelListner(new NetworkClient.OnProgressDialogCancelListener() {
					public void onCancel() {
						if (mWebView != null) {
							mWebView.stopLoading();

							// Cancelling during the first load leaves no page to fall back to, so
							// the activity is finished; later cancels only stop the load and keep
							// the previous page.
							if (isFirstLongLoadingPage) {
								finish();
							}
						}
					}
				});

		mNetworkClient
				.setOnDialogDismissListner(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// Dismissing the NetworkClient dialog ends the activity with RESULT_OK.
						setResult(RESULT_OK);
						finish();
					}
				});

		mWebView = new WebView(this);
		mWebView.setWebViewClient(new MyWebViewClient(mNetworkClient));
		// Cached content is dropped before anything is loaded, so each launch fetches its pages
		// again.
		mWebView.clearCache(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setDownloadListener(this);
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(mWebView);

		Intent startIntent = getIntent();

		Bundle params = startIntent.getExtras();
		// SDK mode needs the extra to be both present and true; in that mode no menu items are
		// added.
		if ((params != null) && (params.containsKey(SDK_MODE))
				&& (startIntent.getBooleanExtra(SDK_MODE, false))) {
			mIsSDK = true;
		}
		mIsInternalPage = startIntent.getBooleanExtra(KEY_IS_INTERNAL_PAGE,
				false);
		mPageName = startIntent.getStringExtra(KEY_PAGE_NAME);

		Uri extraBundleUri = startIntent.getData();
		if (extraBundleUri != null) {
			isFirstLongLoadingPage = true;
			mWebView.loadUrl(extraBundleUri.toString());
			mOriginalUrl = extraBundleUri.toString();
		} else {
			String pageContent = startIntent.getStringExtra(KEY_PAGE_CONTENT);
			mWebView.setBackgroundColor(Color.TRANSPARENT);
			// Inline HTML gets the app background drawable behind it.
			mWebView.setBackgroundResource(R.drawable.bckg);
			if (pageContent != null)
				mWebView.loadData(pageContent, "text/html", "UTF-8");
			else {
				Log.i(TAG, "Error: empty web view content!!!");
			}
		}
	}

	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse(url), mimetype);
		try {
			startActivity(i);
		} catch (Exception e) {
		}
		// The activity closes after a download whether or not a viewer was found, because a
		// failing startActivity is dropped.
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Keys are not handled while paused, so a back press during pause neither navigates nor
		// finishes.
		if (mPausing){
            handled = false;
        }
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
        }
		return handled;
	}

	/**
	 * Steps back through the WebView history; with nothing left, the activity finishes with the
	 * RESULT_OK that onKeyDown set just before.
	 */
	private void goBack() {
		if (mWebView.canGoBack())
			mWebView.goBack();
		else
			finish();
	}

	protected void onResume() {
		super.onResume();

		if (mPageName != null)
			SLFlurryManager.getInstance(this).logPageView(mPageName);

		mNetworkClient.resume();
		mPausing = false;
	}

	protected void onPause() {
		mPausing = true;

		// A finishing activity is left to onDestroy; otherwise the load is stopped so the page
		// does not keep fetching while the activity is in the background.
		if (!isFinishing())
			mWebView.stopLoading();
		mNetworkClient.pause();

		super.onPause();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// In SDK mode and for internal pages no items are added, yet the method still returns
		// true.
		if (!mIsSDK) {
			if (!mIsInternalPage) {
				MenuItem scanMenuItem = menu.add(0, MENU_SCAN, 0,
						getStringResource(R.string.cmd_scan));
				scanMenuItem.setIcon(R.drawable.camera);

				mOpenInBrowserMenuItem = menu
						.add(
								0,
								MENU_OPEN_IN_BROWSER,
								0,
								getStringResource(R.string.cmd_open_in_browser,
										LanguageManager.DEFAULT_CMD_OPEN_IN_BROWSER));
				mOpenInBrowserMenuItem.setIcon(R.drawable.browser);
			} else {
				// Nulling the item tells onPrepareOptionsMenu there is nothing to enable.
				mOpenInBrowserMenuItem = null;
			}
		}

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case MENU_SCAN:
			// WEB_VIEW_RESULT lets a WebViewActivity that started this one for result close as
			// well (see onActivityResult).
			setResult(WEB_VIEW_RESULT);
			Intent meltaraIntent = new Intent();
			meltaraIntent.setClass(WebViewActivity.this, MeltaRa.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing MeltaRa activity forward and removes
			// the activities above it, instead of stacking a new one.
			meltaraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(meltaraIntent);
			handled = true;
			break;

		case MENU_OPEN_IN_BROWSER:
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse(mOriginalUrl));
			startActivity(i);
			handled = true;
			break;

		default:
			handled = false;
		}
		return handled;
	}

	protected void onDestroy() {
		mWebView.setVisibility(View.GONE);
		mWebView.destroy();
		super.onDestroy();
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
		if (mIsSDK)
			result = true;
		else {
			if (mOpenInBrowserMenuItem != null) {
				mOpenInBrowserMenuItem.setEnabled(mOriginalUrl != null);
            }
			
			result = super.onPrepareOptionsMenu(menu);
		}
		
		return result;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child web view that returns WEB_VIEW_RESULT from its scan command closes this one too,
		// so the user ends up back on the scanner.
		if ((requestCode == WEB_VIEW_REQUEST)
				&& (resultCode == WEB_VIEW_RESULT)) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class MyWebViewClient extends SLWebviewClient {
		MyWebViewClient(NetworkClient networkClient) {
			super(networkClient);
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = false;

			// Any intercepted navigation ends the first-load phase, so later progress cancels no
			// longer close the activity.
			isFirstLongLoadingPage = false;

			// While paused, or for a null URL, returning false lets the WebView load the URL
			// itself.
			if (!mPausing && url != null) {
				if (!url.startsWith("meltara://")) {
					if (url.startsWith("http://")) {
						if (mOriginalUrl == null)
							mOriginalUrl = url;
						view.loadUrl(url);
					} else {
						try {
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							startActivity(i);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				handled = true;
			}

			return handled;
		}

		// redraw the web view after each navigation
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			mWebView.refreshDrawableState();
			super.doUpdateVisitedHistory(view, url, isReload);
		}

		// an internal page without history is closed on error, otherwise a failure dialog is shown
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			if (mIsInternalPage && !mWebView.canGoBack()) {
				mNetworkClient.pause();
				mWebView.destroy();
				// RESULT_CANCELED tells the caller that the page could not be shown.
				setResult(RESULT_CANCELED);
				finish();
			} else {
				getNetworkClient().showContentRetrievalFailureDialog();
			}
		}
	}
}
