/*
 * Recycles rows: getView reuses convertView when it is already a CustomListItem, otherwise builds
 * a new one, then lets the subclass fill it for that position.
 */
package com.MeltaRa.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter whose rows are CustomListItems; subclasses give the count and fill each row.
 */
public abstract class CustomListAdapter extends BaseAdapter
{
	private Context mContext;
	
	public CustomListAdapter(Context context)
	{
		mContext = context;
	}
	
	public abstract void setListViewItem(int index, CustomListItem listItem);
	
	public Object getItem(int position)
	{
		// Items are just their positions, so getItem(3) is Integer 3 and getItemId(3) is 3.
		return Integer.valueOf(position);
	}
	
	public long getItemId(int position)
	{
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CustomListItem listItem = (convertView instanceof CustomListItem) ? (CustomListItem) convertView : new CustomListItem(mContext);
		setListViewItem(position, listItem);
		return listItem;
	}
}
