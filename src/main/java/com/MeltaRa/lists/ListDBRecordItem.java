/*
 * Holds one row of the scan table, as filled by ListDBManager.getCursorRecord. The values -1 and
 * empty strings mark fields that were not set; the static delete-all link is shared by every item.
 */
package com.MeltaRa.lists;

public class ListDBRecordItem 
{
	public long id;
	public int recordType;
	public String title;
	public String icon_resid;
	public long scan_time;
	public String resolver_url;
	public String share_text;
	public String share_linkurl;
	public String share_imageurl;
	
	public  String delete_url;
	public static String DELETE_ALL_HISTORY_LINK = ""; 
	
	public ListDBRecordItem()
	{
		id = -1;
		recordType = -1;
		title = "";
		icon_resid = "";
		scan_time = -1;
		resolver_url = "";
		share_text="";
		share_linkurl = "";
		share_imageurl="";
		
		delete_url="";
		
	}
	/**
	 * True when any one of the three share fields is non-empty.
	 */
	public boolean isShareAble()
	{
		return (share_text.length()>0 || share_imageurl.length()>0 || share_linkurl.length()>0);
	}
}
