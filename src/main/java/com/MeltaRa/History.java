/*
 * Connects a history list to ListDBAdapter, which owns the rows and every data operation; the
 * activity only routes taps, menus and share clicks to it. The scan-history table is opened on the
 * shared MeltaRa.DBManager before the adapter is built over it. The adapter and the optional ad
 * manager are paused and resumed with the activity, and each resume also gives the adapter a
 * chance to refresh the list.
 */
package com.MeltaRa;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.MeltaRa.ads.SLAdManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.lists.CustomListActivityBase;
import com.MeltaRa.lists.CustomListItem;
import com.MeltaRa.lists.ListDBAdapter;
import com.MeltaRa.lists.ListDBManager;
import com.MeltaRa.sharing.ShareButton;
import com.MeltaRa.sharing.ShareManager;

/**
 * Scan history from the scanner's database: a tap resolves the item again and runs its action,
 * the context menu deletes one item, the option menu deletes all, and a row's share button opens
 * the share dialog. Extra "hist_update" "false" means the list could not be refreshed from the
 * server, which the adapter tells the user.
 */
public class History extends CustomListActivityBase implements ShareButton.ShareButtonListener
{
	private ListDBAdapter mAdapter;
	private CustomContextMenu mShareMenu;
	private SLAdManager mAdManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		
		String title = LanguageManager.getInstance(this).getString(R.string.title_history, "History");
		setTitle(title);
		((TextView)findViewById(R.id.historyTitle)).setText(title);
		
		MeltaRa.DBManager.open(ListDBManager.SCAN_HISTORY_TABLE);
		// The flag is true only for the exact string "false"; a missing extra gives null and so
		// false.
		mAdapter = new ListDBAdapter(this, MeltaRa.DBManager, "false".equals(getIntent().getStringExtra("hist_update")), this);
		setListAdapter(mAdapter);
		// Without this registration a long press on a row would never reach onCreateContextMenu.
		registerForContextMenu(getListView());
		mShareMenu = new CustomContextMenu(this);
		
		// Each later use of mAdManager, in every lifecycle method, checks it for null first.
		mAdManager = SLAdManager.newInstance(this, true);
		if (mAdManager != null)
			mAdManager.addAdView2Holder((ViewGroup)findViewById(R.id.history_adViewLayout));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		SLFlurryManager.getInstance(this).logPageView("history");
		mAdapter.resume();
		// Runs after mAdapter.resume(), the reverse of onPause, where the adapter is paused before
		// super.
		mAdapter.refreshHistoryListIfNeeded();
		if (mAdManager != null)
			mAdManager.resume();
	}
	
	@Override
	protected void onPause()
	{
		mAdapter.pause();
		if (mAdManager != null)
			mAdManager.pause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		if (mAdManager != null)
			mAdManager.finish();
		ShareManager.getInstance().release();
		super.onDestroy();
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		// Every row view is a CustomListItem, because CustomListAdapter builds each row as one, so
		// this cast holds; position and id are not used.
		mAdapter.onItemClick((CustomListItem)view);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		getMenuInflater().inflate(R.menu.hist_ctxmenu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() != R.id.delete)
			return super.onContextItemSelected(item);
		// targetView is the long-pressed row, a CustomListItem for the same reason as in
		// onListItemClick.
		mAdapter.onDeleteItem((CustomListItem)((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).targetView);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.hist_optionmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != R.id.delete_all)
			return super.onOptionsItemSelected(item);
		// Removes every history item at once; no confirmation is asked here.
		mAdapter.deleteAll();
		return true;
	}
	
	public void onShareButtonClick(ShareButton btn)
	{
		// Each button carries its own ShareData, which the menu is given before being built and
		// shown, so one CustomContextMenu serves all rows.
		mShareMenu.setShareData(btn.getShareData());
		mShareMenu.createCustomShareMenu().show();
	}
}
