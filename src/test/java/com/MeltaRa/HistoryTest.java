/*
 * Robolectric tests of the History screen, driven as a user would drive it. The helpers chain
 * together: `scanned` runs codes through a standalone scanner, and `openHistory` clicks its
 * title-bar button and builds History from the intent that click started. `rows`, `row` and
 * `confirm` then read and act on that screen. Each test checks the server's most recent request to
 * see which `source` or `action` a step sent. The tests cover resolving and deleting rows, the
 * cached list when offline, scans kept as pending, the callable history link, database open and
 * close ordering, and sharing.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.MeltaRa.lists.CustomListItem;
import com.MeltaRa.lists.ListDBManager;
import com.google.zxing.BarcodeFormat;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HistoryTest extends AppTestBase
{
	/** Scans each value with a standalone scanner and returns it, its actions run. */
	private MeltaRa scanned(String... values) throws Exception
	{
		MeltaRa scanner = launchScanner(standalone()).get();
		for (String value : values)
		{
			scan(scanner, BarcodeFormat.QR_CODE, value);
			// Taking the intent each scan's action started clears it, so the next `nextStarted`
			// call on this scanner sees only what comes after.
			nextStarted(scanner);
		}
		return scanner;
	}
	
	/** Opens History from the scanner's title bar as the user does. */
	private History openHistory(MeltaRa scanner) throws Exception
	{
		// Going through the button, not building History directly, means the test uses the intent
		// the scanner really sends, with its extras such as `hist_update`.
		scanner.findViewById(TitleBarView.ID_HISTORY_BUTTON).performClick();
		Intent intent = nextStarted(scanner);
		assertEquals(History.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(History.class, intent).setup().get();
	}
	
	private static int rows(History history)
	{
		// Idling the main looper first lets posted work, such as loading the adapter, finish
		// before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		return history.getListView().getAdapter().getCount();
	}
	
	private static CustomListItem row(History history, int position)
	{
		// The list is laid out first so it has child views; without layout `getChildAt` has
		// nothing to return.
		return (CustomListItem)laidOut(history.getListView()).getChildAt(position);
	}
	
	private static void confirm()
	{
		// The positive button's click may post more work, so the looper is idled before the caller
		// checks the result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void historyListsTheServerRecordsResolvesAnItemAndDeletes() throws Exception
	{
		// The newest scan is listed first, so row 0 is the web address and position 1 is the
		// `tel:` code scanned before it.
		History history = openHistory(scanned("tel:5550001", "http://example.com/a"));
		assertEquals(2, rows(history));
		assertEquals("http://example.com/a", row(history, 0).getTitleText());
		
		shadowOf(history.getListView()).performItemClick(1);
		assertEquals("tel:5550001", nextStarted(history).getDataString());
		// Resolving again from a row tags the request with `source=history`.
		assertEquals("history", server.requests().get(server.requests().size() - 1).get("source"));
		
		final CustomListItem first = row(history, 0);
		// `onContextItemSelected` takes the row from the item's menu info, so the anonymous item
		// supplies the info a long press on row 0 would give.
		history.onContextItemSelected(new RoboMenuItem(R.id.delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return new AdapterView.AdapterContextMenuInfo(first, 0, 0);
			}
		});
		assertEquals("http://example.com/a", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		// The row count is polled, because the row goes away only after the delete request has
		// completed.
		waitFor("the deleted item to go", () -> rows(history) == 1);
		assertEquals("deletehistory", server.requests().get(server.requests().size() - 1).get("action"));
		
		history.onOptionsItemSelected(new RoboMenuItem(R.id.delete_all));
		confirm();
		waitFor("the list to empty", () -> rows(history) == 0);
		assertEquals("deletehistoryall", server.requests().get(server.requests().size() - 1).get("action"));
		assertEquals(View.VISIBLE, history.findViewById(android.R.id.empty).getVisibility());
	}
	
	@Test
	public void unreachableHistoryShowsTheCachedList() throws Exception
	{
		MeltaRa scanner = scanned("tel:5550002");
		// The first, online opening fills the cache that the second, offline opening falls back
		// to.
		openHistory(scanner);
		goOffline();
		History cached = openHistory(scanner);
		assertEquals("false", cached.getIntent().getStringExtra("hist_update"));
		assertEquals(1, rows(cached));
		assertEquals("History could not be updated; showing the cached history.", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void offlineScanIsKeptAsPendingAndResolvesFromHistory() throws Exception
	{
		MeltaRa scanner = launchScanner(standalone()).get();
		goOffline();
		showCode(scanner, BarcodeFormat.QR_CODE, "tel:5550100");
		waitFor("the no connection dialog", () -> dialogTitled("No connection") != null);
		assertEquals("No network connection. Your scan is saved in History and can be resolved from there later.",
				shadowOf(dialogTitled("No connection")).getMessage().toString());
		Cursor pending = MeltaRa.DBManager.getAllRecordsSortByType();
		assertTrue(pending.moveToFirst());
		// A scan made offline is stored with record type 2 and keeps a ready resolver URL. That
		// URL carries `source=pending` and the barcode URL-encoded, so `tel:5550100` becomes
		// `tel%3A5550100`.
		assertEquals(2, pending.getInt(pending.getColumnIndex("record_type")));
		assertTrue(pending.getString(pending.getColumnIndex("resolver_url")).contains("&source=pending&barcode=tel%3A5550100"));
		pending.close();
		
		History history = openHistory(scanner);
		assertEquals("tel:5550100", row(history, 0).getTitleText());
		// The connection comes back before the click, so resolving the pending row succeeds and is
		// sent with `source=pending`.
		goOnline();
		shadowOf(history.getListView()).performItemClick(0);
		assertEquals("tel:5550100", nextStarted(history).getDataString());
		assertEquals("pending", server.requests().get(server.requests().size() - 1).get("source"));
	}
	
	@Test
	public void callableHistoryOpensHistoryAndFinishes() throws Exception
	{
		Intent callable = new Intent(Intent.ACTION_VIEW, Uri.parse("meltara://x/history"));
		MeltaRa sdk = Robolectric.buildActivity(MeltaRa.class, callable).setup().get();
		Intent history = nextStarted(sdk);
		assertEquals(History.class.getName(), history.getComponent().getClassName());
		assertEquals("true", history.getStringExtra("hist_update"));
		assertTrue(sdk.isFinishing());
		
		// a key pressed while the request is under way leaves the standby view: there is no camera
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0))
		{
			// The socket accepts no connections, so a request sent through this proxy port never
			// gets an answer and the scanner stays waiting.
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			MeltaRa waiting = Robolectric.buildActivity(MeltaRa.class, callable).setup().get();
			waiting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(View.VISIBLE, ((View)field(field(waiting, "mainView"), "standbyFrame")).getVisibility());
		}
		
		goOffline();
		MeltaRa failed = Robolectric.buildActivity(MeltaRa.class, callable).setup().get();
		// When the request fails, the scanner finishes with `RESULT_CANCELED` and starts no
		// History.
		waitFor("the scanner to give up", failed::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
		assertNull(shadowOf(failed).getNextStartedActivity());
	}
	
	@Test
	public void historyDatabaseClosesRightAfterOpeningAndCountsOnlyWhenOpen() throws Exception
	{
		ListDBManager db = null;
		// Twenty rounds repeat a close that races an open still in progress; every round must end
		// with the close thread stopped and no count returned while closed.
		for (int i = 0; i < 20; i++)
		{
			db = new ListDBManager(app);
			db.open(ListDBManager.SCAN_HISTORY_TABLE);
			db.close();	// mostly before the open has started to run
			// The close work runs on its own thread, read here by reflection; the join is limited
			// to 5 s so a hang fails the test instead of blocking it.
			Thread closing = (Thread)field(db, "mDBCloseThread");
			closing.join(5000);
			assertFalse("open and close wait for each other", closing.isAlive());
			assertEquals("closed", 0, db.getTypeRecordCount(ListDBManager.TYPE_PENDING));
		}
		db.open(ListDBManager.SCAN_HISTORY_TABLE);
		// One pending record is written, the database is fully closed and then reopened. The count
		// of 1 shows that the record persists and that counting works once the database is open.
		db.insertPendingScanRecord("5550200", "http://resolver.example/?barcode=5550200");
		db.close();
		((Thread)field(db, "mDBCloseThread")).join();
		db.open(ListDBManager.SCAN_HISTORY_TABLE);
		assertEquals("counted once open", 1, db.getTypeRecordCount(ListDBManager.TYPE_PENDING));
	}
	
	@Test
	public void shareOffersEmailAndPostsTheProfileOncePerService() throws Exception
	{
		History history = openHistory(scanned("http://example.com/shared"));
		// Child 2 of a history row is its share control.
		row(history, 0).getChildAt(2).performClick();
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share", shadowOf(share).getTitle().toString());
		
		shadowOf(share).clickOnItem(0);
		Intent chooser = shadowOf(history).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The email text is "Scanned with MeltaRa: " plus the title, a newline, and the URL; here
		// the title and the URL are the same.
		assertEquals("Scanned with MeltaRa: http://example.com/shared\nhttp://example.com/shared", email.getStringExtra(Intent.EXTRA_TEXT));
		
		// one share at a time, as the dialog allows; each service twice
		for (String service : new String[] { "Fb", "Tw" })
			for (int i = 0; i < 2; i++)
			{
				shadowOf(share).clickOnItem(service.equals("Fb") ? 1 : 2);
				// Items 1 and 2 share to the two services; each share stores "true" under the
				// service's `FbProfile` or `TwProfile` preference.
				waitFor("the profile to be stored", () -> "true".equals(PreferenceManager.getDefaultSharedPreferences(app).getString(service + "Profile", "")));
				// The short sleep and idle let the share's background work post its result before
				// the next click.
				Thread.sleep(200);
				shadowOf(Looper.getMainLooper()).idle();
			}
		int facebook = 0, twitter = 0;
		for (Map<String, String> request : server.requests())
			if ("userprofile".equals(request.get("action")))
			{
				assertEquals("local", request.get("account"));
				facebook += "facebook".equals(request.get("service")) ? 1 : 0;
				twitter += "twitter".equals(request.get("service")) ? 1 : 0;
			}
		// Each service was shared twice, yet only one `userprofile` request was sent per service,
		// both for the `local` account.
		assertEquals(1, facebook);
		assertEquals(1, twitter);
	}
}
