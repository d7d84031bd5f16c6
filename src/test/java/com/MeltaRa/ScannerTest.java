package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.view.View;
import android.widget.EditText;

import com.MeltaRa.actions.ActionContact;
import com.MeltaRa.actions.ActionData;
import com.MeltaRa.actions.ActionExecutor;
import com.MeltaRa.ads.SLAdManager;
import com.google.zxing.BarcodeFormat;
import com.millennialmedia.android.BasicMMAdListener;
import com.millennialmedia.android.MMAdView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class ScannerTest extends AppTestBase
{
	/**
	 * Returns an AlertDialog's message text; callers check for a null dialog before calling it.
	 */
	private static String message(android.app.Dialog dialog)
	{
		return shadowOf((AlertDialog)dialog).getMessage().toString().trim();	// short notes come padded
	}
	
	@Test
	public void webCodeIsResolvedAndOpensTheBrowser() throws Exception
	{
		MeltaRa scanner = launchScanner(standalone()).get();
		// A QR code is sent as `btype=qr` with the raw text as `barcode` and the device language.
		Map<String, String> request = scan(scanner, BarcodeFormat.QR_CODE, "http://example.com/page");
		assertEquals("http://example.com/page", request.get("barcode"));
		assertEquals("qr", request.get("btype"));
		assertEquals("en", request.get("language"));
		Intent browser = nextStarted(scanner);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/page", browser.getDataString());
		// The scan sound's player must have been started by the time the browser intent is out.
		assertTrue("scan sound", shadowOf((android.media.MediaPlayer)field(scanner, "mScanSound")).getState()
				== org.robolectric.shadows.ShadowMediaPlayer.State.STARTED);
	}
	
	@Test
	public void otherActionTypesRunThroughTheExecutor() throws Exception
	{
		MeltaRa scanner = launchScanner(standalone()).get();
		scan(scanner, BarcodeFormat.QR_CODE, "tel:5551234");
		assertEquals("tel:5551234", nextStarted(scanner).getDataString());
		
		// For `smsto:`, the text after the number's colon becomes `sms_body` and the number
		// becomes `address`.
		scan(scanner, BarcodeFormat.QR_CODE, "smsto:5551234:hello there");
		Intent sms = nextStarted(scanner);
		assertEquals("5551234", sms.getStringExtra("address"));
		assertEquals("hello there", sms.getStringExtra("sms_body"));
		
		scan(scanner, BarcodeFormat.QR_CODE, "mailto:ann@example.com?subject=Hi&body=See%20you");
		// Mail opens through a chooser, so the mail intent itself is read from the chooser's
		// `EXTRA_INTENT`.
		Intent email = nextStarted(scanner).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ann@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
		
		scan(scanner, BarcodeFormat.QR_CODE, "mmsto:5559876:picture");
		assertEquals("5559876", nextStarted(scanner).getStringExtra("address"));
		
		scan(scanner, BarcodeFormat.QR_CODE, "MECARD:N:Doe,Jane;TEL:5550001;EMAIL:jane@example.com;;");
		Intent contact = nextStarted(scanner);
		assertEquals(Intent.ACTION_INSERT, contact.getAction());
		// `N:Doe,Jane` is last name then first, and the contact gets the name as "Jane Doe".
		assertEquals("Jane Doe", contact.getStringExtra(Contacts.PeopleColumns.NAME));
		assertEquals("5550001", contact.getStringExtra("phone"));
		
		scan(scanner, BarcodeFormat.QR_CODE, "BEGIN:VEVENT\nSUMMARY:Launch\nDTSTART:20261224T180000Z\nDTEND:20261224T200000Z\nEND:VEVENT");
		Intent event = nextStarted(scanner);
		assertEquals("Launch", event.getStringExtra("title"));
		// each date keeps the milliseconds of the moment it was read, so the seconds are compared
		assertEquals(2 * 3600L, Math.round((event.getLongExtra("endTime", 0) - event.getLongExtra("beginTime", 0)) / 1000.0));
		
		// a contact without a full address gets one built from its parts
		ActionContact parts = new ActionContact();
		parts.setName("Ann");
		parts.setAddress("");
		parts.setStaddr1("1 Main St");
		parts.setCity("Springfield");
		parts.setZip("12345");
		// The executor is called directly to build an action the QR formats above don't produce.
		// With an empty address, the street, city and zip are joined with spaces, and the result
		// is trimmed before comparing.
		ActionExecutor.doAction(new ActionData(ActionData.ACTION_TYPE_CONTACT, parts), scanner);
		assertEquals("1 Main St Springfield 12345", nextStarted(scanner).getStringExtra("postal").trim());
		
		scan(scanner, BarcodeFormat.QR_CODE, "just some words");
		// Plain text that matches no action is shown as a note dialog holding the scanned text.
		waitFor("the note", () -> lastDialog() != null && message(lastDialog()).equals("just some words"));
	}
	
	@Test
	public void embeddedScanHandsBackTheResolverAnswer() throws Exception
	{
		// With an `eappID` extra the scanner runs without a title bar, sends the id as `eappid`
		// and, on success, returns the resolver's raw XML in `meltara_response` with `RESULT_OK`.
		ActivityController<MeltaRa> controller = launchScanner(new Intent(app, MeltaRa.class).putExtra("eappID", "7"));
		MeltaRa scanner = controller.get();
		assertNull("no title bar in SDK mode", field(field(scanner, "mainView"), "titleBar"));
		Map<String, String> request = scan(scanner, BarcodeFormat.QR_CODE, "tel:5551234");
		assertEquals("7", request.get("eappid"));
		waitFor("the scanner to finish", scanner::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertTrue(shadowOf(scanner).getResultIntent().getStringExtra("meltara_response").contains("<property name=\"num\">5551234</property>"));
	}
	
	@Test
	public void callableScanReturnsTheEnterpriseUrl() throws Exception
	{
		// The callable link's `enterprise_app_id` is sent as `eappid`, and the resolved address
		// comes back in the `URL` result extra.
		MeltaRa scanner = launchScanner(new Intent(Intent.ACTION_VIEW, Uri.parse("meltara://x/scan?enterprise_app_id=42"))).get();
		assertEquals("42", scan(scanner, BarcodeFormat.QR_CODE, "https://shop.example/item/9").get("eappid"));
		waitFor("the scanner to finish", scanner::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals("https://shop.example/item/9", shadowOf(scanner).getResultIntent().getStringExtra("URL"));
	}
	
	@Test
	public void manualSearchResolvesTextAndIgnoresEmptyText() throws Exception
	{
		MeltaRa scanner = launchScanner(standalone()).get();
		scanner.findViewById(TitleBarView.ID_SEARCH_BUTTON).performClick();
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Proving that nothing was sent needs a wait, so the test sleeps briefly before checking
		// that the server saw no request.
		Thread.sleep(300);
		assertEquals("empty text is not sent", 0, server.requests().size());
		
		scanner.findViewById(TitleBarView.ID_SEARCH_BUTTON).performClick();
		search = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(search).getView()).setText("red shoes");
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the request", () -> server.requests().size() == 1);
		assertEquals("red shoes", server.requests().get(0).get("barcode"));
		// Typed text is sent as the barcode with `btype=text`.
		assertEquals("text", server.requests().get(0).get("btype"));
		waitFor("the note", () -> lastDialog() != null && message(lastDialog()).equals("red shoes"));
	}
	
	@Test
	public void severalActionsOpenTheMenuAndARowRunsItsAction() throws Exception
	{
		MeltaRa scanner = launchScanner(standalone()).get();
		// An EAN-13 code is sent with `btype` "[E0"; a product code yields two actions, so the
		// scanner opens the action menu instead of running one.
		assertEquals("[E0", scan(scanner, BarcodeFormat.EAN_13, "4006381333931").get("btype"));
		Intent menuIntent = nextStarted(scanner);
		assertEquals(AdvancedMenu.class.getName(), menuIntent.getComponent().getClassName());
		
		AdvancedMenu menu = org.robolectric.Robolectric.buildActivity(AdvancedMenu.class, menuIntent).setup().get();
		assertEquals("Product", menu.getTitle().toString());
		android.widget.ListView list = laidOut(menu.getListView());
		assertEquals(2, list.getAdapter().getCount());
		// `getView` builds row 0 straight from the adapter without needing a child of the list.
		com.MeltaRa.lists.CustomListItem first = (com.MeltaRa.lists.CustomListItem)list.getAdapter().getView(0, null, list);
		assertEquals("Search the web", first.getTitleText());
		shadowOf(list).performItemClick(0);
		assertEquals("https://www.google.com/search?q=4006381333931", nextStarted(menu).getDataString());
	}
	
	@Test
	public void codeZbarCannotReadIsDecodedByZXing() throws Exception
	{
		MeltaRa scanner = launchScanner(standalone()).get();
		Map<String, String> request = scan(scanner, BarcodeFormat.PDF_417, "PDF417 TEST");
		// A PDF417 code is sent with `btype` "ZPDF_417" and its decoded text unchanged.
		assertEquals("ZPDF_417", request.get("btype"));
		assertEquals("PDF417 TEST", request.get("barcode"));
	}
	
	@Test
	public void inAppWebPageOpensInTheWebView() throws Exception
	{
		MeltaRa scanner = launchScanner(standalone()).get();
		// This address opens in the in-app WebViewActivity rather than an external browser.
		scan(scanner, BarcodeFormat.QR_CODE, "http://resolver.example/promo");
		Intent page = nextStarted(scanner);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		
		ActivityController<WebViewActivity> controller = org.robolectric.Robolectric.buildActivity(WebViewActivity.class, page).setup();
		WebViewActivity web = controller.get();
		android.webkit.WebView view = (android.webkit.WebView)field(web, "mWebView");
		assertEquals("http://resolver.example/promo", shadowOf(view).getLastLoadedUrl());
		
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(web);
		web.onCreateOptionsMenu(menu);
		// Menu item 1 opens the page in the browser and item 0 starts the scanner again.
		assertEquals("Open in Browser", menu.getItem(1).getTitle().toString());
		web.onOptionsItemSelected(menu.getItem(1));
		assertEquals("http://resolver.example/promo", shadowOf(web).getNextStartedActivity().getDataString());
		web.onOptionsItemSelected(menu.getItem(0));
		assertEquals(MeltaRa.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		
		// -2 is `WebViewClient.ERROR_HOST_LOOKUP`; a load error brings up the "No connection"
		// dialog.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", "http://resolver.example/promo");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No connection", shadowOf((AlertDialog)lastDialog()).getTitle().toString());
		
		web.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue("Back with no history closes the page", web.isFinishing());
	}
	
	@Test
	public void idleScannerStandsByAndATouchRestoresIt() throws Exception
	{
		MeltaRa scanner = launchScanner(standalone()).get();
		View standby = (View)field(field(scanner, "mainView"), "standbyFrame");
		java.lang.reflect.Field idleSince = MeltaRa.class.getDeclaredField("mStandbyTime");
		idleSince.setAccessible(true);
		// Moving the idle start more than a minute back makes the next shown code put the scanner
		// on standby, which releases the camera device instead of decoding.
		idleSince.setLong(scanner, System.currentTimeMillis() - 61000);
		showCode(scanner, BarcodeFormat.QR_CODE, "http://example.com");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, standby.getVisibility());
		assertEquals("Camera On Stand-by\nPress any key to continue", ((android.widget.TextView)field(field(scanner, "mainView"), "standbyText")).getText().toString());
		assertNull("camera released", field(field(scanner, "mCameraManager"), "mCameraDevice"));
		
		// A touch on the standby frame hides it and restarts the preview.
		scanner.onTouch(standby, android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.GONE, standby.getVisibility());
		assertTrue("preview restarted", (Boolean)field(field(scanner, "mCameraManager"), "mPreviewing"));
	}
	
	@Test
	public void ratingIsOfferedAfterEnoughScansUntilTheUserRates() throws Exception
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// A stored count of 3 brings up the rating prompt at launch. Accepting it sets the count
		// to -1 and opens the store page; with -1 stored, no later launch prompts again.
		preferences.edit().putInt("scan_count", 3).commit();
		MeltaRa scanner = launchScanner(standalone()).get();
		AlertDialog rate = dialogTitled("Rate MeltaRa");
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, preferences.getInt("scan_count", 0));
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(scanner).getNextStartedActivity().getDataString());
		
		// Clearing the shown dialogs makes the null check see only dialogs from the second launch.
		org.robolectric.shadows.ShadowDialog.reset();
		launchScanner(standalone());
		assertNull("no prompt once rated", dialogTitled("Rate MeltaRa"));
	}
	
	@Test
	public void scansCountTowardsTheRatingPrompt() throws Exception
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		MeltaRa scanner = launchScanner(standalone()).get();
		// The default of -5 tells a stored 0 apart from a missing value.
		assertEquals(0, preferences.getInt("scan_count", -5));
		scan(scanner, BarcodeFormat.QR_CODE, "tel:1");
		nextStarted(scanner);
		assertEquals(1, preferences.getInt("scan_count", -5));
	}
	
	@Test
	public void locationIsPromptedOnceAndSentWithRequests() throws Exception
	{
		LocationManager locations = (LocationManager)app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Each launch is taken through to destroy so the next one starts fresh; with both
		// providers off, only the first launch shows the location prompt.
		launchScanner(standalone()).pause().stop().destroy();
		String prompt = "Please activate your location settings to improve search results and view local prices.";
		assertNotNull(dialogWithMessage(prompt));
		org.robolectric.shadows.ShadowDialog.reset();
		launchScanner(standalone()).pause().stop().destroy();
		assertNull("prompted only once", dialogWithMessage(prompt));
		
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<MeltaRa> controller = launchScanner(standalone());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.5);
		fix.setLongitude(2.25);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		// A fresh fix is sent as `latitude` 48.5 and `longitude` 2.25 with no `locCache`
		// parameter.
		Map<String, String> request = scan(controller.get(), BarcodeFormat.QR_CODE, "tel:2");
		assertEquals("48.5", request.get("latitude"));
		assertEquals("2.25", request.get("longitude"));
		assertNull(request.get("locCache"));
		controller.pause().stop().destroy();
		
		// without a fresh fix the stored coordinates are sent, marked as cached
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		MeltaRa scanner = launchScanner(standalone()).get();
		request = scan(scanner, BarcodeFormat.QR_CODE, "tel:3");
		assertEquals("48.5", request.get("latitude"));
		assertEquals("true", request.get("locCache"));
		nextStarted(scanner);
		// a fix that arrives afterwards is sent as live
		fix.setLatitude(40.75);
		shadowOf(locations).simulateLocation(fix);
		request = scan(scanner, BarcodeFormat.QR_CODE, "tel:4");
		assertEquals("40.75", request.get("latitude"));
		assertNull(request.get("locCache"));
	}
	
	@Test
	public void bannerAdIsShownRefreshedEveryTwentySecondsAndHiddenAfterAFailure() throws Exception
	{
		MeltaRa scanner = launchScanner(standalone()).get();
		MMAdView ad = (MMAdView)((android.view.ViewGroup)field(field(scanner, "mainView"), "adHolder")).getChildAt(0);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// The manager's own listener is kept and wrapped, so counting ads leaves its handling of
		// each returned ad in place.
		BasicMMAdListener manager = (BasicMMAdListener)field((SLAdManager)field(scanner, "mAdManager"), "mAdListener");
		final int[] served = new int[1];
		ad.setListener(new BasicMMAdListener() {
			@Override
			public void MMAdReturned(MMAdView view)
			{
				served[0]++;
				manager.MMAdReturned(view);
			}
		});
		// With the 20 s refresh, nothing arrives at 19 s, the first ad arrives at 20 s and the
		// second at 40 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertEquals(0, served[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, served[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(2, served[0]);
		
		// After a failure the view is hidden and 40 more seconds bring no further ads.
		manager.MMAdFailed(ad);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals("no more ads after a failure", 2, served[0]);
	}
	
	@Test
	public void analyticsRecordTheStandaloneScannerAndStayOffInSdkModes() throws Exception
	{
		launchScanner(standalone());
		java.util.List<String> recorded = new java.util.ArrayList<>();
		// The analytics calls are checked through what they log under the `SLFlurryManager` tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SLFlurryManager"))
			recorded.add(item.msg);
		assertTrue(recorded.toString(), recorded.contains("session start: MeltaRa"));
		assertTrue(recorded.toString(), recorded.contains("page view: scanner"));
		assertTrue(recorded.toString(), recorded.contains("event: ad_loaded_in_scanner"));
		
		ShadowLog.clear();
		launchScanner(new Intent(Intent.ACTION_VIEW, Uri.parse("meltara://x/scan")));
		launchScanner(standalone());
		// After the log is cleared, neither the callable launch nor a following standalone launch
		// writes anything under that tag.
		assertTrue(ShadowLog.getLogsForTag("SLFlurryManager").isEmpty());
	}
}
