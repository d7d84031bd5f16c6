package com.MeltaRa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MeltaRa.actions.ActionData;
import com.MeltaRa.actions.ActionExecutor;
import com.MeltaRa.actions.ActionListener;
import com.MeltaRa.actions.ActionManager;
import com.MeltaRa.actions.ActionWeb;
import com.MeltaRa.ads.SLAdManager;
import com.MeltaRa.coresdk.BarcodeObject;
import com.MeltaRa.coresdk.DecoderModule;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.device.SLCameraManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.lists.ListDBManager;
import com.MeltaRa.network.NetworkClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Package: com.MeltaRa
 * <P/>This class is the activity class for the main application user oriented GUI
 * <p>You can see the whole application flow in the main activity. 	The main Activity 
 * is responsible for responding to user action, handling and coordinating with other 
 * components. The basic application flow is like this:
 * <pre>
 *      User tap icon to start the Launcher
 *  -&gt; Launcher start the app, and start the app by running this activity
 *  -&gt; This activity initialize states, 
 *  -&gt; initialize views (scanner fragment) and display them, 
 *  -&gt; a camera manager will be created which is responsible for 
 *     initializing camera, preview surface, and callbacks that returns 
 *     individual preview frames
 *  -&gt; Each preview frame will be handled by a callback function
 *     in this class, and then is handed over to the core sdk. 
 *     (Mainly to the decoding, resolving, and caching module). 
 *  -&gt; After the core sdk returns the result, it's resolved into action data, 
 *     and is handled by taking the proper actions in action executor
 *  -&gt; This app is now displayed to the user, and provide the items results. 
 *     User then do a new scan, which basically show the new item result. 
 *  -&gt; User then can start other activities by selecting the menu or taping 
 *     buttons on main layout
 * </pre>
 */

public class MeltaRa extends SLMainFlowActivity implements View.OnClickListener, View.OnTouchListener, ActionListener{				    
	/**
	 * Content Retrieval Connection Type used by Network Client
	 */
	private int mConnType=0;
	
	/**
	 * Content Retrieval for Traditional MeltaRa Barcode
	 */
	private static final int CONN_TYPE_CODE = 0;
	/**
	 * Content Retrieval for History Listing
	 */
	public static final int CONN_TYPE_HIST_LIST = 2;
	/** 
	 * Content Retrieval for History Item Resolving
	 */
	public static final int CONN_TYPE_HIST_RESOLVE = 3;
	/**
	 * Content Retrieval for History Item Deletion
	 */
	public static final int CONN_TYPE_HIST_DELETE = 4;
	
	/**
	 * Minimum gap in ms between the starts of two decodes.
	 */
	private static final int SCAN_DELAY = 100;	// delay period in ms between available scan
	private static final int STANDBY_TIME_LIMIT = 60000;	// camera will go into stand-by if non user action is detected after this number of time
	private static final int HELP_TIME_LIMIT =   30000; 	// help info displayed, at most, for this number of time
	/**
	 * Stored as scan_count once the user has chosen to rate, which turns off counting and the
	 * dialog.
	 */
	private static final int LAUNCH_RATE_FLAG = -1;
	private static final int LAUNCH_RATE_SCAN_NUM=3;
	
	//preference field names
	private static final String SETTING_AUDIO_KEY = "audio_on";
	private static final String SETTING_AUDIO_OFF = "false";
	private static final String SETTING_AUDIO_ON  = "true";
	private static final String CACHE_KEY_LOC="locationNotification"; 		
	private static final String SETTING_SCANNER_TARGET = "scanner_target_name";
	private static final String KEY_EnterpriseUrl = "URL";

	//sdk launch uri parts
	private static final String SDK_PATH_SCAN = "/scan";
	private static final String SDK_PATH_HISTORY = "/history";
	private static final String SDK_QUERY_EAPPID = "enterprise_app_id";

	//dialog selections
	private final static int DIALOG_SEARCH = 0;
	private static final int DIALOG_LOCATION_SETTING = 1;	
	private static final int DIALOG_RATE_QUERY = 2;	
	private static final int DIALOG_PROMPT_BARCODE = 3;	

	
	/**action types for submenu*/
	private static final int MORE_REQUEST_CODE = 156;
	
	private MeltaRaView mainView; //View contains all the subviews

	private MediaPlayer mScanSound; //Media player for playing scan soundtone
	private Resources mResource;//android resources
	private SharedPreferences mPreferences; //SharedPreferences, which stored the value of the system preferences
	
	private DecoderModule mDecoderModule; //core SDK decoderModule
	private SDKManager mCoreSDKMgr = null; //Utils object for message sent to server, core sdk

	private NetworkClient mNetworkClient;
	private ActionManager mActionManager; //Action manager, keeps track and responsible for implementing different actions
	private ActionData mActionData; //Action object, be stored in action manager queue
	
	// possible types of sdk launch
	private static final int LAUNCH_TYPE_STANDALONE_APP = 0;
	private static final int LAUNCH_TYPE_CALLABLE_SDK = 1;
	private static final int LAUNCH_TYPE_EMBEDDED_SDK = 2;
	
	private int mLaunchType;
	private boolean mIsSDK; //current program execution mode: SDK or application
	private boolean mSDKHistory;
	private String mEnterpriseId;
	
	//database manager
	public static ListDBManager DBManager;
	
	//camera manager
	private SLCameraManager mCameraManager;

	//part of the location manager
	private SLLocationManager mSLLocationManager;
			
	//standby view
	private FrameLayout mStandbyView;
	private TextView mStandbyText;
	
	private MainHandler mHandler = new MainHandler();
	
	//sound active field
	private boolean mAudioOn;
	
	//message ids handled by the main handler
	private static final int MSG_DO_ACTION = 1;
	private static final int MSG_SHOW_HELP_TOAST = 3;
	private static final int MSG_DECODE = 5;
	private static final int MSG_CAMERA_OPEN_FAILED = 6;
	private static final int MSG_ENTER_STANDBY = 7;
	private static final int MSG_NO_HISTORY = 9;
	private static final int MSG_SDK_REQUIRE_HISTORY = 10;
	private static final int MSG_SDK_HISTORY_FINISH = 11;
	private static final int MSG_RATE_DIALOG_SHOW = 12;

	private boolean mPausing; //this flag indicates that the activity is about to pause
	private boolean mDecoding;
	private boolean mActionHandling;//this flag indicates that a matched action is being handled
	private boolean mHasFocus;

	// info field
	private String mCurrentBarcodeType;
	
	//last scanned or manually entered barcode value
	private String mCurrentBarcode;
	
	private byte[] mPreviewFrame;
	private BarcodeObject mBarcodeObj;
	
	//this variable keep track of the time of previous decode, used by new preview handler
	private long mDecodeStartTime = 0;
	private long mHelpDisplayedTime;
	private long mStandbyTime;
	private static final String MSG_BARCODE_KEY  = "barcode";
	private static final String MSG_BARCODE_B2B  = "b2b";

	private static final String MSG_EMBEDDEDSDK_RESULTS = "embedded_sdk_result";
	
	private SLFlurryManager mFlurryManager;
	private SLAdManager mAdManager;

	private boolean mAdLoadSuccess;

	/** Whether show rating dialog */
	private boolean mShowRating;
	/** how many launches before we remind user for rating */
	private int mLauchRateNum = 3 ;
	/** preference editor to modify preference values */
	private SharedPreferences.Editor mEditor;
	
	private boolean mShowScannerTarget;

	private String mSelectedTarget;
	
	@Override
	public void actionFinished() {
		mActionHandling = false;
	}

	public void onClick(DialogInterface dialog, int which) {
		mActionHandling = false;
		
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mActionHandling = false;
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		mHasFocus = hasFocus;
		if(hasFocus) {
			//regaining focus means the handled action is over
			if(mActionHandling) {
				mActionHandling = false;
			}
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        
        mResource = getResources();
        String packageName = "com.MeltaRa";
        try{
        	PackageManager manager = this.getPackageManager();
        	PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
        	packageName = info.packageName;
        }catch(Exception e){
        }
        // create an action manager to handle action
        ActionManager.setPackageName(packageName); //need to feed in the full package name
        mActionManager = ActionManager.getInstance();
        
    	mNetworkClient=new NetworkClient(this,new MyNetworkHandler());
    	mNetworkClient.setContentRetrievalFailureMessage(getStringResource(R.string.msg_no_connection_pendingscan, ""));
    	mNetworkClient.setOnDialogDismissListner(this);
    	mNetworkClient.setOnCancelListner(new NetworkClient.OnProgressDialogCancelListener(){

			@Override
			public void onCancel() {
				if(mLaunchType==LAUNCH_TYPE_CALLABLE_SDK&&mSDKHistory)
					mHandler.sendEmptyMessage(MSG_SDK_HISTORY_FINISH);
				
			}
    		
    	});
        
    	// instantiate core sdk manager and decoderModule
        mCoreSDKMgr = SDKManager.getInstance(this);
        mDecoderModule = DecoderModule.getInstance(this);
       
        // initialize local db manager 
        DBManager = new ListDBManager(this);
        DBManager.open(ListDBManager.SCAN_HISTORY_TABLE);
        
        Bundle extras = getIntent().getExtras();
        // Only an explicit "source" extra equal to "elveren" (case-insensitive) selects standalone
        // mode; any other launch defaults to embedded SDK with enterprise id "0".
        if (extras != null&&extras.containsKey("source")&&extras.getString("source").toLowerCase().equals("elveren")){
        	mIsSDK = false;
        	mLaunchType=LAUNCH_TYPE_STANDALONE_APP;
        }
        else{
        	//either the application is triggered by sdk call, or it's embedded sdk
        	//now default is embedded sdk mode
        	mEnterpriseId="0";
        	if (extras != null&&extras.containsKey("eappID"))
        		mEnterpriseId=extras.getString("eappID");
        	mLaunchType=LAUNCH_TYPE_EMBEDDED_SDK;
        	mIsSDK = true;
        }
       
        ActionExecutor.setSDKMode(false);
        
        Uri SDKUri=getIntent().getData();
        // A meltara: URI overrides the mode chosen above and switches the action executor into
        // SDK mode.
        if(SDKUri!=null&&SDKUri.getScheme().equals("meltara"))
		{
			//this is sdk call
			mLaunchType=LAUNCH_TYPE_CALLABLE_SDK;
        	mIsSDK = true;
        	ActionExecutor.setSDKMode(true);

        	// get query in uri, and parse it to enterpriseAppId
        	if (SDKUri.getPath().equals(SDK_PATH_SCAN)){
        		mEnterpriseId=SDKUri.getQueryParameter(SDK_QUERY_EAPPID);
        		
        	}
        	
        	// The history request is posted rather than run here so it executes after the view and
        	// network client are ready; mSDKHistory then suppresses camera setup below.
        	if (SDKUri.getPath().equals(SDK_PATH_HISTORY)){
        		mHandler.sendEmptyMessage(MSG_SDK_REQUIRE_HISTORY);
        		mSDKHistory=true;
        	}

		}
       
        mainView = new MeltaRaView(this,mLaunchType==LAUNCH_TYPE_EMBEDDED_SDK);
        setContentView(mainView);
        
        mStandbyView=mainView.standbyFrame;
        mStandbyView.setOnTouchListener(this);
        
        mStandbyText=mainView.standbyText;
        if(mainView.titleBar!=null)
        	mainView.titleBar.setOnButtonClickLister(this);
        // if not history , set up camera part
        if (!mSDKHistory){
        	mCameraManager = new SLCameraManager(this, mainView.cameraPreview,  new PreviewHandler()); //put the cameraManager to the framelayout
    		mCameraManager.setOnCameraFailureListener(new SLCameraManager.OnCameraFailureListener(){
    			
    			@Override
    			public void onCameraFailure() {
    				mHandler.sendEmptyMessage(MSG_CAMERA_OPEN_FAILED);	//send the message to prompt the error information(Camera is currently in use). 
    			}
    		});
    		mCameraManager.openCameraInNewTread();
    		
    		//set up flurry
    		mFlurryManager = SLFlurryManager.getInstance(this);
    		//set ads
    		if(mLaunchType==LAUNCH_TYPE_STANDALONE_APP){
    			mAdManager = SLAdManager.newInstance(this, false);
    			if(mAdManager!=null)
    			{
    				mAdManager.addAdView2Holder(mainView.adHolder, RelativeLayout.CENTER_HORIZONTAL);
    				mAdManager.setAdSuccessListener(new SLAdManager.OnAdSuccessListener(){

						@Override
						public void onAdSuccess() {
							// The flag is reset on each resume, so the ad load event is logged at
							// most once per resume.
							if(!mAdLoadSuccess){
								mAdLoadSuccess=true;
								// pass hit for displaying ad
								mFlurryManager.logEvent("ad_loaded_in_scanner");
							}
						}
    					
    				});
    			}
    		}
    		else{
    			mAdManager=null;
    			//disable flurry if it is not App
    			mFlurryManager.disable();
    		}
    		
        	//rating
        	showRatingDialogIfApplicable();
        	//acquire settings helper
        	mEditor=mPreferences.edit();
    		mAudioOn = mPreferences.getString(SETTING_AUDIO_KEY, SETTING_AUDIO_ON).equals(SETTING_AUDIO_ON);
    		
    		//get scanner target options
    		mShowScannerTarget = LanguageManager.isStringSetTrue(this, R.string.conf_scanner_target_enabled);
    		if(mShowScannerTarget)
    		{
    			mSelectedTarget = mPreferences.getString(SETTING_SCANNER_TARGET, "");
    			mainView.setOrSwapTarget(mSelectedTarget);
    		}
        }
        
        
    }
 
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(mSDKHistory)
			return true;
		else{
			// Touches are consumed only while the standby view is shown; otherwise they pass
			// through to the views below.
			if (mStandbyView.getVisibility() == View.GONE) return false;
			mStandbyTime = System.currentTimeMillis();
			restoreFromStandby();
			mSLLocationManager.start(); 
			return true;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		
		mPausing = false;
		
		// In history mode no camera, sound or location setup exists; the standby view just covers
		// the screen while the history request runs.
		if (mSDKHistory){
			mStandbyView.setVisibility(View.VISIBLE);
			mNetworkClient.resume();
		}
		else{
			mFlurryManager.logPageView("scanner");
			mAdLoadSuccess=false;
			if(mAdManager!=null)
				mAdManager.resume();
			
			
			
			mNetworkClient.resume();
			
			try{
		       
				// set up sound for scanning
		        mScanSound = new MediaPlayer();
				
				AssetFileDescriptor afd = mResource.openRawResourceFd(R.raw.decode);
				
		    	mScanSound.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); 
		    	afd.close();
		    	mScanSound.setAudioStreamType(AudioManager.STREAM_SYSTEM);
		    	mScanSound.prepare();
			}catch(Exception e){
				
			}
			
			DBManager.open(ListDBManager.SCAN_HISTORY_TABLE);
			
			 //register location service front
	        mSLLocationManager = SLLocationManager.getInstance(this);
	     	
	    	startPreview();
		    
	    	// The location prompt is shown once: creating that dialog writes CACHE_KEY_LOC, and
	    	// its presence suppresses the prompt on later resumes.
	    	if(mSLLocationManager.start()==SLLocationManager.LOCATION_DISABLE&&!mPreferences.contains(CACHE_KEY_LOC)){
	    		showDialog(DIALOG_LOCATION_SETTING);	
	    	}
		}
	}
	
	@Override
	protected void onPause() {
		mPausing= true;
		// Queued messages are dropped before pausing so that a late decode, standby or action
		// message cannot touch the camera or views after onPause; the handler also ignores
		// messages while mPausing is set.
		removeAllMessages();
		mNetworkClient.pause();
		DBManager.close();
		if(mAdManager!=null)
			mAdManager.pause();
		if(mSDKHistory){
			super.onPause();
		}
		else{
			if(mSLLocationManager!=null){
				mSLLocationManager.stop();
				mSLLocationManager = null;
			}
			
			if(mScanSound!=null){
				mScanSound.release();
				mScanSound=null;
			}
			
			// mCameraManager is only created when not in history mode, so this call is reached
			// only in the else branch.
			mCameraManager.stopCameraPreview();
			super.onPause();
		}
	}

	
	private void removeAllMessages(){
		mHandler.removeMessages(MSG_DO_ACTION);
		mHandler.removeMessages(MSG_SHOW_HELP_TOAST);
		mHandler.removeMessages(MSG_DECODE);
		mHandler.removeMessages(MSG_ENTER_STANDBY);
		mHandler.removeMessages(MSG_NO_HISTORY);
		
	}
	
	@Override
	protected void onStop() {
		
		if (mSDKHistory)
			super.onStop();
		else{
			removeDialog(DIALOG_SEARCH);
			super.onStop();
		}
	}

	
	@Override
	protected void onDestroy() {
		if(mAdManager!=null)
			mAdManager.finish();
		super.onDestroy();
	}
	
	
	private void decode() {
		mHandler.removeMessages(MSG_DECODE);
		mDecodeStartTime = System.currentTimeMillis();
		
		int width = mCameraManager.getPreviewWidth();
		int height = mCameraManager.getPreviewHeight();
		
		// The scan point passed to the decoder is horizontally centred and two thirds down the
		// frame; for a 640x480 preview that is (320, 320).
		mBarcodeObj = mDecoderModule.decode(mPreviewFrame, width, height, width/2, 2*height/3 , mCameraManager.isFocused());      	
			
		//if decoded, play the scan sound to notify the user
		if(mBarcodeObj != null && mBarcodeObj.getBarcodeValue() != null){
			mHelpDisplayedTime = System.currentTimeMillis();
			mStandbyTime = System.currentTimeMillis();
			// Do sound
			if (mAudioOn)
				try {
					mScanSound.seekTo(0);
					mScanSound.start();
				} catch (IllegalStateException e) {
					//the state of mediaplayer is invalid(e.g. play after being released, prepare before stop)
					//this usually will not happen, but exception must be caught to avoid crash.
				}
				
			// With the prompt option on, the barcode is shown for confirmation first and only
			// resolved when the user picks Continue; mActionHandling blocks new decodes meanwhile.
			mCurrentBarcode = new String(mBarcodeObj.getBarcodeValue()); 
			if(LanguageManager.isStringSetTrue(this, R.string.conf_prompt_barcode))
			{
				mActionHandling=true;
				showDialog(DIALOG_PROMPT_BARCODE);
			}
			else
				handleBarcode(mCurrentBarcode, true);
		}
	}
	
	/**
	 * Returns false when no resolver URL could be built; mActionHandling stays set in that case
	 * until focus or a dialog callback clears it.
	 */
	private boolean handleBarcode(String barcodeValue, boolean insertDB)
	{
		boolean itemHandled = true;
		mActionHandling=true;

		String req_url = getResolverUrl(barcodeValue, insertDB);
		if(req_url!=null)
	        mNetworkClient.sendRequest(req_url);
		else
			itemHandled = false;
		
		return itemHandled;
	}
	
	private void startLiveFeedActivity() {
		Intent i = new Intent();
		i.setClass(this, LiveFeed.class);
		startActivity(i); 
	}
	
	private void startHistActivity(String update) {
		Intent i = new Intent();
		i.setClass(this, History.class);
		
		//false if entered from local db, true if entered from remote db
		i.putExtra("hist_update", update);	
		
		startActivity(i);
		if(mSDKHistory)
			this.finish();
	}
	
	private boolean handleHistRequest()
	{
		boolean itemHandled = true;
		
		String hist_url = getHistListUrl();
		
		if(hist_url!=null)
			mNetworkClient.sendRequest(hist_url);
		else
			itemHandled = false;
		
		return itemHandled;
	}
	
	//create request url for retrieving history list
	private String getHistListUrl()
	{
		// mConnType records which request is outstanding so the shared network handler can
		// interpret the response; only one request is tracked at a time.
		mConnType=CONN_TYPE_HIST_LIST;
		return mCoreSDKMgr.getHistListUrl();
	}
	
	
	/**
	 * create barcode resolver url with barcode info
	 * @param barcode_val
	 * @param insertDB true for a scanned barcode, false for manually entered text
	 *  
	 * @return the resolver request url
	 */
	private String getResolverUrl(String barcode_val, boolean insertDB)
	{
		String barcode_type;
		if (insertDB){
			// For scanned codes the type comes from the last decode result, so mBarcodeObj must be
			// set; manual entries are sent with type "text".
			barcode_type = mBarcodeObj.getBarcodeTypeInString();
		}
		else{
			barcode_type = "text";
			mCurrentBarcode = new String(barcode_val);
		}
		mCurrentBarcodeType = new String(barcode_type);
		mConnType=CONN_TYPE_CODE;
		String code_url = mCoreSDKMgr.getBarcodeResolverUrl(barcode_val, barcode_type, mSLLocationManager, null);
		
		// In SDK modes the enterprise app id is appended, falling back to "0" when none was
		// supplied.
		if(mIsSDK){
			String eappid="0";
			if(mEnterpriseId!=null)
				eappid=mEnterpriseId;
			code_url += "&eappid="+eappid;
		}
		return code_url;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		removeDialog(DIALOG_SEARCH);
		mStandbyTime = System.currentTimeMillis();
		// history mode has no camera: its standby view stays until the history request ends
		if (!mSDKHistory && mStandbyView.getVisibility() == View.VISIBLE) {
			// when it is in standby mode, resume the preview
			restoreFromStandby();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void restoreFromStandby() {
		mStandbyView.setVisibility(View.GONE);
		startPreview();
	}
	

	// more dialogs implemented here
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){

		case DIALOG_SEARCH:		//manual search by barcode number or product name
			final EditText input = new EditText(this);  
			dialog = new AlertDialog.Builder(this)	
	        	.setTitle(getStringResource(R.string.screen_search_title, "Manual search"))
	        	.setMessage(getStringResource(R.string.screen_search_label, "Barcode number or product name"))
	        	.setView(input)
	        	.setPositiveButton(getStringResource(R.string.cmd_ok, "OK"), new DialogInterface.OnClickListener() {	
	        		public void onClick(DialogInterface v, int which) {		     

	        			String value = input.getText().toString();
	        			
	        			if (value.equals(""))
	        				return;
	        			
	        			messageHelper(MSG_BARCODE_KEY, value); 				
	        		}
	        	}).create();       	
			break;
		
		case DIALOG_LOCATION_SETTING:
			dialog = new AlertDialog.Builder(this)
	        	.setTitle("")
	        	.setMessage(getStringResource(R.string.txt_location_settings, "Please activate your location settings to improve search results and view local prices."))
	        	.setPositiveButton(getStringResource(R.string.cmd_ok, "OK"), new DialogInterface.OnClickListener() {	
	        		public void onClick(DialogInterface v, int which) {		     

	        			try{
		        			Intent gpsOptionsIntent = new Intent(  
		                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
		            		startActivity(gpsOptionsIntent);  
	            		}catch(Exception e){
	            			
	            		}
	        		}
	        	}).create();
	        	
			// set the location notification cache
			mEditor.putString(CACHE_KEY_LOC, "");
			mEditor.commit();
			
			break;
			
		case DIALOG_RATE_QUERY:
			dialog = new AlertDialog.Builder(this)
	        	.setTitle(getStringResource(R.string.screen_rating_title, "Rate MeltaRa"))
	        	.setMessage(getStringResource(R.string.screen_rating_msg, "If you enjoy using MeltaRa, would you mind taking a moment to rate it? It won't take more than a minute. Thanks for your support!"))
	        	.setNegativeButton(getStringResource(R.string.cmd_rating_later, "Remind me later"), null)
	        	.setPositiveButton(getStringResource(R.string.cmd_rating_now, "Rate MeltaRa"), new DialogInterface.OnClickListener() {	
	        		public void onClick(DialogInterface v, int which) {		     

	        			try{
		        			SharedPreferences.Editor editor = mPreferences.edit();
		    				editor.putInt(LanguageManager.APP_SCAN_COUNT, LAUNCH_RATE_FLAG);
		    				editor.commit();
		    				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName()))); 
	            		}catch(Exception e){
	            		}
	        		}
	        	}).create();
			break;
		case DIALOG_PROMPT_BARCODE:
			dialog = new AlertDialog.Builder(this)
			.setTitle(getStringResource(R.string.title_barcode_prompt))
			.setMessage(mCurrentBarcode)
			.setNegativeButton(getStringResource(R.string.cmd_cancel, "Cancel"), null)
        	.setPositiveButton(getStringResource(R.string.cmd_continue, "Continue"), new DialogInterface.OnClickListener() {	
        		public void onClick(DialogInterface d, int which) {		     
        			handleBarcode(mCurrentBarcode, true);		
        		}
        	}).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Removing the dialog on dismiss forces it to be rebuilt next time so its
					// message shows the new barcode rather than the cached one.
					MeltaRa.this.removeDialog(DIALOG_PROMPT_BARCODE);
					
				}});
			break;
		}
		return dialog;
	}
	
	@Override
	public void onClick(View v) {
		if(mPausing)
			return;
		
		int id = v.getId();
		if ( id == TitleBarView.ID_HISTORY_BUTTON) {
			handleHistRequest();
		}else if ( id == TitleBarView.ID_LIVEFEED_BUTTON) {
			startLiveFeedActivity();
		}else if ( id == TitleBarView.ID_SEARCH_BUTTON) {
			// 	show up search screen, similar to the AlertDialog	
			showDialog(DIALOG_SEARCH);
		}
	}
	
    private void messageHelper(String key, String value){
    	Message msg = new Message();	  
		Bundle b = new Bundle();
		b.putString(key, value);
		msg.setData(b);
		mHandler.sendMessage(msg);
    }
	
	private class PreviewHandler implements Camera.PreviewCallback{

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			
			if(mPausing) return;
			
			long currentTime = System.currentTimeMillis();
	        
			// This check runs on every frame, so the help message is posted repeatedly until the
			// handler resets mHelpDisplayedTime.
			if(currentTime - mHelpDisplayedTime > HELP_TIME_LIMIT ){
				mHandler.sendEmptyMessage(MSG_SHOW_HELP_TOAST);
			}
			
			// check standby condition, enter standby if idle more than 60 seconds
			if(currentTime - mStandbyTime > STANDBY_TIME_LIMIT )
				mHandler.sendEmptyMessage(MSG_ENTER_STANDBY);
			
			// don't decode, if the SDK is not focused and action is not done
			if(!mHasFocus || mDecoding || mActionHandling) return;
			// or the SDK is awaiting response for a network request.
			if (mNetworkClient.isNetWorkInProgress()) return;
						
			// Frames arriving within SCAN_DELAY ms of the last decode start are dropped, so at
			// most about ten decodes per second are queued; the frame array is kept only by
			// reference until MSG_DECODE runs.
			if (data != null && currentTime - mDecodeStartTime > SCAN_DELAY){
					mPreviewFrame = data;
		        	mHandler.sendEmptyMessage(MSG_DECODE);
			}		
		}

		}

	private class MyNetworkHandler implements NetworkClient.NetworkResponseHandler{

		@Override
		public void handleNetworkFailure() {
			if(mPausing) return;
			
			if(mLaunchType==LAUNCH_TYPE_STANDALONE_APP)
			{
				switch(mConnType)
				{
				// In standalone mode a failed resolve is stored as a pending scan with a "pending"
				// resolver URL, built without location.
				case CONN_TYPE_CODE:
					String barcode_url = mCoreSDKMgr.getBarcodeResolverUrl(mCurrentBarcode, mCurrentBarcodeType, null, "pending");
					DBManager.insertPendingScanRecord(mCurrentBarcode, barcode_url);
					mNetworkClient.showContentRetrievalFailureDialog();
					break;
				case CONN_TYPE_HIST_LIST:
					// If the remote history cannot be fetched, the local history is opened instead
					// ("false" means not updated from the server).
					startHistActivity("false");
					break;
				}
			}
			else{
				if(mLaunchType==LAUNCH_TYPE_CALLABLE_SDK&&mSDKHistory)
					mHandler.sendEmptyMessage(MSG_SDK_HISTORY_FINISH);
				
				mNetworkClient.showNetworkErrorToast();
			}
		}

		@Override
		public void handleNetworkSuccess(InputStream xmlst) {			
			if(mPausing) return;

			switch(mConnType)
			{
			case CONN_TYPE_CODE:
				if(mLaunchType==LAUNCH_TYPE_EMBEDDED_SDK){
					String xmlstr=convertStreamToString(xmlst);
					messageHelper(MSG_EMBEDDEDSDK_RESULTS, xmlstr);
				}
				else{
					mActionData = mActionManager.getActionData(xmlst);
					if (mActionData.getActionType()==ActionData.ACTION_TYPE_WEB&&mEnterpriseId!=null)
					{
						ActionWeb actionWeb=(ActionWeb)mActionData.getActionData();
						String handlerInfo= actionWeb.getHandler();
						if(handlerInfo!=null&&handlerInfo.equalsIgnoreCase(MSG_BARCODE_B2B))
						{
							if(mLaunchType==LAUNCH_TYPE_CALLABLE_SDK)
							{
								String sdkResult=actionWeb.getUrl();
								if(sdkResult==null) sdkResult="";
								messageHelper(MSG_BARCODE_B2B, sdkResult);
							}
							
						}
						else
						{
							increaseScanCountPreferences();
							mHandler.sendEmptyMessage(MSG_DO_ACTION);	//do the proper action on this received action data. 
						}
					}
					else
					{
						increaseScanCountPreferences();
						mHandler.sendEmptyMessage(MSG_DO_ACTION);
					}
				}
				break;
			case CONN_TYPE_HIST_LIST: //manage database for incoming records (put, get and check existence)
				DBManager.updateHistoryRecords(xmlst, false);
				startHistActivity("true");
				break;
			}
		}
	}
	
	private class MainHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			
			if(mPausing) 
				return;
			
			String barcodeValue= msg.getData().getString(MSG_BARCODE_KEY); 
			if(barcodeValue!=null)
				handleBarcode(barcodeValue,false);
			else if(mLaunchType==LAUNCH_TYPE_EMBEDDED_SDK&&msg.getData().containsKey(MSG_EMBEDDEDSDK_RESULTS)){
				finishAsSDK(msg.getData().getString(MSG_EMBEDDEDSDK_RESULTS));
			}
			else if(mLaunchType==LAUNCH_TYPE_CALLABLE_SDK&&msg.getData().containsKey(MSG_BARCODE_B2B)){
				finishAsSDK(msg.getData().getString(MSG_BARCODE_B2B));
			}
			else
			{
				switch(msg.what){
				
				case MSG_DO_ACTION:
					mActionHandling=true;	//block further decoding while the action is handled
		
					ActionExecutor.registerListener(MeltaRa.this);
					ActionExecutor.doAction(mActionData, MeltaRa.this);//handle action
					break;

				case MSG_ENTER_STANDBY:
					mStandbyView.setVisibility(View.VISIBLE);
					mStandbyText.setText(getStringResource(R.string.msg_camera_standby, "Camera On Stand-by")+"\n"+
							getStringResource(R.string.msg_camera_tap_continue, "Press any key to continue"));
					// Entering standby stops both the preview and location updates; touch or a key
					// press restarts them.
					mCameraManager.stopCameraPreview();
					mSLLocationManager.stop();
					break;
					
				// show the scanner help toast
				case MSG_SHOW_HELP_TOAST:
					// Without focus the toast is skipped but the timer is still reset, so the help
					// does not fire again on every frame while another window is on top.
					if (!mHasFocus){
						mHelpDisplayedTime = System.currentTimeMillis();
						return;
					}
					
					Toast toast = Toast.makeText(MeltaRa.this, getStringResource(R.string.msg_scanner_help, "Center code within viewfinder to scan"), Toast.LENGTH_SHORT);
					toast.show();
			
					mHelpDisplayedTime = System.currentTimeMillis();
					break;
					
					
				case MSG_NO_HISTORY:
					Toast noHistToast = Toast.makeText(MeltaRa.this, getStringResource(R.string.msg_history_empty, "No Records in History"), Toast.LENGTH_SHORT);
					noHistToast.show();
					break;	
					
				case MSG_SDK_REQUIRE_HISTORY:
					// simulate the click on history button
					handleHistRequest();
					break;
				case MSG_CAMERA_OPEN_FAILED:
					Toast cameraErrorToast = Toast.makeText(MeltaRa.this, getStringResource(R.string.msg_camera_error, "Camera is used by another application. Please close the application first."), Toast.LENGTH_LONG);
					cameraErrorToast.show();
					MeltaRa.this.finish();
					break;
				// mDecoding is cleared on both the normal and the exception path; if it stayed
				// set, onPreviewFrame would never post another decode.
				case MSG_DECODE:
		        	try{
		        		mDecoding = true;
		        		decode();	        				        		
		        		mDecoding = false;
		        	}catch(Exception e){
		        		// a failed decode must not leave the decoding flag set
		        		mDecoding=false;
		        	}
		        	break;
				case MSG_RATE_DIALOG_SHOW:
					if(mLaunchType==LAUNCH_TYPE_STANDALONE_APP) 
						showDialog(DIALOG_RATE_QUERY);
					break;
				case MSG_SDK_HISTORY_FINISH:
					if(mLaunchType==LAUNCH_TYPE_CALLABLE_SDK&&mSDKHistory)
						finishAsSDK(null);
					break;
				}
			}
		}
	}


	/**
	 * If the preference file does not contain the key SCAN_COUNT
	 * store SCAN_COUNT as 0. When the user scan a barcode,
	 * increment this number by 1.
	 */
	private void increaseScanCountPreferences()
	{
		if(mLaunchType==LAUNCH_TYPE_STANDALONE_APP){
			// Counting stops once scan_count holds LAUNCH_RATE_FLAG (-1), which is written when
			// the user chooses to rate.
			if (mShowRating&&mPreferences!=null&&mPreferences.contains(LanguageManager.APP_SCAN_COUNT)){
				int scan_count = mPreferences.getInt(LanguageManager.APP_SCAN_COUNT, LAUNCH_RATE_FLAG);
				if (scan_count!=LAUNCH_RATE_FLAG){
					scan_count+=1;
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putInt(LanguageManager.APP_SCAN_COUNT, scan_count);
					editor.commit();
				}
			}
		}
		
	}

	/**
	 * The rating dialog is first offered on the launch after at least LAUNCH_RATE_SCAN_NUM scans,
	 * then on every mLauchRateNum-th launch after that; with a reset number of 3 it appears on
	 * launches 1, 4, 7 and so on.
	 */
	private void showRatingDialogIfApplicable()
	{
		/* Do statistics show rating pop up dialog */
		mShowRating = LanguageManager.isStringSetTrue(this, R.string.conf_rate_enabled);
		
		/* if the launch mode is nonStandAlone mode, don't show the pop up page*/
		if(mLaunchType==LAUNCH_TYPE_STANDALONE_APP){
			if (mShowRating){
				/* initialize reset number */
				mLauchRateNum = Integer.parseInt(mResource.getString(R.string.conf_rate_reset_num));
	
				SharedPreferences.Editor editor = mPreferences.edit();
				if (!mPreferences.contains(LanguageManager.APP_SCAN_COUNT)){
					editor.putInt(LanguageManager.APP_SCAN_COUNT, 0);
					editor.commit();
				}
				else{
					int scan_count = mPreferences.getInt(LanguageManager.APP_SCAN_COUNT, LAUNCH_RATE_FLAG);
					// once flag is set to -1, the dialog will not be shown again
					if (scan_count!=LAUNCH_RATE_FLAG){
						if(scan_count >= LAUNCH_RATE_SCAN_NUM){
							//display first time
							if(!mPreferences.contains(LanguageManager.APP_RATE_COUNT)) {
								editor.putInt(LanguageManager.APP_RATE_COUNT, 0);
								editor.commit();
								// The dialog is posted rather than shown so it is created after
								// onCreate finishes; the handler shows it only in standalone mode.
								mHandler.sendEmptyMessage(MSG_RATE_DIALOG_SHOW);
							}
							//after display first time
							else {
								int rate_count = mPreferences.getInt(LanguageManager.APP_RATE_COUNT, 0);
								++rate_count;
								// display every this amount of times
								if (rate_count%mLauchRateNum == 0)
									mHandler.sendEmptyMessage(MSG_RATE_DIALOG_SHOW);
								
								editor.putInt(LanguageManager.APP_RATE_COUNT, rate_count);						
								editor.commit();
							}
						}
					}
				}
			}	
		}	
	}
	
	/**
	 * This takes inputstream and change it into a string
	 * @param input
	 * @return the stream content, or an empty string on failure
	 */
	public static String convertStreamToString(InputStream input){
	       String prompt = "";
	       BufferedReader reader = new BufferedReader(new InputStreamReader(input));
	       StringBuilder sb = new StringBuilder();
	       String line = null;
	       try {
	           // Each line gets a trailing newline, so the result always ends with "\n" unless the
	           // input is empty; line endings are normalised to "\n".
	           while ((line = reader.readLine()) != null) {
	               sb.append(line + "\n");
	           }
	           input.close();
	           input=null;
	           prompt = sb.toString();
	       } 
	       catch (Exception ignored) {
	       } 
	       finally{
	    	   try{
	    		   // input is nulled after a successful close, so the finally block only closes it
	    		   // again when reading failed.
	    		   if(input!=null){
	    			   input.close();
	    		   }
	    	   }
	    	   catch(Exception e){
	    		   
	    	   }
	       }
	       return prompt;
	}
	
	
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        if(!mIsSDK)	//not show any menu if in sdk mode
	        {
	        	MenuInflater inflater = getMenuInflater();
	            inflater.inflate(R.menu.main_menu, menu);
	            
	            if(!LanguageManager.isStringSetTrue(this, R.string.conf_livefeed_enabled))
	            	menu.removeItem(R.id.livefeed);
	            
	            if(!LanguageManager.isStringSetTrue(this, R.string.conf_search_enabled))
	            	menu.removeItem(R.id.search);
	        }
	            return true;
	    }
	    
	    @Override   
	    public boolean onPrepareOptionsMenu(Menu menu)   
	    {   
	        return true;   
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	boolean itemHandled = true;

	    	int itemId = item.getItemId();
	    	if (itemId == R.id.hist) {
	    		handleHistRequest();
	    	}
	    	else if (itemId == R.id.faq) {
	    		Intent i = new Intent();
		    	i.setClass(this, Help.class);
		    	
		    	i.putExtra(Help.KEY_HELP_TYPE, Help.HELP_FAQ);
		    		
		    	startActivity(i);
	    	} else if (itemId == R.id.about) {
	    		Intent i = new Intent();
		    	i.setClass(this, About.class);
		    	startActivity(i);
	    	}else if (itemId == R.id.features) {
	    		Intent i = new Intent();
	    		i.setClass(this, Help.class);
	    		
	    		i.putExtra(Help.KEY_HELP_TYPE, Help.HELP_FEATURES);
	    		
	    		startActivity(i);
	    		
	    	}else if (itemId == R.id.intro) {
	    		Intent i = new Intent();
	    		i.setClass(this, Help.class);
	    		
	    		i.putExtra(Help.KEY_HELP_TYPE, Help.HELP_INTRO);
	    		
	    		startActivity(i);
	    		
	    	}else if (itemId == R.id.trouble) {
	    		Intent i = new Intent();
	    		i.setClass(this, Help.class);
	    		
	    		i.putExtra(Help.KEY_HELP_TYPE, Help.HELP_TROUBLE);
	    		
	    		startActivity(i);
	    		
	    	} else if (itemId == R.id.more) {
	    		Intent i = new Intent();
				i.setClass(this, More.class);
				i.putExtra("sound_config", mAudioOn);
	    		i.putExtra(SETTING_SCANNER_TARGET, mSelectedTarget);
				startActivityForResult(i,MORE_REQUEST_CODE);
	    	}else if (itemId == R.id.livefeed){
	    		startLiveFeedActivity();
	    	}else if (itemId== R.id.search){
	    		showDialog(DIALOG_SEARCH);
	    	}
	    	else{
	    		itemHandled = false;
	    	}
	    	
	    	return itemHandled;
	    }
	    
	    

	/**
	 * Embedded mode returns the result under "meltara_response", callable mode under "URL"; an
	 * empty or null result, or any history-mode finish, returns RESULT_CANCELED.
	 */
	private void finishAsSDK(String params)
	{
		if(mLaunchType==LAUNCH_TYPE_EMBEDDED_SDK){
			Intent sdkResultIntent = new Intent();
			if(params!=null&&params.length()>0){
				sdkResultIntent.putExtra("meltara_response", params);
				setResult(RESULT_OK,sdkResultIntent);
			}
			else{
				setResult(RESULT_CANCELED,sdkResultIntent);
			}
			finish();
		}
		else if(mLaunchType==LAUNCH_TYPE_CALLABLE_SDK){
			Intent sdkResultIntent = new Intent();
			if(mSDKHistory)
			{
				setResult(RESULT_CANCELED,sdkResultIntent);
			}
			else if(params!=null&&params.length()>0){
				sdkResultIntent.putExtra(KEY_EnterpriseUrl, params);
				setResult(RESULT_OK,sdkResultIntent);
			}
			else{
				setResult(RESULT_CANCELED,sdkResultIntent);
			}
			finish();
		}
	}
	private void startPreview()
	{
		// Preview is not restarted while pausing or finishing, since the camera was released in
		// onPause or the activity is closing.
		if(!mPausing&&!isFinishing())
		{
			mCameraManager.startCameraPreview();
			mStandbyTime = System.currentTimeMillis();
			mStandbyView.setVisibility(View.GONE);	//hide the standby view
			mHandler.sendEmptyMessage(MSG_SHOW_HELP_TOAST);	//show scan help messages	
		}
	}
	
@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results carrying extras are applied; the audio and target settings are written
		// together in one commit.
		if (requestCode==MORE_REQUEST_CODE&&data!=null&&data.getExtras()!=null){
			mAudioOn=data.getExtras().getBoolean("sound_config");
			if (mAudioOn)
				mEditor.putString(SETTING_AUDIO_KEY, SETTING_AUDIO_ON);
			else
				mEditor.putString(SETTING_AUDIO_KEY, SETTING_AUDIO_OFF);
			
			if(mShowScannerTarget){
				// The target string is taken as returned and may be null if More did not set it.
				mSelectedTarget = data.getStringExtra(SETTING_SCANNER_TARGET);
				mEditor.putString(SETTING_SCANNER_TARGET, mSelectedTarget);
				mainView.setOrSwapTarget(mSelectedTarget);
			}
			
			mEditor.commit();
		}
	}
}
