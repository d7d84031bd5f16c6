/*
 * Builds an AlertDialog listing three share targets, each row a text label with an icon, and
 * routes a tap to ShareManager. The constructor fills a single adapter once; createCustomShareMenu
 * wraps that adapter in a dialog whose click listener looks up the row's item and dispatches on
 * its id. The data to share is held in mSharedata, set by setShareData, and passed as is to every
 * share call.
 */
package com.MeltaRa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.sharing.ShareData;
import com.MeltaRa.sharing.ShareManager;

import java.util.ArrayList;

public class CustomContextMenu
{
	protected class CustomContextMenuItem
	{		
		public final String			text;
		public final Drawable 	image;
		public final int			id;
		
		
		public CustomContextMenuItem (String txt, Drawable img, int menuid) 
		{
			text = txt;
			image = img;
			id = menuid;
		}
	
	}
	
	/**
	 * Holds the rows in insertion order, so dialog positions 0, 1 and 2 are the
	 * CONSTEXT_MENU_SHARE_EMAIL, _FB and _TW items in the order initCustomCtxtMenu adds them.
	 */
	protected class CustomConextAdapter extends BaseAdapter
	{
		private Context ctx = null;
		private ArrayList<CustomContextMenuItem> mItems =
			new ArrayList<CustomContextMenuItem>();
			
		public CustomConextAdapter(Context context)
		{
			ctx = context;
		}
			
			
		public void addItem(CustomContextMenuItem menuItem)
		{
			mItems.add( menuItem );
		}
			
			
		public int getCount()
		{
			return (mItems.size());
		}
			
		public Object getItem(int position)
		{
			return (mItems.get(position) );
		}
			
		public long getItemId(int position)
		{
			CustomContextMenuItem item = (CustomContextMenuItem)getItem( position );
			// Returns the menu id (200 to 202) rather than the position.
			return (item.id);
		}
			
		public View getView(int position, View convertView, ViewGroup parent)
		{
			CustomContextMenuItem item = (CustomContextMenuItem)getItem( position );
			// Only TextViews are ever created here, so casting a recycled view below holds.
			if ( null == convertView )
			{
				TextView temp = new TextView( ctx );
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
				 );
				temp.setLayoutParams(param);
				temp.setPadding(10, 5, 10, 5);
					
				convertView = temp;
			}
				
			TextView textView = (TextView)convertView;
			textView.setTag( item );
				
			textView.setText(item.text);
			textView.setTextColor(Color.BLACK);
			textView.setTextSize( 22.0f );
			textView.setCompoundDrawablePadding(10);
			textView.setCompoundDrawablesWithIntrinsicBounds(
				item.image,null,null,null);
				
			return convertView;
		}
	}
	
	public final static int CONSTEXT_MENU_SHARE_FB = 200;
	public final static int CONSTEXT_MENU_SHARE_TW = 201;
	public final static int CONSTEXT_MENU_SHARE_EMAIL = 202;

	
	private Activity		mParentActivity;
	private CustomConextAdapter	mMenuAdapter;
	/**
	 * Not set by the constructor: if setShareData was never called, each share call receives null.
	 */
	private ShareData mSharedata;
	public void setShareData(ShareData sd)
	{
		mSharedata = sd; 
	}

	public CustomContextMenu(Activity parent)
	{
		mParentActivity = parent; 
		mMenuAdapter = new CustomConextAdapter(mParentActivity);
		// Runs once per instance, so every dialog from createCustomShareMenu reuses the same three
		// rows.
		initCustomCtxtMenu(mParentActivity);			
	}



	/**
	 * Each id maps to its ShareManager service. An unknown id does nothing.
	 */
	private void onCustomCtxMenuClick(int id)
	{

		switch (id)
		{
			case CONSTEXT_MENU_SHARE_EMAIL:
				ShareManager.getInstance().share(ShareManager.SHARE_VIA_EMAIL, mSharedata, mParentActivity);
				break;
				
			case CONSTEXT_MENU_SHARE_FB:
	
				// Any exception from this share is caught and dropped, so the dialog click still
				// returns normally; the other two cases have no such guard.
				try
				{
					ShareManager.getInstance().share(ShareManager.SHARE_VIA_FACEBOOK, mSharedata, mParentActivity);
				}
				catch (Exception e)
				{
				}
				
				break;
				
			case CONSTEXT_MENU_SHARE_TW:
				ShareManager.getInstance().share(ShareManager.SHARE_VIA_TWITTER, mSharedata, mParentActivity);
				break;
		}
	}
	
	public Dialog createCustomShareMenu()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
		builder.setTitle(LanguageManager.getExistingInstance().getString(R.string.txt_share_menu_title, LanguageManager.DEFAULT_SHARE_MENU_TITLE));
		
		builder.setAdapter( mMenuAdapter,
						   new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				// The listener's item argument is the row position, which is mapped back to the
				// stored item to get its menu id.
				CustomContextMenuItem citem = (CustomContextMenuItem)mMenuAdapter.getItem( item );
				onCustomCtxMenuClick(citem.id);
			}
		}
		 );
		
		builder.setInverseBackgroundForced(true);
		// A new dialog is built on each call, while the adapter and its items are shared among
		// them.
		AlertDialog dialog = builder.create();
		
		return dialog;
	
	}


	private void addItem(String txt, Drawable img, int actionid)
	{
		mMenuAdapter.addItem(
			new CustomContextMenuItem(txt, img, actionid )
		 );
	}

		
	/**
	 * The order of these calls fixes the order of the rows in the dialog.
	 */
	private void initCustomCtxtMenu(Context ctx)
	{
		addItem(LanguageManager.getExistingInstance().getString(R.string.text_contact_email, LanguageManager.DEFAULT_SHARE_MENU_EMAIL),
			ctx.getResources().getDrawable(R.drawable.share_email ),	
			CONSTEXT_MENU_SHARE_EMAIL
		);

		addItem(LanguageManager.getExistingInstance().getString(R.string.cmd_share_menu_fb, LanguageManager.DEFAULT_SHARE_MENU_FACEBOOK),
			ctx.getResources().getDrawable(R.drawable.share_fb ),	
			CONSTEXT_MENU_SHARE_FB
		);
		
		addItem(LanguageManager.getExistingInstance().getString(R.string.cmd_share_menu_twitter, LanguageManager.DEFAULT_SHARE_MENU_TWITTER),
			ctx.getResources().getDrawable(R.drawable.share_tw ),	
			CONSTEXT_MENU_SHARE_TW
		);
	}



}
