/*
 * Shows a menu of actions loaded from an app-private file as a list, and runs the chosen action
 * when a row is tapped. onCreate reads the file named by the MENUCODE_EXTRA_FILE extra, parses it
 * through ActionManager into mActionMenu, and the inner adapter reads its rows straight from that
 * field.
 */
package com.MeltaRa;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.MeltaRa.actions.ActionData;
import com.MeltaRa.actions.ActionManager;
import com.MeltaRa.actions.ActionMenu;
import com.MeltaRa.lists.CustomListActivityBase;
import com.MeltaRa.lists.CustomListAdapter;
import com.MeltaRa.lists.CustomListItem;

import java.io.InputStream;

public class AdvancedMenu extends CustomListActivityBase
{
	/* A key to pass as a parameter. It points to a filename */
	public static final String MENUCODE_EXTRA_FILE = "menucode_file";
	
	/**
	 * Stays null if the file could not be opened or parsed; the adapter then reports zero rows and
	 * the title is left unchanged.
	 */
	private ActionMenu	mActionMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
			
		super.onCreate(savedInstanceState);
		
		String file = getIntent().getExtras().getString(MENUCODE_EXTRA_FILE);
	
		try (InputStream is = getBaseContext().openFileInput(file))
		{
			// The parsed data is cast to ActionMenu, so a file holding another action type throws
			// ClassCastException here, which the catch below absorbs.
			mActionMenu = (ActionMenu) ActionManager.getInstance().getActionData(is).getActionData();
		}
		catch (Exception e)
		{
			
		}
		
		
		MenuAdapter ca = new MenuAdapter(this);
		this.setListAdapter( ca );
		if (mActionMenu != null)
			this.setTitle( mActionMenu.getTitle() );	
	}




	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		// List positions map one-to-one onto the menu's action indices, since getCount returns
		// getActionSize.
		executeAction( mActionMenu.getActionAt(position));
	}

	
	private class MenuAdapter extends CustomListAdapter
	{

		public MenuAdapter(Context context)
		{
			super(context);
		}

		@Override
		public int getCount()
		{
			return (mActionMenu != null ? mActionMenu.getActionSize() : 0);
		}

		@Override
		public void setListViewItem(int index, CustomListItem listItem)
		{
			if (mActionMenu != null)
			{
				ActionData aData = mActionMenu.getActionAt(index);
				
				listItem.setIconResource( ActionManager.getCodeIcon( aData.getActionType() ) );
				listItem.setTitleText( aData.getActionTitle() );
			}
			
			listItem.setInfoText(null);
			listItem.setShareBtnEnabled(false);
		}
	}
	

}
