/*
 * Base list screen that draws a shared background behind its list, pairs a session start and end
 * with onStart and onStop, and runs actions through ActionExecutor. executeAction stores the
 * action data and posts a message to the inner handler. When that message is handled, the activity
 * registers itself as listener and hands the stored data and its context to
 * ActionExecutor.doAction. onPause removes any action message still queued, so an action requested
 * just before pausing is dropped.
 */
package com.MeltaRa.lists;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.MeltaRa.R;
import com.MeltaRa.SLFlurryManager;
import com.MeltaRa.actions.ActionData;
import com.MeltaRa.actions.ActionExecutor;
import com.MeltaRa.actions.ActionListener;

public abstract class CustomListActivityBase extends ListActivity implements ActionListener 
{

	//-- Private Constants
	//---------------------------------------------------------------------------------------------
	private static final int MSG_DO_ACTION                   = 101;
	
	//-- Private Members
	//---------------------------------------------------------------------------------------------
	private Context mContext;
	/**
	 * Created with the object, so it is bound to the looper of the thread that constructs the
	 * activity; queued actions run there.
	 */
	private ListActivityHandler mListActivityHandler = new ListActivityHandler();
	/**
	 * Single slot shared by executeAction and the handler; if two actions are queued before the
	 * first runs, both messages use the later data.
	 */
	private ActionData mActionData;

	//-- Public Interface
	//---------------------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		mContext = this;
		
		getListView().setBackgroundResource(R.drawable.bckg);
		// A transparent cache hint keeps the list from painting a solid colour over the background
		// drawable while it scrolls.
		getListView().setCacheColorHint(Color.TRANSPARENT);

	}

	
	@Override
	protected void onPause() 
	{	
		mListActivityHandler.removePendingMessages();
		super.onPause();	
	}
	
	
	@Override
	protected void onStart()
	{	
		super.onStart();
		SLFlurryManager.getInstance(this).startSession(this);
	}

	
	@Override
	protected void onStop() 
	{
		SLFlurryManager.getInstance(this).endSession(this);
		super.onStop();
	}
	
	
	/**
	 * Stores the action and schedules its execution on the handler.
	 */
	public void executeAction(ActionData d)
	{
	  mActionData = d;
	  mListActivityHandler.sendEmptyMessage(MSG_DO_ACTION);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		
	}
	
	@Override
    public void actionFinished() 
	{
	    // nothing to do here
    }
	//-- Private Inner Classes
	//---------------------------------------------------------------------------------------------
	private class ListActivityHandler extends Handler
	{
		
		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{		    	
		    case MSG_DO_ACTION:
		    	ActionExecutor.registerListener(CustomListActivityBase.this);
		          ActionExecutor.doAction(mActionData, mContext);		          
		          break;
		    }
		}        
		
		public void removePendingMessages()
		{
			removeMessages(MSG_DO_ACTION);
			
		}
		
		
	}
	
}
