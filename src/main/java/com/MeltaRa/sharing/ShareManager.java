/*
 * Lazily created singleton that starts a share by email chooser, Facebook or Twitter. For Facebook
 * and Twitter shares it registers itself with the service unless a preference says the profile was
 * already sent, and the service's MSG_PROFILE callback is posted to the SDKManager resolver URL. A
 * response that is not a failure sets "FbProfile" or "TwProfile" to "true", which later shares
 * read to skip registering. mCurrentServiceType, set by share(), picks which flag is written and
 * which service listener is cleared.
 */
package com.MeltaRa.sharing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.network.NetworkModule;
import com.MeltaRa.network.NetworkModuleListener;
import com.MeltaRa.sharing.facebook.FacebookService;
import com.MeltaRa.sharing.twitter.TwitterService;

import java.io.InputStream;

public class ShareManager implements ShareServiceListener,NetworkModuleListener {
    
	public static final int SHARE_VIA_EMAIL = 1;
	public static final int SHARE_VIA_FACEBOOK = 2;
	public static final int SHARE_VIA_TWITTER = 3;
	
	private static ShareManager mInstance = null;
	
	public static ShareManager getInstance(){
		if( mInstance == null)
			mInstance = new ShareManager();
		return mInstance;
	}
	
	private NetworkModule mNetworkModule;
	
	/**
	 * Both services are obtained once here and kept in static fields.
	 */
	private ShareManager(){
		mFbService = FacebookService.getInstance( null );	//create Facebook service
    	mTwService = TwitterService.getInstance( null );	//create Twitter service
	}
	
	/**
	 * Does nothing between requests, since receiveResponse sets mNetworkModule back to null.
	 */
	public void cancelSharing()
	{
	    if( mNetworkModule != null )
	    {
	        mNetworkModule.cancelCurrent();
	    }
	}
	
	/**
	 * data is cast to String, so any other type throws ClassCastException.
	 */
	public void shareUpdate(int type, Object data){		//on callback from sharing services (Facebook, Twitter), we should send these sharing data to server
		
		postProfileDataToServer(type, (String)data);
		
	}
	
	private void postProfileDataToServer(int type, String strSend){
		
		// Only MSG_PROFILE posts; other types only unregister the listener below.
		if(type == ShareServiceListener.MSG_PROFILE ){
			 mNetworkModule = NetworkModule.getInstance();
			 mNetworkModule.setListener( this );
			 String strReqResolverURL = SDKManager.getExistingInstance().getResolverUrlSB();
			 strReqResolverURL += "&appid=" + SDKManager.getExistingInstance().getAppId();
			 // strSend is appended right after action=userprofile with no separator or encoding
			 // added here.
			 strReqResolverURL += "&action=userprofile" + strSend;
			 mNetworkModule.sendRequest(strReqResolverURL);
		}
		
		// Unregistering after one callback means the profile is posted at most once per share.
		if(mCurrentServiceType == SHARE_VIA_FACEBOOK )
			mFbService.registerListener(null);
		else if(mCurrentServiceType == SHARE_VIA_TWITTER )
			mTwService.registerListener(null);
	}
	
	

    private Context mContext;    
	private int mCurrentServiceType;
	
	public void share( int serviceType, ShareData sd, Context ctx ){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		mContext = ctx.getApplicationContext();	// only its preferences are read, after the share
		mCurrentServiceType = serviceType;
		
		switch( serviceType ){
		
			case SHARE_VIA_EMAIL: {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// Recipient list and subject are left empty, and the chooser has an empty title.
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""}); 
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sd.getAllShareString());
				sendIntent.setType("message/rfc822");
				ctx.startActivity(Intent.createChooser(sendIntent, ""));
				break;
			}
			case SHARE_VIA_FACEBOOK: {
				mFbService.setContext( ctx );
				mFbService.share( sd );
				// Facebook's listener is registered after share() is started, Twitter's below
				// before it.
				mFbProfileSent = prefs.getString("FbProfile", "false").equals("true");
				if(!mFbProfileSent)
					mFbService.registerListener(this);	//send profile data to our server
				break;
			}
			case SHARE_VIA_TWITTER: {
				mTwProfileSent = prefs.getString("TwProfile", "false").equals("true");
				if(!mTwProfileSent)
					mTwService.registerListener(this);	//send profile data to our server
				mTwService.setContext( ctx ); 
				mTwService.share( sd );
				break;
			}
			default:
				break;
		}
	}

	private static FacebookService mFbService;	
	private static TwitterService mTwService;
	private boolean mFbProfileSent;
	private boolean mTwProfileSent;
	
	public void receiveResponse(InputStream inputStream, Exception e, int statusCode) {	//on callback from our server after sending social profiles, it should be check if it was sucess or failed
		
		// Clearing the module first means cancelSharing has nothing to cancel after any response.
		mNetworkModule = null;
		
		// Only status -1 together with an exception counts as failure, so the flag is then left
		// unset and the next share registers again.
		if( (statusCode != -1) || (e == null) )
		{
			if(mCurrentServiceType == SHARE_VIA_FACEBOOK)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( mContext );
				SharedPreferences.Editor editPrefs = prefs.edit();
				editPrefs.putString("FbProfile", "true");
				// commit() writes synchronously, so the flag is stored before this callback
				// returns.
				editPrefs.commit();
			}
			else if(mCurrentServiceType == SHARE_VIA_TWITTER)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( mContext );
				SharedPreferences.Editor editPrefs = prefs.edit();
				editPrefs.putString("TwProfile", "true");
				editPrefs.commit();
			}
		}
	}
	
	//release Facebook resources
	public void release()
	{
		// Delegates to the static Facebook service, which is shared by every caller.
		mFbService.releaseDialog();
	}

}
