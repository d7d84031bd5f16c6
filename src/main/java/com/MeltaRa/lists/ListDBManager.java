/*
 * Keeps scan records in a SQLite table, opening and closing the database on background threads so
 * callers never block on open. open starts a thread that first waits for any earlier close thread,
 * then opens the database and makes sure the chosen table exists. Every read and write method
 * first joins that open thread through waitDBopen, and does nothing, or returns false, 0 or null,
 * when the database did not open. Pending scans are added with one row per barcode; history rows
 * are replaced in bulk from an XML stream, which also stores a delete-all link in shared
 * preferences and in a static field of ListDBRecordItem.
 */
package com.MeltaRa.lists;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.MeltaRa.actions.XMLHelper;
import com.MeltaRa.coresdk.SDKManager;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListDBManager 
{
	private static final String DATABASE_NAME = "MeltaRa_scan_db";
	public static final String SCAN_HISTORY_TABLE = "scan_history_db";
	public static final String TEST_TABLE = "test1_db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Number of columns createTable defines; getCursorRecord rejects any cursor whose column count
	 * differs, so projection queries cannot be mapped.
	 */
	private static final int COLUMN_COUNT = 10;
	private static final String KEY_ID = "_id";
	private static final String KEY_RECORD_TYPE = "record_type";
	private static final String KEY_TITLE = "line1_text";
	private static final String KEY_ICON_RESID = "img_res_id";
	private static final String KEY_SCANTIME = "scan_time";
	private static final String KEY_RESOLVER_URL = "resolver_url";
	private static final String KEY_SHARE_TEXT = "share_text";
	private static final String KEY_SHARE_LINKURL = "share_linkurl";
	private static final String KEY_SHARE_IMAGEURL = "share_imgurl";
	private static final String KEY_DELETE_URL = "deletehistory_linkurl";
	/**
	 * Record type codes: the int forms go into where clauses, and the string forms go into
	 * ContentValues for inserts.
	 */
	public static final int TYPE_HISTORY = 1;
	private static final String TYPE_HISTORY_STRING = "1";
	public static final int TYPE_PENDING = 2;
	private static final String TYPE_PENDING_STRING = "2";
	
	
	private static final String ANCHOR_PROPERTY = "property";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_TARGET = "target";
	private static final String ATTR_TEXT_LINE2 = "line2_text";
	private static final String ANCHOR_HISOTRY = "history";
	private static final String ANCHOR_HISTORY_ITEM = "historyitem";
	private static final String ANCHOR_DELETE_HIST_ALL = "deletehistoryall";
	private static final String PREFERENCE_DELETE_ALL_HISTORY_LINK = "delete_all_history_link";

	private ContextWrapper mContext;
	/**
	 * Volatile because the open and close threads write these fields while caller threads read
	 * them.
	 */
	private volatile SQLiteDatabase mDb;
	private volatile DatabaseHelper mDbHelper;
	private volatile boolean mDBisopen;
	private SLDateFormat mDateFormatter;
	private SharedPreferences mPreferences;
	/**
	 * Table used by every query; open sets it before its thread starts, and setCurrentTable sets
	 * it again once the table is known to exist.
	 */
	private String mCurrentTable;
	
	/**
	 * Null once waitDBopen has joined it; open starts a new thread only when none is still
	 * running.
	 */
	Thread mDBOpenThread;
	Thread mDBCloseThread;
	
	public ListDBManager(ContextWrapper context)
	{
		mContext = context;
		mDBisopen = false;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Restores the link last saved by updateHistoryRecords, or an empty string if none was
		// ever saved.
		ListDBRecordItem.DELETE_ALL_HISTORY_LINK = mPreferences.getString(PREFERENCE_DELETE_ALL_HISTORY_LINK, "");
		mDateFormatter = new SLDateFormat();
	}
	
	 /**
	  * Returns at once and opens on a new thread; the call is ignored while the database is open
	  * or an earlier open thread is still running.
	  */
	 public void open(String tablename) 
	 {
		 if(null == tablename) throw new NullPointerException();
		 if(false == mDBisopen && (null == mDBOpenThread || mDBOpenThread.getState()==Thread.State.TERMINATED) )
		 {
			 mCurrentTable = tablename;
			 // only a close started before this open is waited for; a later one waits for this open
			 final Thread earlierClose = mDBCloseThread;
			 mDBOpenThread = new Thread(new Runnable(){

				@Override
				public void run() {
					// Joining first keeps that close from marking the database closed or closing
					// the helper after this thread has opened a new one.
					if(null != earlierClose)
					{
						try {
							earlierClose.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mDBCloseThread = null;
					}
					try
					{
						// A new helper is made on each open; if getWritableDatabase throws
						// SQLiteException, mDBisopen stays false and every later call becomes a
						// no-op.
						mDbHelper = new DatabaseHelper(mContext);  
						mDb = mDbHelper.getWritableDatabase(); 
						mDBisopen = true;
						// Runs after mDBisopen is set, because setCurrentTable skips its table
						// check while the flag is false.
						setCurrentTable(mCurrentTable);
					}catch(SQLiteException e)
					{
						mDBisopen = false;
					}
				}
			 });
			 mDBOpenThread.start();
		 }
	}
	 
	/**
	 * Blocks until any pending open finishes, then clears the field so later calls return at once;
	 * an interrupt is treated as a failed open.
	 */
	private void waitDBopen()
	{
		if(null != mDBOpenThread)
		{
			try {
				mDBOpenThread.join();
			} catch (InterruptedException e) {
				mDBisopen = false;
			}
			mDBOpenThread = null;
		}
	}
	 
	/**
	 * Probes for the table with a query that is closed at once; any exception is taken to mean the
	 * table is missing, and it is created. While closed, neither the table nor the name changes.
	 */
	public void setCurrentTable(String tablename) 
	 {
		 if(mDBisopen)
		 {			 
			 try
			 {
				 mDb.query(tablename, null, null, null, null, null, KEY_SCANTIME+" DESC").close();
			 }
			 catch(Exception e)
			 {
				 createTable(tablename);
			 }
			 mCurrentTable = tablename;
		 }
	 }
	 
	 /**
	  * DatabaseHelper.onCreate is empty, so tables exist only through this method; scan_time holds
	  * epoch milliseconds.
	  */
	 private void createTable(String tablename)
	 {
		 if(mDBisopen)
		 {
			 String database_create =
		        	"CREATE TABLE " + tablename+ " (" +
		            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
		        	KEY_RECORD_TYPE + " INTEGER," +
		            KEY_TITLE + " TEXT," +
		        	KEY_ICON_RESID + " TEXT," +
		            KEY_SCANTIME + " INTEGER," +
		        	KEY_RESOLVER_URL + " TEXT," +
		            KEY_SHARE_TEXT + " TEXT," +
		        	KEY_SHARE_LINKURL + " TEXT," +
			        KEY_SHARE_IMAGEURL + " TEXT," +
		        	KEY_DELETE_URL + " TEXT" +
		        	");";
			 mDb.execSQL(database_create);
		 }
	 }
	 
	 /**
	  * Asynchronous; a close requested while a close thread is still running is ignored.
	  */
	 public void close()
	 {
		if(null == mDBCloseThread || mDBCloseThread.getState()==Thread.State.TERMINATED  )
		{
		     mDBCloseThread = new Thread(new Runnable(){

				@Override
				public void run() {
					// Waits for a pending open so the helper being closed is the one that open
					// created.
					waitDBopen();
					mDBisopen = false;
					mDbHelper.close();                
				}
		   	 });
		     mDBCloseThread.start();
		}
	}
	 
	 public boolean isOpen() 
	 {
		waitDBopen();
		return mDBisopen; 
	 }
	 
	 /**
	  * A second scan of the same barcode only refreshes the time of its existing pending row,
	  * moving it to the top of newest-first lists, instead of adding another row.
	  */
	 public void insertPendingScanRecord(final String barcode, final String barcodeURL)
	 {
		 waitDBopen();
		 if(mDBisopen)
		 {
			 	Cursor cursorOfPendingRecord = mDb.query(mCurrentTable, new String[] {KEY_ID},
		        		KEY_TITLE+"=? AND "+KEY_RECORD_TYPE+"="+TYPE_PENDING, new String[] {barcode}, null, null, KEY_SCANTIME+" DESC");

			 	if (cursorOfPendingRecord.moveToFirst()) 
		        {
		        	long id = cursorOfPendingRecord.getLong(cursorOfPendingRecord.getColumnIndex(KEY_ID));
		        	// Its waitDBopen returns at once, since the open thread was already joined and
		        	// cleared above.
		        	updateRecordTime(id);
		        }
		        else 
		        {
			        ContentValues initialValues = new ContentValues();
			        
			        initialValues.put(KEY_TITLE, barcode);
			        initialValues.put(KEY_RECORD_TYPE, TYPE_PENDING_STRING);
			        initialValues.put(KEY_ICON_RESID, "icon_pending");
			        initialValues.put(KEY_RESOLVER_URL, barcodeURL);
			        initialValues.put(KEY_SHARE_TEXT, "");
			        initialValues.put(KEY_SHARE_LINKURL, "");
			        initialValues.put(KEY_SHARE_IMAGEURL, "");
			        initialValues.put(KEY_DELETE_URL, "");
			        
			        // Stored as a decimal string; the INTEGER column affinity keeps it as a
			        // number, so DESC ordering is numeric.
			        initialValues.put(KEY_SCANTIME, Long.toString(System.currentTimeMillis()));
			        mDb.insert(mCurrentTable, null, initialValues);
		        }
			 	
			 	cursorOfPendingRecord.close();
		 }
	 }
	 
	 /**
	  * True only when the database is open and at least one row was removed.
	  */
	 public boolean deleteRecord(long rowId) 
	 {
		 waitDBopen();
		 return (mDBisopen && (mDb.delete(mCurrentTable, KEY_ID + "=" + rowId, null) > 0));
	 }
	
	/**
	 * For example, TYPE_HISTORY removes every row whose record_type is 1, leaving pending rows.
	 */
	public boolean deleteTypeRecords(int rectype) 
	{
		waitDBopen();
		return (mDBisopen && (mDb.delete(mCurrentTable, KEY_RECORD_TYPE + "=" + Integer.toString(rectype), null) > 0));
	}
	
	public boolean updateRecordTime(long rowId) 
	{
		waitDBopen();
		boolean ret = false;
		if(mDBisopen)
		{
			ContentValues args = new ContentValues();
			args.put(KEY_SCANTIME, Long.toString(System.currentTimeMillis()));
			
			ret = mDb.update(mCurrentTable, args, KEY_ID + "=" + rowId, null) > 0;
		}

		return ret;
	}

	/**
	 * Returns null when closed or when the query throws; the caller owns the returned cursor and
	 * must close it.
	 */
	public Cursor getAllRecordsSortByTime() 
	{
		waitDBopen();
		if(mDBisopen) 
		{
			try
			{
				return mDb.query(mCurrentTable, null, null, null, null, null, KEY_SCANTIME+" DESC");
			}catch (Exception e) {}
		}
		return null;
	}
	 
	 /**
	  * Pending rows (2) come before history rows (1), each group newest first.
	  */
	 public Cursor getAllRecordsSortByType() 
	 {
		 waitDBopen();
		 if(mDBisopen)
		 {
			 try
			 {
				 return mDb.query(mCurrentTable, null, null, null, null, null, KEY_RECORD_TYPE+" DESC, "+KEY_SCANTIME+" DESC");
			 }catch (Exception e) {}
		 }
		 return null;
	 }
	 
	 /**
	  * Drops and recreates the current table instead of deleting rows one by one.
	  */
	 public void eraseAllRecords()
	 {
		 waitDBopen();
		 if(mDBisopen)
		 {
	         mDb.execSQL("DROP TABLE IF EXISTS "+mCurrentTable);
	         createTable(mCurrentTable);
		 }
	 }
	 
	 /**
	  * Counts rows of one type; returns 0 while closed.
	  */
	 public int getTypeRecordCount(int rectype)
	 {
		 waitDBopen();
		 if(!mDBisopen)
			 return 0;
		 Cursor cursor = mDb.query(mCurrentTable, new String[]{KEY_ID},KEY_RECORD_TYPE+"="+Integer.toString(rectype), null, null, null, null );
		 int nRecord = cursor.getCount();
		 cursor.close();
		 return nRecord;
	 }
	 
	 /**
	  * Reads the cursor's current row by column name, so column order does not matter. Returns
	  * null if the column count is not 10, if any column name is unknown, or if a read throws.
	  */
	 public ListDBRecordItem getCursorRecord(Cursor cursor)
	 {
		 ListDBRecordItem recorditem = new ListDBRecordItem(); 
		 try
		 {
		 	 int columCount = cursor.getColumnCount();
		 	 if(columCount != COLUMN_COUNT)
		 	 {
		 		 recorditem =null;
		 	 }
		 	else
		 	{
		 		for(int i=0; i<columCount; i++)
			 	{
			 		String columnName = cursor.getColumnName(i);
			 		if(KEY_ID.equals(columnName))
			 		{
			 			recorditem.id = cursor.getLong(i); 
			 		}else if(KEY_RECORD_TYPE.equals(columnName))
			 		{
			 			recorditem.recordType = cursor.getInt(i); 
			 		}else if(KEY_ICON_RESID.equals(columnName))
			 		{
			 			recorditem.icon_resid = cursor.getString(i); 
			 		}else if(KEY_TITLE.equals(columnName))
			 		{
			 			recorditem.title = cursor.getString(i); 
			 		}else if(KEY_SCANTIME.equals(columnName))
			 		{
			 			recorditem.scan_time = cursor.getLong(i); 
			 		}else if(KEY_RESOLVER_URL.equals(columnName))
			 		{
			 			recorditem.resolver_url = cursor.getString(i);
			 		}else if(KEY_SHARE_TEXT.equals(columnName))
			 		{
			 			recorditem.share_text= cursor.getString(i);
			 		}else if(KEY_SHARE_LINKURL.equals(columnName))
			 		{
			 			recorditem.share_linkurl = cursor.getString(i);
			 		}
			 		else if(KEY_SHARE_IMAGEURL.equals(columnName))
			 		{
			 			recorditem.share_imageurl = cursor.getString(i);
			 		}
			 		else if(KEY_DELETE_URL.equals(columnName))
			 		{
			 			recorditem.delete_url = cursor.getString(i);
			 		}
			 		else
			 		{
			 			recorditem = null;
			 			break;
			 		}
			 	}
		 	}
		 }catch(Exception e){ recorditem = null; }
		return recorditem;
	 }
	 
	 /**
	  * Builds one history row from the property children of an item node, matched by their name
	  * attribute; unknown names are ignored, and columns with no property stay NULL.
	  */
	 private void insertHistoryRecordFormItemNode(Node node, int time_bias_mills)
	 {
		 if(mDBisopen)
		 {
			 ContentValues initialValues = new ContentValues();
			 NodeList nodes = node.getChildNodes(); 
			 for(int i=0; i<nodes.getLength(); i++)
			 {
				if(ANCHOR_PROPERTY.equals(nodes.item(i).getNodeName()) ) 
				{
					Node property_node = nodes.item(i);
					// A property without a name attribute throws here, which ends the whole update
					// in updateHistoryRecords' catch.
					String node_name = property_node.getAttributes().getNamedItem(ATTR_NAME).getNodeValue();
					String node_value = XMLHelper.getNodeValue(property_node);
					 if(KEY_ICON_RESID.equals(node_name))
					 {
						 initialValues.put(KEY_ICON_RESID, node_value);
					 }
					 else if(KEY_TITLE.equals(node_name))
					 {
						 initialValues.put(KEY_TITLE, node_value); 
					 }
					 else if(ATTR_TEXT_LINE2.equals(node_name))
					 {
						 // An unparseable date falls back to the current time in SLDateFormat; the
						 // bias then keeps document order among equal times.
						 initialValues.put(KEY_SCANTIME,Long.toString(mDateFormatter.parseDateString(node_value) + time_bias_mills) ); 
					 }
					 else if(ATTR_TARGET.equals(node_name))
					 {
						 // The target value is appended to the resolver prefix that SDKManager
						 // returns.
						 initialValues.put(KEY_RESOLVER_URL, SDKManager.getInstance(mContext).getSBResolverURLNoPara()+node_value);
					 }
					 else if(KEY_SHARE_TEXT.equals(node_name))
					 {
						 initialValues.put(KEY_SHARE_TEXT, node_value);
					 }
					 else if(KEY_SHARE_IMAGEURL.equals(node_name))
					 {
						 initialValues.put(KEY_SHARE_IMAGEURL, node_value);
					 }
					 else if(KEY_SHARE_LINKURL.equals(node_name))
					 {
						 initialValues.put(KEY_SHARE_LINKURL, node_value);
					 }
					 else if(KEY_DELETE_URL.equals(node_name))
					 {
						 initialValues.put(KEY_DELETE_URL, node_value);
					 }
				}
			 }
			 initialValues.put(KEY_RECORD_TYPE, TYPE_HISTORY_STRING);
			 mDb.insert(mCurrentTable, null, initialValues);
		 }
	 }
	 
	/**
	 * Parses the stream and always closes it. With isAfterDelete, old history is cleared even if
	 * the response has no items; otherwise it is cleared only when the first historyitem is found.
	 * Any exception stops processing silently, and rows already inserted stay.
	 */
	public void updateHistoryRecords(InputStream istream, boolean isAfterDelete)
	{
		if(null != istream)
		{
			try
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document dom = db.parse(istream);
				
				// Only the first deletehistoryall element is used; its text is saved with commit
				// so the constructor can restore it.
				NodeList dellinkurls = dom.getElementsByTagName(ANCHOR_DELETE_HIST_ALL);
				if(dellinkurls.getLength()>0)
				{
					ListDBRecordItem.DELETE_ALL_HISTORY_LINK = XMLHelper.getNodeValue(dellinkurls.item(0));
					SharedPreferences.Editor prefereditor = mPreferences.edit();
					prefereditor.putString(PREFERENCE_DELETE_ALL_HISTORY_LINK, ListDBRecordItem.DELETE_ALL_HISTORY_LINK);
					prefereditor.commit();
				}
				
				// Only the children of the first history element are read.
				NodeList views = dom.getElementsByTagName(ANCHOR_HISOTRY);
				if(views.getLength()>0)
				{
					NodeList histItemList = views.item(0).getChildNodes();
					int nhistItems = histItemList.getLength();
					
					// Items get decreasing time offsets within 30 seconds so their order is kept
					final int max_bias_mills = 30*1000;
					// The divisor counts all child nodes, including text nodes, and Math.max
					// avoids division by zero. With 10 items, unit is 3000, so items get biases of
					// 27000, 24000 and so on down to 0.
					final int unit_time_bias_mills =  max_bias_mills/Math.max(nhistItems, 1);
					int time_bias_mills = max_bias_mills;
					boolean oldHistoryclear = false;
					if(isAfterDelete)
					{
						deleteTypeRecords(TYPE_HISTORY);
						oldHistoryclear = true;
					}
					for(int i=0; i<nhistItems; i++)
					{
						if(ANCHOR_HISTORY_ITEM.equals(histItemList.item(i).getNodeName()))
						{
							if(false == oldHistoryclear)
							{
								deleteTypeRecords(TYPE_HISTORY);
								oldHistoryclear = true;
							}
							time_bias_mills -= unit_time_bias_mills;
							insertHistoryRecordFormItemNode(histItemList.item(i), time_bias_mills);
						}
					}
				}
			}
			catch(Exception e)
			{
				
			}
			if(null != istream)
			{
				// Closed whether parsing succeeded or not.
				try{istream.close();}catch(Exception e)			{	}
			}
		}
	 }
	 
	/**
	 * Its onCreate and onUpgrade do nothing; tables are made only by setCurrentTable through
	 * createTable.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

    	DatabaseHelper(Context context) 
    	{
    		super(context, DATABASE_NAME, null, DATABASE_VERSION); 
    		
        }
    	@Override
    	public void onCreate(SQLiteDatabase db)
    	{
    		
    	}
    	
    	@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    	{
    		
    	}
    }
	 
	 
}
