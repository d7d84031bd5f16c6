/*
 * Cursor adapter that fills CustomListItem rows from ListDBManager records and drives the network
 * calls behind them: resolving a tapped item, deleting one or all history records, and refetching
 * the history list. Each request sets mConnType just before NetworkClient.sendRequest, and
 * MyNetworkHandler switches on that field to decide how to treat the response, so only one request
 * kind is tracked at a time. Database changes are followed by a MSG_REFRESH_CURSOR message to
 * ListHandler, which swaps in a fresh cursor sorted by type. A successful resolve marks the
 * history for refetch, which happens on the next refreshHistoryListIfNeeded call, and passes the
 * parsed action to the host activity.
 */
package com.MeltaRa.lists;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Toast;

import com.MeltaRa.R;
import com.MeltaRa.SLLocationManager;
import com.MeltaRa.actions.ActionManager;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.network.NetworkClient;
import com.MeltaRa.sharing.ShareButton;
import com.MeltaRa.sharing.ShareData;

import java.io.InputStream;

public class ListDBAdapter extends CursorAdapter {
	
	//-- Private Constants
	//---------------------------------------------------------------------------------------------	
	private static final int CONN_TYPE_HIST_LIST    = 1;
	private static final int CONN_TYPE_RESOLVE      = 2;
	private static final int CONN_TYPE_DELETE       = 3;
    /**
     * Codes handled by ListHandler; cursor refreshes and the two delete requests are posted as
     * messages so they run on that handler's thread.
     */
    private static final int MSG_REFRESH_CURSOR = 101;
    private static final int MSG_SHOW_CACHED_HISTORY_TOAST = 102;
    private static final int MSG_DELETE_SELECT_HIST_REQUEST = 104;
    private static final int MSG_DELETE_ALL_HIST_REQUEST    = 105;
    
    //-- Private Members
	//---------------------------------------------------------------------------------------------
    private CustomListActivityBase mHostActivity;
    private NetworkClient mNetworkClient;
    private ListDBManager mDBManager;
    private SLDateFormat mDateFormatter;
    private String mHistDeleteUrl;
    private String mHistListUrl;
    /**
     * Row id, type and delete URL of the item chosen in onDeleteItem, kept in fields so the
     * confirmation callback and the delete-request message can read them later; a second
     * onDeleteItem before confirming overwrites them.
     */
    private Long mHistDeleteItemRowID;
    private int mHistDeleteItemType;
    private ListHandler mHandler = new ListHandler();
    /**
     * Kind of the request in flight, read by MyNetworkHandler on success or failure; set
     * immediately before each sendRequest.
     */
    private int mConnType;
    /**
     * Row id of the pending record being resolved, or -1 when the resolved item is not pending.
     */
    private long mCurrentRequestRowId;
    /**
     * Set after a successful resolve and cleared when refreshHistoryListIfNeeded sends the history
     * request.
     */
    private boolean mDoUpdateHistList;
    private LanguageManager mLanguageManager;    
    ShareButton.ShareButtonListener mlistener;
    
    //-- Public Interface
	//---------------------------------------------------------------------------------------------
    /**
     * 
     * @param host
     * @param dbmanager
     * @param showCachedHistTip
     * @param listener
     */
    public ListDBAdapter(CustomListActivityBase host,
                         ListDBManager dbmanager, 
                         boolean showCachedHistTip,
                         ShareButton.ShareButtonListener listener)
    {
      // The initial cursor comes from the same query MSG_REFRESH_CURSOR uses, so the first display
      // and every refresh share one ordering.
      super(host, dbmanager.getAllRecordsSortByType());
      
      mHostActivity = host;
      mDBManager = dbmanager;
      mLanguageManager = LanguageManager.getInstance(host);
      mHistListUrl = SDKManager.getInstance(host).getHistListUrl();
      mDateFormatter = new SLDateFormat();
      // Responses for every request this adapter sends arrive at MyNetworkHandler.
      mNetworkClient = new NetworkClient(mHostActivity, new MyNetworkHandler());      
      mlistener = listener;
      mDoUpdateHistList = false;
      
      if(showCachedHistTip)
      {
        // Posted instead of shown directly, so the toast appears once the handler runs and is
        // dropped if pause() runs first.
        mHandler.sendEmptyMessage(MSG_SHOW_CACHED_HISTORY_TOAST);
      }
      
    }
	
    
    //-- Overrides
	//---------------------------------------------------------------------------------------------    
	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override 
	public void bindView(View view, Context context, Cursor cursor) { 
		
	    setListItem((CustomListItem) view, cursor);
	}
	
	
	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// newView builds and binds in one step, and bindView rebinds a reused row, so both go
		// through setListItem.
		CustomListItem view = new CustomListItem(mHostActivity);
		setListItem(view, cursor);
		return view;
	
	}
		
	
    //-- Private Helpers
	//---------------------------------------------------------------------------------------------
	/**
	 * Sets the title, info, icon and custom button state for a particular view, based on the
	 * information extracted from the selected database record.
	 * @param view The list view to set.
	 * @param cursor The database cursor at the desired record.
	 */
	private void setListItem(CustomListItem view, Cursor cursor) { 
		// If no record can be read, the view is left unchanged, so a recycled row keeps its
		// previous content.
		ListDBRecordItem listItem = mDBManager.getCursorRecord(cursor);
		if (listItem != null)
		{
			view.setTitleText(listItem.title);
			// The row id is stored as a Long tag; onItemClick and onDeleteItem cast the tag back
			// to Long.
			view.setTag(Long.valueOf(listItem.id));
			view.setRecordType(listItem.recordType);
			view.setInfoText(mDateFormatter.format(listItem.scan_time));
			view.setIconResource(listItem.icon_resid);
			view.setResolverURL(listItem.resolver_url);
			view.setDeleteURL(listItem.delete_url);
				
		    if (listItem.isShareAble()) 
		    {
		       ShareData sd = new ShareData();		       
		     
		       sd.setText(listItem.share_text);		           			            
		       sd.setLink(listItem.share_linkurl);
		       sd.setImage(listItem.share_imageurl); 
		       
			     view.setShareBtn(sd,mlistener);
		     }
		     else
		     {
			     // Hidden explicitly so a recycled row that showed a share button for a shareable
			     // record does not keep it.
			     view.setShareBtnEnabled(false);
		     }
         }
		     
	}

	/**
	 * Deletes all list records via asking confirmation from the user.
	 */
    public void deleteAll()
    {
      AlertDialog alertDelAllDlg = 
        new AlertDialog.Builder(mHostActivity)
      .setMessage(mLanguageManager.getString(R.string.history_clear_all_message,""))
      .setTitle(mLanguageManager.getString(R.string.history_clear_title,""))
      .setCancelable(true)
      .setNegativeButton(mLanguageManager.getString(R.string.cmd_cancel,"Cancel"), null)
      .setPositiveButton(mLanguageManager.getString(R.string.cmd_ok,"OK"),
                         new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int whichButton) 
                             { 
                               // Deletion runs through the handler: pending records are removed
                               // locally, then a delete-all request is sent and the response is
                               // written into the history records.
                               mHandler.sendEmptyMessage(MSG_DELETE_ALL_HIST_REQUEST);
                             }
                         }
                         )
      .create();

      alertDelAllDlg.show();
    }
    
	/**
     * Resolves the specified item.
     * @param view The list item being clicked.
     */
   public void onItemClick(CustomListItem view)
   {
      String url = view.getResolverURL();
      int itemRecordType = view.getRecordType();
      
      if (url != null)
      {
        // Pending records get the current location appended and keep their row id, so the record
        // can be deleted on success or have its time updated on failure; other types use -1 to
        // skip both.
        if (itemRecordType == ListDBManager.TYPE_PENDING)
        {
          // Example: a pending row with id 7 sends its URL plus the location string. On success
          // row 7 is deleted and the history is marked for refetch; on failure row 7 gets a new
          // time and the list refreshes.
          url += SLLocationManager.getInstance(mHostActivity).getCurrentLocationString();
          
          Object tag = view.getTag();
          mCurrentRequestRowId = ((Long)tag).longValue();	
          
        }
        else
        {
          mCurrentRequestRowId = -1;
        }
        
        mConnType = CONN_TYPE_RESOLVE;
        mNetworkClient.sendRequest(url);
      }      
   }    
	
    /**
     * Deletes the specified item via asking confirmation from the user.
     * @param view The list item being deleted.
     */
   public void onDeleteItem(CustomListItem view)
   {
      mHistDeleteUrl = view.getDeleteURL();
      mHistDeleteItemType = view.getRecordType();
      mHistDeleteItemRowID = (Long)view.getTag();
      
      AlertDialog alertDelSelDlg = 
        new AlertDialog.Builder(mHostActivity)
        .setMessage(view.getTitleText())
        .setTitle(mLanguageManager.getString(R.string.history_clear_title,""))
        .setCancelable(true)
        .setNegativeButton(mLanguageManager.getString(R.string.cmd_cancel,"Cancel"), null)
        .setPositiveButton(mLanguageManager.getString(R.string.cmd_ok,"OK"),
                           new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int whichButton) 
                               { 
                                 // History records are deleted on the server and the list is
                                 // refreshed from the response; other types are only deleted
                                 // locally.
                                 if (mHistDeleteItemType == ListDBManager.TYPE_HISTORY)
                                 {
                                   mHandler.sendEmptyMessage(MSG_DELETE_SELECT_HIST_REQUEST);
                                 }
                                 else
                                 {
                                   mDBManager.deleteRecord(mHistDeleteItemRowID);
                                   mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
                                 }
                               }
                           }
        )
        .create();
  
        alertDelSelDlg.show();
        
   }    

   /** 
    * Refreshes the history list if needed. 
    */
   public void refreshHistoryListIfNeeded()
   {
     // Runs only after a successful resolve; the flag is cleared right after sending, so a failed
     // history request is not retried until the next resolve succeeds.
     if (mDoUpdateHistList)
     {
       mConnType = CONN_TYPE_HIST_LIST;
       mNetworkClient.sendRequest(mHistListUrl);
       mDoUpdateHistList = false;
     }
   }
   
   
   /**
    * Gets the current number of pending scan records.
    */
   public int getPendingScanCount()
   {
     return mDBManager.getTypeRecordCount(ListDBManager.TYPE_PENDING);
   }

   
   /**
    * Resumes network needs.
    */
   public void resume()
   {
     mNetworkClient.resume();
   }
   
   
   /**
    * Pauses network needs.
    */
   public void pause()
   {
     mNetworkClient.pause();
     // Only the cached-history toast message is removed; queued refresh and delete messages still
     // run.
     mHandler.removePendingMessages();
   }

   
	//-- Private Inner Classes
	//---------------------------------------------------------------------------------------------
    private class MyNetworkHandler implements NetworkClient.NetworkResponseHandler
    {
  
      /* (non-Javadoc)
       * @see com.MeltaRa.network.NetworkClient.NetworkResponseHandler#handleNetworkFailure()
       */
      public void handleNetworkFailure()
      {
        switch (mConnType)
        {
          // History fetch failed: the list is redrawn from the local database and the
          // cached-history toast is shown.
          case CONN_TYPE_HIST_LIST:
            mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
            mHandler.sendEmptyMessage(MSG_SHOW_CACHED_HISTORY_TOAST);
            break;
        
          case CONN_TYPE_RESOLVE:

            // Only a pending record (row id 0 or more) gets its time updated; -1 skips this step.
            if (mCurrentRequestRowId >= 0)
            {
              mDBManager.updateRecordTime(mCurrentRequestRowId);
              mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
            }
            
            mNetworkClient.showContentRetrievalFailureDialog();       
            break;
            
          case CONN_TYPE_DELETE:
            // A failed delete still refreshes the list so it matches the database, then an error
            // toast is shown.
            mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
            mNetworkClient.showNetworkErrorToast();
            break;
        }
      }
      
      /* (non-Javadoc)
       * @see com.MeltaRa.network.NetworkClient.NetworkResponseHandler#handleNetworkSuccess(java.io.InputStream)
       */
      public void handleNetworkSuccess(InputStream responseStream)
      {
    	  
        switch (mConnType)
        {
        
          case CONN_TYPE_HIST_LIST:
        	  
            // The second argument is false for a history fetch and true for a delete response;
            // both cases then refresh the cursor.
            mDBManager.updateHistoryRecords(responseStream, false);  
            mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
            break;
        
          case CONN_TYPE_RESOLVE:
        	  
            if (mCurrentRequestRowId >= 0)
            {
              // The local pending record is dropped once it is resolved; the list is not refreshed
              // here, but the history is marked for refetch.
              mDBManager.deleteRecord(mCurrentRequestRowId);
            }
            mDoUpdateHistList = true;            
            // The response stream is parsed into action data and passed to the host, which runs it
            // through its own handler.
            mHostActivity.executeAction(ActionManager.getInstance().getActionData(responseStream));           
            break;
            
          case CONN_TYPE_DELETE:
        	  
            mDBManager.updateHistoryRecords(responseStream, true);
            mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
            break;
        }
      }
    }
      
    
    private class ListHandler extends Handler
    {
      /* (non-Javadoc)
       * @see android.os.Handler#handleMessage(android.os.Message)
       */
      @Override
      public void handleMessage(Message msg)
      {
        switch(msg.what)
        {
          case MSG_REFRESH_CURSOR:
            // changeCursor replaces the adapter's cursor and closes the old one, per
            // CursorAdapter, so the list redraws with the current database rows.
            changeCursor(mDBManager.getAllRecordsSortByType());
            break;
            
          case MSG_SHOW_CACHED_HISTORY_TOAST:
        	  Toast.makeText(mHostActivity, mLanguageManager.getString(R.string.msg_history_use_cache,""), Toast.LENGTH_SHORT).show();
            break;
            
          case MSG_DELETE_SELECT_HIST_REQUEST:
            //request delete
            mConnType = CONN_TYPE_DELETE;
            // With no delete URL nothing is sent, so no response arrives and the list is not
            // refreshed for this delete.
            if (mHistDeleteUrl != null && mHistDeleteUrl.length() > 0)
            {
              mNetworkClient.sendRequest(mHistDeleteUrl);
            }
            break;
          
          case MSG_DELETE_ALL_HIST_REQUEST:
            //purge local pending records from DB
            mDBManager.deleteTypeRecords(ListDBManager.TYPE_PENDING);
            String delAllReqUrl = ListDBRecordItem.DELETE_ALL_HISTORY_LINK;
            //request delete all
            mConnType = CONN_TYPE_DELETE;
            if (delAllReqUrl != null && delAllReqUrl.length() > 0)
            {
              mNetworkClient.sendRequest(delAllReqUrl);
            }
            break;
        }
      }
      
      
      public void removePendingMessages()
      {
        removeMessages(MSG_SHOW_CACHED_HISTORY_TOAST);
      }
    
    
    } // end nested class
    
    
} // end class
