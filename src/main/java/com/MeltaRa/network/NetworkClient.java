/*
 * Wraps the shared NetworkModule for one screen: sendRequest registers an inner listener, starts
 * the request and queues a progress dialog, and the module's callback hides that dialog and passes
 * the stream or the failure to the caller's NetworkResponseHandler. All dialog and toast work goes
 * through NetworkHandler messages, so it runs on the looper thread that built the client. A paused
 * flag, true until resume() is first called, blocks requests and every show message. pause() drops
 * queued messages, cancels the request and dismisses the dialogs, which are created lazily.
 */
package com.MeltaRa.network;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.MeltaRa.R;
import com.MeltaRa.language.LanguageManager;

import java.io.InputStream;

/*
 * Provides a simple common interface for network requests. Includes progress dialog and network error dialogs.
 * NetworkClient instance should be attached to an Activity instance (note its events handled in Activity's UI thread)
 * and its lifecycle (resume, pause) methods should be called from the Activity's same life cycle methods
 */
public class NetworkClient {
	
	/**
	 * Show and hide progress use separate codes so hideProgressDialog can remove a still-queued
	 * show before queueing the hide.
	 */
	private static final int MSG_SHOW_PROGRESS_DIALOG 		= 101;
	private static final int MSG_HIDE_PROGRESS_DIALOG 		= 102;
	private static final int MSG_SHOW_NET_ERROR_TOAST 		= 103; 
	private static final int MSG_SHOW_NET_ERROR_DIALOG 		= 104;
	private static final int MSG_SHOW_RETRIEVAL_FAILURE_DIALOG 		= 105;
	
	/**
	 * Both fields are static, so every NetworkClient shares them, and a pause() on any instance
	 * dismisses and clears them for all.
	 */
	private static ProgressDialog mProgressDialog 	      = null;
	private static Dialog mNetworkErrorDialog 			  = null;
	
	private OnProgressDialogCancelListener mOnCancelListner;
    private DialogInterface.OnDismissListener mOnDialogDismissListner;
	
	public interface NetworkResponseHandler
	{
		public void handleNetworkSuccess(InputStream inputStream);
		public void handleNetworkFailure();
	}

	
	public interface OnProgressDialogCancelListener {
		public void onCancel();
	}
	
	private Context mContext 					  = null;
	private Dialog mContentRetrievalFailureDialog = null;
	
	private NetworkResponseHandler mNetworkResponseHandler;
	private NetworkModule mNetworkModule;
	private NetworkClientListener mNetworkLisener;
	/**
	 * Read only when the retrieval failure dialog is built, so a new message takes effect only
	 * after pause() has cleared the existing dialog.
	 */
	private String	mContentRetrievalFailureMessage;
	
	/**
	 * Set by sendRequest and cleared by the response callback or cancelCurrentRequest.
	 */
	private boolean mNetWorkInProgress = false;
	/**
	 * Starts true, so sendRequest and the show methods do nothing until resume() is called.
	 */
	private boolean mIsPaused = true;
	
	private LanguageManager mLanguageManager;
	
	/**
	 * The no-argument Handler constructor binds to the looper of the thread constructing this
	 * client, and every message below is handled there.
	 */
	NetworkHandler mNetworkHandler = new NetworkHandler();
	
	/**
	 * A null context throws at once; a null response handler is allowed, and responses then only
	 * clear the in-progress flag.
	 */
	public NetworkClient( Context context, NetworkResponseHandler networkResponseHandler )
	{
		if( context == null )
			throw new NullPointerException();
		
		mNetworkModule = NetworkModule.getInstance();
		mNetworkLisener = new NetworkClientListener();
		mNetworkResponseHandler = networkResponseHandler;
		mContext = context;
		mLanguageManager = LanguageManager.getInstance(context);
		
		mOnCancelListner = null;
        mOnDialogDismissListner = null;
        mContentRetrievalFailureMessage = mLanguageManager.getString(R.string.msg_no_connection, "");
	}
	
	public void setOnCancelListner(OnProgressDialogCancelListener listner) {
        mOnCancelListner = listner;
    }
	
	public void setOnDialogDismissListner(DialogInterface.OnDismissListener listner) {
        mOnDialogDismissListner = listner;
    }
    
    public void setContentRetrievalFailureMessage(String message) {
        mContentRetrievalFailureMessage = message;
    }
	
	/**
	 * Only clears the flag; the dialogs cleared by pause() are rebuilt on their next show message.
	 */
	public void resume() {
		mIsPaused = false;
	}
	
	public void pause() {
		mIsPaused = true;
		// Pending messages are removed first so a show queued before the pause cannot reopen a
		// dialog after the dismissals below.
		mNetworkHandler.removePendingMessages();
		cancelCurrentRequest();
		
		if( mProgressDialog != null ) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		if( mNetworkErrorDialog != null ) {
			mNetworkErrorDialog.dismiss();
			mNetworkErrorDialog = null;
		}
		
		if( mContentRetrievalFailureDialog != null ) {
			mContentRetrievalFailureDialog.dismiss();
			mContentRetrievalFailureDialog = null;
		}
	}
	
	public boolean isNetWorkInProgress()
	{
		return mNetWorkInProgress;
	}
	
	/**
	 * While paused the request is dropped silently and no callback will come.
	 */
	public void sendRequest(String urlString){
		
		if(!mIsPaused) {
			mNetWorkInProgress = true;
			// The listener is set before the request starts so the module's response reaches this
			// client.
			mNetworkModule.setListener( mNetworkLisener );
			mNetworkModule.sendRequest( urlString );
			showProgressDialog();
		}
	}
	
	/**
	 * The hide is queued even when nothing is running; the module's cancel is called only while a
	 * request is in progress.
	 */
	public void cancelCurrentRequest(){
		hideProgressDialog();
		if(mNetWorkInProgress)
			mNetworkModule.cancelCurrent();
		mNetworkModule.unregListener( mNetworkLisener );
		mNetWorkInProgress = false;
	}
	
	/**
	 * Only the flag is cleared; the listener stays registered with the module until the next
	 * cancel.
	 */
	private void finishRequest(){
		mNetWorkInProgress = false;
	}
	
	private void createProgressDialog() {
		// Reuses an existing static dialog, and builds none while paused or without a context.
		if( (!mIsPaused) && (mProgressDialog == null) && (mContext != null) ) {
			mProgressDialog = new ProgressDialog( mContext );
			mProgressDialog.setMessage( mLanguageManager.getString( R.string.text_contacting, "" ) );
			mProgressDialog.setOnKeyListener( new DialogInterface.OnKeyListener()
			{
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean bKeyProcessed = false;
					// Only the dialog currently held in the static field reacts to the back key.
					if( dialog.equals(mProgressDialog) ) {			
						if (keyCode == KeyEvent.KEYCODE_BACK){
							cancelCurrentRequest();
							// hide() rather than dismiss() keeps the instance for the next show
							// message.
							mProgressDialog.hide();
							if( mOnCancelListner != null )
							    mOnCancelListner.onCancel();
							// Returning true consumes the back key, so the dialog's own default
							// cancel does not also run.
							bKeyProcessed = true;
						}
					}
					return bKeyProcessed;
				}
			});
		}
	}
	
	private void createNetworkErrorDialog() {
		// While paused the field stays null, and the handler then calls the dismiss listener
		// directly.
		if( !mIsPaused ) {
			mNetworkErrorDialog = new AlertDialog.Builder( mContext )
			.setTitle( "" )
			.setMessage( mLanguageManager.getString( R.string.msg_network_error_resp, "Error getting response" ) )  
			.setPositiveButton( mLanguageManager.getString( R.string.cmd_ok, "OK" ), null)
			.create();
			
			// The listener is attached only here, so setting it later does not reach a dialog
			// already built.
			if( mOnDialogDismissListner != null )
                mNetworkErrorDialog.setOnDismissListener( mOnDialogDismissListner );
		}
	}
	
	private void createContentRetrievalFailureDialog() {
        if( !mIsPaused ) {
            mContentRetrievalFailureDialog = new AlertDialog.Builder( mContext )
            .setTitle( mLanguageManager.getString( R.string.title_no_connection, "" ) )
            .setMessage( mContentRetrievalFailureMessage )  
            .setPositiveButton( mLanguageManager.getString( R.string.cmd_ok, "OK" ), null)
            .create();
            
            if( mOnDialogDismissListner != null )
                mContentRetrievalFailureDialog.setOnDismissListener( mOnDialogDismissListner );
        }
    }
	
	public void showProgressDialog() {
		if( !mIsPaused ) {
			mNetworkHandler.sendEmptyMessage( MSG_SHOW_PROGRESS_DIALOG );
		}
	}
	
	/**
	 * Not gated by pause: removing the queued show means a response arriving before the show
	 * message runs leaves no dialog on screen.
	 */
	public void hideProgressDialog() {
	    mNetworkHandler.removeMessages( MSG_SHOW_PROGRESS_DIALOG );
		mNetworkHandler.sendEmptyMessage( MSG_HIDE_PROGRESS_DIALOG );
	}
	
	public void showNetworkErrorDialog() {
	    if( !mIsPaused ) {
	        mNetworkHandler.sendEmptyMessage( MSG_SHOW_NET_ERROR_DIALOG );
	    }
	}
	
	public void showNetworkErrorToast() {
	    if( !mIsPaused ) {
	        mNetworkHandler.sendEmptyMessage( MSG_SHOW_NET_ERROR_TOAST );
	    }
	}
	
	/**
	 * The progress dialog is hidden first so the failure dialog does not appear over it.
	 */
	public void showContentRetrievalFailureDialog() {
	    hideProgressDialog();
	    if( !mIsPaused ) {
	        mNetworkHandler.sendEmptyMessage( MSG_SHOW_RETRIEVAL_FAILURE_DIALOG );
	    }
	}
	
	
	
	private class NetworkHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			switch( msg.what )
			{
			
			case MSG_SHOW_PROGRESS_DIALOG:
				if( mProgressDialog == null )
					createProgressDialog();
				
				if( mProgressDialog != null )
					mProgressDialog.show();
				break;
			case MSG_HIDE_PROGRESS_DIALOG:
				if( mProgressDialog != null && mProgressDialog.isShowing() )
					mProgressDialog.hide();
				break;
			case MSG_SHOW_NET_ERROR_DIALOG:
			    // A null dialog after the create call means the client is paused; the dismiss
			    // listener is then called with null so the caller's follow-up logic still runs.
			    if( mNetworkErrorDialog == null ) {
			        createNetworkErrorDialog();
			    }
			    
			    if( mNetworkErrorDialog != null ) {
			        mNetworkErrorDialog.show();
			    } else {
			        if( mOnDialogDismissListner != null ) {
	        	        mOnDialogDismissListner.onDismiss( null );
	                }
			    }
			    break;
            case MSG_SHOW_NET_ERROR_TOAST:
                // The toast is made on each message, with an empty fallback text.
                Toast.makeText( mContext, mLanguageManager.getString( R.string.msg_network_error_resp, "" ), Toast.LENGTH_SHORT ).show();
                break;
            case MSG_SHOW_RETRIEVAL_FAILURE_DIALOG:
                if( mContentRetrievalFailureDialog == null ) {
                    createContentRetrievalFailureDialog();
                }
                
                if( mContentRetrievalFailureDialog != null ) {
                    mContentRetrievalFailureDialog.show();
                } else {
                    if( mOnDialogDismissListner != null ) {
                        mOnDialogDismissListner.onDismiss( null );
                    }
                }
				break;
			default:
				break;
			}
		}
		
		/**
		 * Clears every message code this class sends.
		 */
		public void removePendingMessages() {
		    removeMessages( MSG_SHOW_PROGRESS_DIALOG );
            removeMessages( MSG_HIDE_PROGRESS_DIALOG );
            removeMessages( MSG_SHOW_NET_ERROR_TOAST );
            removeMessages( MSG_SHOW_NET_ERROR_DIALOG );
            removeMessages( MSG_SHOW_RETRIEVAL_FAILURE_DIALOG );
        }
	}

	private class NetworkClientListener implements NetworkModuleListener{

		/**
		 * Failure means status -1 together with an exception; any other combination, such as
		 * status 200 with no exception, goes to handleNetworkSuccess. The failure path hides
		 * before calling the handler, the success path after.
		 */
		public void receiveResponse(InputStream inputStream, Exception e, int statusCode) {
			if( mNetworkResponseHandler != null ) {
				if( (statusCode == -1) && (e != null) ) {
				    hideProgressDialog();
					mNetworkResponseHandler.handleNetworkFailure();
					
				} else {
					mNetworkResponseHandler.handleNetworkSuccess(inputStream);
					hideProgressDialog();
				}
			}
			// Runs even without a response handler, so isNetWorkInProgress turns false on every
			// response.
			finishRequest();
		}

	}

	
	
}
