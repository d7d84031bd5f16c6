/*
 * Collects an optional gender and age-range answer from radio buttons, sends it as query
 * parameters on a resolver URL, and then moves on to the scanner activity. Submit builds
 * mSurveyResult and posts MSG_SURVEY_SUBMIT_RESULT to SurveyHandler, which builds the URL and
 * calls networkHelper. NetworkModule then calls back receiveResponse, which parses the XML reply
 * into mProfRespStatus and mProfRespMsg before posting MSG_DATA_SENT_RESULTS so the handler can
 * act on them. Skip bypasses the network and writes launch-count preferences instead. All dialog
 * and toast work is routed through mHandler, and onStop drops any queued messages and the progress
 * dialog.
 */
package com.MeltaRa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.network.NetworkModule;
import com.MeltaRa.network.NetworkModuleListener;

import java.io.InputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Survey extends SLMainFlowActivity
implements View.OnClickListener, 
NetworkModuleListener, CompoundButton.OnCheckedChangeListener
{
	//dialogs
	private final static int DIALOG_NO_DATA =0;
	/**
	 * Holds whatever onCreateDialog built last, or null for an unknown id; getCurrentDialog
	 * exposes it.
	 */
	private Dialog mDialog = null;

	// Handler
	private static final int MSG_SURVEY_SUBMIT_RESULT = 101;
	/**
	 * Each code below selects one branch of SurveyHandler.handleMessage; onStop removes all five
	 * from the queue.
	 */
	private static final int MSG_SHOW_PROGRESS_DIALOG = 102;
	private static final int MSG_HIDE_PROGRESS_DIALOG = 103;
	private static final int MSG_SHOW_NET_ERROR_TOAST = 104;
	private static final int MSG_DATA_SENT_RESULTS = 105;

	/**
	 * Compared with the text of the "code" element in the reply, not with a real HTTP status line;
	 * any other value, including the empty string left by a failed parse, counts as failure.
	 */
	private static final String HTTP_STATUS_200 = "200";

	// xml tags
	private static final String XML_TAG_SYSTEM = "system";
	/**
	 * The reply is read as system elements with a type attribute; only those typed "status" are
	 * used, and their element children carry a name attribute of "code" or "message".
	 */
	private static final String XML_TAG_SYSTEM_TYPE = "type";
	private static final String XML_TAG_SYSTEM_CODE = "code";
	private static final String XML_TAG_SYSTEM_MSG = "message";
	private static final String XML_TAG_SYSTEM_STATUS = "status";
	private static final String XML_TAG_SYSTEM_NAME = "name";

	private SurveyHandler mHandler;
	private ProgressDialog mProgressDialog;
	/**
	 * True from networkHelper until receiveResponse finishes; the back-key handler cancels the
	 * request only while this is set.
	 */
	private boolean mNetWorkRunning;
	/**
	 * Query fragment such as "gender=txt_gender_male&agerange=txt_survey_ages_2"; empty after Skip
	 * or after a submit with nothing checked.
	 */
	private String mSurveyResult = "";
	/**
	 * Both are reset to "" by HandleProfileResponse and read by the handler only after
	 * MSG_DATA_SENT_RESULTS.
	 */
	private String mProfRespStatus;
	private String mProfRespMsg;

	/**
	 * Only DIALOG_NO_DATA is built; any other id returns null. The OK button's empty listener just
	 * lets the dialog close.
	 */
	protected Dialog onCreateDialog(int id)
	{
		mDialog = null;

		if ( id == DIALOG_NO_DATA )
		{
			mDialog = new AlertDialog.Builder(this)
			.setTitle("")
			.setMessage(getStringResource(R.string.msg_survey_nodata,"No data has been selected.  Please enter or click Skip below."))
			.setNegativeButton(getStringResource(R.string.cmd_ok,"OK"),
					new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) { }
			}
			)
			.create();
		}
		return mDialog;
	}

	/**
	 * Created in onCreate without a looper argument, so it runs messages on that thread's looper;
	 * network callbacks post here instead of touching views directly.
	 */
	private class SurveyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_SURVEY_SUBMIT_RESULT :
				// The URL is built when the message is handled, so it uses the latest
				// mSurveyResult and the current location fix.
				String url = getSurveyUrl(mSurveyResult);
				networkHelper(url);
				break;
			case MSG_SHOW_PROGRESS_DIALOG :

				mProgressDialog.setMessage(getStringResource(R.string.text_contacting, ""));
				ShowProgressDialog();
				break;
			case MSG_SHOW_NET_ERROR_TOAST :
				Toast.makeText(Survey.this, getStringResource(R.string.msg_network_error_resp),
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_HIDE_PROGRESS_DIALOG :
				HideProgressDialog();

				break;
			case MSG_DATA_SENT_RESULTS :
				// On success the launch count is set to -1 and committed before the scanner
				// starts; any other code, for example "500" or "", shows a toast and keeps the
				// user on the survey so they can retry.
				if (HTTP_STATUS_200.equals(mProfRespStatus)){
					SharedPreferences.Editor editor =
						PreferenceManager.getDefaultSharedPreferences(Survey.this).edit();
					editor.putInt(LanguageManager.APP_LAUNCH_COUNT, -1);
					editor.commit();
					// no error, start scanner
					startScannerActivity();
				}
				else{
					// mProfRespMsg can be null when the message element had no children, since
					// getNodeValue returns null then.
					if (mProfRespMsg==null||mProfRespMsg.length()==0){
						mProfRespMsg = getStringResource(R.string.msg_network_error_resp);
					}
					Toast.makeText(Survey.this, mProfRespMsg, 
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/*
	 * onCreate()
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.survey);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mHandler = new SurveyHandler();
		// Cleared so the back-key handler doesn't cancel a request that was never started.
		mNetWorkRunning = false;

		// Every option reports to onCheckedChanged, which enforces one choice per question in
		// code.
		RadioButton rggenderfemale =(RadioButton)findViewById(R.id.genderfemale);
		rggenderfemale.setOnCheckedChangeListener(this);
		RadioButton rggendermale =(RadioButton)findViewById(R.id.gendermale);
		rggendermale.setOnCheckedChangeListener(this);

		RadioButton rbage1 =(RadioButton)findViewById(R.id.surveyage1);
		rbage1.setOnCheckedChangeListener(this);

		RadioButton rbage2 =(RadioButton)findViewById(R.id.surveyage2);
		rbage2.setOnCheckedChangeListener(this);

		RadioButton rbage3 =(RadioButton)findViewById(R.id.surveyage3);
		rbage3.setOnCheckedChangeListener(this);

		RadioButton rbage4 =(RadioButton)findViewById(R.id.surveyage4);
		rbage4.setOnCheckedChangeListener(this);

		RadioButton rbage5 =(RadioButton)findViewById(R.id.surveyage5);
		rbage5.setOnCheckedChangeListener(this);

		RadioButton rbage6 =(RadioButton)findViewById(R.id.surveyage6);
		rbage6.setOnCheckedChangeListener(this);

		Button btnskip =(Button) findViewById(R.id.surveybtnskip);
		btnskip.setOnClickListener(this);

		Button btnsubmit = (Button)findViewById(R.id.surveybtnsubmit);
		btnsubmit.setOnClickListener(this);

		// Labels are replaced with LanguageManager strings after the listeners are wired.
		updateLangText();

		setTitle(LanguageManager.getInstance(this).getString(R.string.screen_survey_title, ""));
	}

	/**
	 * Reacts only to a button becoming checked; clearing the others fires this again with
	 * isChecked false, which falls through, so there is no recursion. For example, checking
	 * surveyage2 clears ages 1, 3, 4, 5 and 6 but leaves gender alone.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			int id = buttonView.getId();
			if (id == R.id.genderfemale) {
				uncheckRaidoButtons(R.id.gendermale);
			} else if (id == R.id.gendermale){
				uncheckRaidoButtons(R.id.genderfemale);
			} else if(id == R.id.surveyage1){
				uncheckRaidoButtons(R.id.surveyage4);
				uncheckRaidoButtons(R.id.surveyage2);
				uncheckRaidoButtons(R.id.surveyage3);
				uncheckRaidoButtons(R.id.surveyage5);
				uncheckRaidoButtons(R.id.surveyage6);
			} else if(id == R.id.surveyage4){
				uncheckRaidoButtons(R.id.surveyage1);
				uncheckRaidoButtons(R.id.surveyage2);
				uncheckRaidoButtons(R.id.surveyage3);
				uncheckRaidoButtons(R.id.surveyage5);
				uncheckRaidoButtons(R.id.surveyage6);
			} else if(id == R.id.surveyage2){
				uncheckRaidoButtons(R.id.surveyage5);
				uncheckRaidoButtons(R.id.surveyage1);
				uncheckRaidoButtons(R.id.surveyage3);
				uncheckRaidoButtons(R.id.surveyage4);
				uncheckRaidoButtons(R.id.surveyage6);
			} else if(id == R.id.surveyage5){
				uncheckRaidoButtons(R.id.surveyage2);
				uncheckRaidoButtons(R.id.surveyage1);
				uncheckRaidoButtons(R.id.surveyage3);
				uncheckRaidoButtons(R.id.surveyage4);
				uncheckRaidoButtons(R.id.surveyage6);
			} else if(id == R.id.surveyage3){
				uncheckRaidoButtons(R.id.surveyage6);
				uncheckRaidoButtons(R.id.surveyage1);
				uncheckRaidoButtons(R.id.surveyage2);
				uncheckRaidoButtons(R.id.surveyage4);
				uncheckRaidoButtons(R.id.surveyage5);
			} else if(id == R.id.surveyage6){
				uncheckRaidoButtons(R.id.surveyage3);
				uncheckRaidoButtons(R.id.surveyage1);
				uncheckRaidoButtons(R.id.surveyage2);
				uncheckRaidoButtons(R.id.surveyage4);
				uncheckRaidoButtons(R.id.surveyage5);
			}
		}
	}

	/**
	 * Changes a button only if it is checked, so an already-clear button is left as it is.
	 */
	private void uncheckRaidoButtons(int id){
		RadioButton rb =(RadioButton)findViewById(id);
		if (rb.isChecked()){
			rb.setChecked(false);
		}

	}

	/**
	 * Returns the checked gender button's id, with female tested first, or 0 when neither is
	 * checked; onClick treats 0 as no answer.
	 */
	private int getCheckGenderRadioButton(){
		return ((RadioButton)findViewById(R.id.genderfemale)).isChecked() ?
				R.id.genderfemale
		: ((RadioButton)findViewById(R.id.gendermale)).isChecked() ?
				R.id.gendermale
				: 0;
	}

	/**
	 * Same as the gender check, tested in order from age 1 to age 6; returns 0 when no age is
	 * chosen.
	 */
	private int getCheckAgeRadioButton(){
		return ((RadioButton)findViewById(R.id.surveyage1)).isChecked() ?
				R.id.surveyage1
		: ((RadioButton)findViewById(R.id.surveyage2)).isChecked() ?
				R.id.surveyage2
				: ((RadioButton)findViewById(R.id.surveyage3)).isChecked() ?
						R.id.surveyage3
						: ((RadioButton)findViewById(R.id.surveyage4)).isChecked() ?
								R.id.surveyage4
								: ((RadioButton)findViewById(R.id.surveyage5)).isChecked() ?
										R.id.surveyage5
										: ((RadioButton)findViewById(R.id.surveyage6)).isChecked() ?
												R.id.surveyage6
												: 0;
	}

	/*
	 * onClick()
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View view)
	{
		if (view.getId()==R.id.surveybtnskip)
		{
			// Skip sends nothing; it resets the launch count to 0 and reloads the profile launch
			// limit from conf_prof_reset_num.
			mSurveyResult = "";
			SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putInt(LanguageManager.APP_LAUNCH_COUNT, 0);
			try{
				// If that resource isn't an integer, the exception is swallowed and only the count
				// is committed.
				editor.putInt(LanguageManager.APP_PROFILE_LAUNCH_LIMIT, 
						Integer.parseInt(getResources().getString(R.string.conf_prof_reset_num)));
			}catch(Exception e){

			}
			editor.commit();
			startScannerActivity();
		}    	

		else
			if (view.getId()==R.id.surveybtnsubmit)
			{
				// Submitting needs just one answer; for example, only female checked gives
				// "gender=txt_gender_female&agerange=".
				boolean gender_empty = false;
				boolean age_empty = false;

				mSurveyResult = "gender=";

				int checkedGender = getCheckGenderRadioButton();
				if (checkedGender == R.id.genderfemale){
					mSurveyResult += "txt_gender_female";
				}else if (checkedGender == R.id.gendermale){
					mSurveyResult += "txt_gender_male";
				}else{
					gender_empty = true;
				}

				mSurveyResult += "&agerange=";
				int checkedAge = getCheckAgeRadioButton();
				try{
					if (checkedAge == R.id.surveyage1){
						// URLEncoder.encode with "utf-8" declares UnsupportedEncodingException; it
						// throws before the append, so nothing is added and the age counts as
						// empty.
						mSurveyResult += URLEncoder.encode("txt_survey_ages_1", "utf-8");
					}else if (checkedAge == R.id.surveyage2){
						mSurveyResult += URLEncoder.encode("txt_survey_ages_2", "utf-8");
					}else if (checkedAge == R.id.surveyage3){
						mSurveyResult += URLEncoder.encode("txt_survey_ages_3", "utf-8");
					}else if (checkedAge == R.id.surveyage4){
						mSurveyResult += URLEncoder.encode("txt_survey_ages_4", "utf-8");
					}else if (checkedAge == R.id.surveyage5){
						mSurveyResult += URLEncoder.encode("txt_survey_ages_5", "utf-8");
					}else if (checkedAge == R.id.surveyage6){
						mSurveyResult += URLEncoder.encode("txt_survey_ages_6", "utf-8");
					}else{
						age_empty = true;
					}
				}catch(Exception e){
					age_empty = true;
				}

				// Only when both answers are missing is the result cleared and the dialog shown.
				if (gender_empty && age_empty){
					mSurveyResult = "";
					showDialog(DIALOG_NO_DATA);
				}else{
					// Posting defers building the URL and starting the request to SurveyHandler.
					mHandler.sendEmptyMessage(MSG_SURVEY_SUBMIT_RESULT);
				}
			}
	}//end onClick()

	protected void onStart()
	{
		super.onStart();
		// The page view is logged only in portrait.
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
		{	
			SLFlurryManager.getInstance(this).logPageView("survey");
		}

		// onStop nulls the dialog, so each start creates a fresh one here.
		CreateProgressDialog();

	}//end onStart()

	protected void onStop()
	{
		if (mProgressDialog!=null)
		{
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
		SLLocationManager.getInstance(this).stop();
		// Messages already queued are discarded, so a pending result can't start the scanner after
		// the activity stops.
		mHandler.removeMessages(MSG_SHOW_PROGRESS_DIALOG);
		mHandler.removeMessages(MSG_DATA_SENT_RESULTS);
		mHandler.removeMessages(MSG_HIDE_PROGRESS_DIALOG);
		mHandler.removeMessages(MSG_SHOW_NET_ERROR_TOAST);
		mHandler.removeMessages(MSG_SURVEY_SUBMIT_RESULT);
		super.onStop();
	}

	/**
	 * Initiates the Progress Dialog
	 */
	private void CreateProgressDialog(){

		// An existing dialog is reused, but the key listener below is attached again on every
		// call.
		if ( mProgressDialog == null )
		{
			mProgressDialog = new ProgressDialog(Survey.this);
		}
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			// Back on the progress dialog cancels a running request and unregisters this listener
			// so receiveResponse won't follow. It then hides the dialog and consumes the key;
			// other keys return false so default handling continues.
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				boolean ret = false;

				// if this is our profile dialog and we hit the BACK key, then setup to cancel
				// the profile request

				if ( (dialog.equals(mProgressDialog)) && (keyCode == KeyEvent.KEYCODE_BACK) )
				{
					if ( mNetWorkRunning ){
						NetworkModule.getInstance().cancelCurrent();
					}
					NetworkModule.getInstance().unregListener(Survey.this);
					mNetWorkRunning = false;
					mProgressDialog.hide();
					ret = true;
				}
				return ret;
			}
		});

	}//end CreateProgressDialog

	/**
	 * Each label takes its text from LanguageManager with an empty default; only the secure-info
	 * line has an English fallback.
	 */
	private void updateLangText(){
		TextView surveythankstxt =((TextView)findViewById(R.id.surveythanks));
		surveythankstxt.setText(LanguageManager.getInstance(this).getString(R.string.txt_survey_thanks, ""));

		TextView surveygendertxt =((TextView)findViewById(R.id.surveygender));
		surveygendertxt.setText(LanguageManager.getInstance(this).getString(R.string.txt_survey_gender, ""));

		RadioButton genderfemalerb =(RadioButton)findViewById(R.id.genderfemale);
		genderfemalerb.setText(LanguageManager.getInstance(this).getString(R.string.txt_gender_female, ""));

		RadioButton gendermalerb =(RadioButton)findViewById(R.id.gendermale);
		gendermalerb.setText(LanguageManager.getInstance(this).getString(R.string.txt_gender_male, ""));

		TextView surveyagetxt =((TextView)findViewById(R.id.surveyage));  
		surveyagetxt.setText(LanguageManager.getInstance(this).getString(R.string.txt_survey_ages, ""));

		RadioButton age1rb =(RadioButton)findViewById(R.id.surveyage1);
		age1rb.setText(LanguageManager.getInstance(this).getString(R.string.txt_survey_ages_1, ""));

		RadioButton age2rb =(RadioButton)findViewById(R.id.surveyage2);
		age2rb.setText(LanguageManager.getInstance(this).getString(R.string.txt_survey_ages_2, ""));

		RadioButton age3rb =(RadioButton)findViewById(R.id.surveyage3);
		age3rb.setText(LanguageManager.getInstance(this).getString(R.string.txt_survey_ages_3, ""));

		RadioButton age4rb =(RadioButton)findViewById(R.id.surveyage4);
		age4rb.setText(LanguageManager.getInstance(this).getString(R.string.txt_survey_ages_4, ""));

		RadioButton age5rb =(RadioButton)findViewById(R.id.surveyage5);
		age5rb.setText(LanguageManager.getInstance(this).getString(R.string.txt_survey_ages_5, ""));

		RadioButton age6rb =(RadioButton)findViewById(R.id.surveyage6);
		age6rb.setText(LanguageManager.getInstance(this).getString(R.string.txt_survey_ages_6, ""));

		Button btnskip =(Button) findViewById(R.id.surveybtnskip);
		btnskip.setText(LanguageManager.getInstance(this).getString(R.string.cmd_skip, ""));

		Button btnsubmit = (Button)findViewById(R.id.surveybtnsubmit);
		btnsubmit.setText(LanguageManager.getInstance(this).getString(R.string.cmd_submit, ""));

		TextView surveysucertxt = ((TextView)findViewById(R.id.surveyinfosecure));		 
		surveysucertxt.setText(LanguageManager.getInstance(this).getString(R.string.txt_survey_secure_info, "Information is completely anonymous & secure."));
	}

	/**
	 * Appends with "&", so the resolver URL is expected to already carry a query. Example:
	 * resolver R and app id A give "R&appid=A&action=userprofile&gender=...&agerange=...", and
	 * "&latitude=..&longitude=.." is added only when a current fix exists.
	 */
	private String getSurveyUrl(String result)
	{
		String url = SDKManager.getInstance(this).getResolverUrlSB();
		String appid = SDKManager.getInstance(this).getAppId();

		url+="&appid=";
		url+=appid;
		url+="&action=userprofile";
		url+="&";
		url+=result;

		String locString = "";
		Location loc = SLLocationManager.getInstance(this).getCurrentLocation();
		if ( loc != null )
		{
			locString = "&latitude=" + loc.getLatitude()+"&longitude="+loc.getLongitude();
		}
		url += locString;

		return url;
	}


	/**
	 * Shows the progress dialog
	 */
	private void ShowProgressDialog()
	{
		if ( mProgressDialog != null )
		{
			mProgressDialog.show();
		}
	}

	/**
	 * Hides the progress dialog
	 */
	private void HideProgressDialog()
	{
		if (mProgressDialog!=null)
		{
			mProgressDialog.hide();
		}
	}

	/**
	 * The listener is registered and the flag set before sendRequest, so an early response finds
	 * both in place.
	 */
	private void networkHelper(String url){

		mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS_DIALOG);
		NetworkModule.getInstance().setListener(this);
		mNetWorkRunning = true;
		NetworkModule.getInstance().sendRequest(url);
	}

	/**
	 * The hide message is posted first on both paths. Status -1 with an exception shows only the
	 * network toast; anything else is parsed, and a null or unreadable stream leaves an empty
	 * status, which the handler treats as failure.
	 */
	public void receiveResponse(InputStream is, Exception exception, int status) {
		mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS_DIALOG);
		// -1 signals a network I/O failure
		if ( (status == -1) && (exception != null)){
			mHandler.sendEmptyMessage(MSG_SHOW_NET_ERROR_TOAST);
		}else{
			HandleProfileResponse(is);

			mHandler.sendEmptyMessage(MSG_DATA_SENT_RESULTS);
		}
		mNetWorkRunning = false;
	}

	/**
	 * Status and message start as "" so that a parse that fails partway still reads as failure;
	 * the stream is closed in finally whether parsing succeeds or not.
	 */
	private void HandleProfileResponse(InputStream is){
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// refuse DOCTYPE declarations so no external entities are resolved
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
		}
		factory.setExpandEntityReferences(false);
		mProfRespStatus = "";
		mProfRespMsg = "";
		try {
			// use the factory to create a documentbuilder
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.parse(is);
			// get the "system" tag that has got the response status
			NodeList systemsets = doc.getElementsByTagName(XML_TAG_SYSTEM);
			// get the no of sytems tags
			int codesetSize = (systemsets == null ? 0 : systemsets.getLength());
			// iterate each system
			for (int i = 0; i < codesetSize; i++) {
				// get one system block
				Node systemset = systemsets.item(i);
				// A system element without a type attribute makes getNamedItem return null; the
				// exception ends parsing in the outer catch, keeping any values already read.
				String type = systemset.getAttributes().getNamedItem(XML_TAG_SYSTEM_TYPE)
				.getNodeValue();
				if (XML_TAG_SYSTEM_STATUS.equals(type)) {
					// get the list of status node (code, message)
					NodeList properties = systemset.getChildNodes();
					int properSize = (properties == null ? 0 : properties.getLength());
					for (int j = 0; j < properSize; j++){
						Node propertie = properties.item(j);
						if (propertie.getNodeType() != Node.ELEMENT_NODE)
							continue;	// whitespace between the elements
						// Likewise, a child element without a name attribute ends parsing at that
						// point.
						String title = propertie.getAttributes().getNamedItem(XML_TAG_SYSTEM_NAME).getNodeValue();
						if(XML_TAG_SYSTEM_CODE.equals(title))
							mProfRespStatus = Survey.this.getNodeValue(propertie);
						else if(XML_TAG_SYSTEM_MSG.equals(title))
							mProfRespMsg = Survey.this.getNodeValue(propertie);
					}
				}
			}// end of  parsing the xml
		}catch (Exception e) {
		}finally{
			if (is!=null)
			{
				try{
					is.close();
				}catch(Exception e){

				}
			}
		}
	}

	/**
	 * Joins the values of all child nodes, for text split across several nodes; returns null for a
	 * missing node or one with no children.
	 */
	private String getNodeValue(Node node){
		String s = null;
		if ((node != null)&&(node.hasChildNodes())){
			NodeList list = node.getChildNodes();
			int length = list.getLength();
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < length; i++){
				buff.append(list.item(i).getNodeValue());
			}
			s = buff.toString();
		}
		return s;
	}

	/**
	 * finish() removes the survey so Back from the scanner doesn't return to it.
	 */
	private void startScannerActivity(){
		// Go to the MeltaRa activity (the scanner view)
		Intent intent = new Intent(this,MeltaRa.class);
		intent.putExtra("source","Elveren");
		startActivity(intent);

		// we don't want this activity anymore
		finish();

	}

    /**
     * Builds the URL from the current answers and location each time it is called, without sending
     * anything.
     */
    public String getSurveyRequestUrl() {
        return getSurveyUrl(mSurveyResult);
    }
    
    /**
     * May be null if no dialog has been created yet.
     */
    public Dialog getCurrentDialog() {
        return mDialog;
    }
}
