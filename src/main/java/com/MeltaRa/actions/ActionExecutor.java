/*
 * Carries out a decoded ActionData by building and starting Android intents: dial, SMS, MMS,
 * e-mail, contact insert, calendar event, browser or in-app web view, a menu screen, or a note
 * shown as an alert. All state is static, so the listener, the SDK flag and the current context
 * are shared by every caller, and registerListener must run before doAction because most paths end
 * by calling actionFinished. Notes and info toasts are posted through mHandler, and a note signals
 * completion through the listener's dismiss callback instead. Unknown types and failures fall back
 * to opening the action's wpexecurl in a viewer.
 */
package com.MeltaRa.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.util.Log;
import android.widget.Toast;

import com.MeltaRa.AdvancedMenu;
import com.MeltaRa.R;
import com.MeltaRa.WebViewActivity;
import com.MeltaRa.language.LanguageManager;

import java.io.FileOutputStream;

public class ActionExecutor {

	private static String TAG = ActionExecutor.class.getSimpleName();
	/**
	 * Context used by mHandler for dialogs and toasts; doAction stores it just before posting, so
	 * the handler uses whichever caller stored it last.
	 */
	private static Context currentContext;
	
	private static ActionListener mListener;
	
	/**
	 * When set, web views opened by showUrlInWebView start in WebViewActivity's SDK mode.
	 */
	private static boolean mSDK;
	
	private static final char CHAR_SPACE = ' ';
	
	private static final int MESSAGE_ALERT = 0;
	private static final int MESSAGE_TOAST = 1;

	public static void registerListener(ActionListener l){
		mListener =  l;
	}
		
	public static void setSDKMode(boolean sdk){
		mSDK =  sdk;
	}
	
	/**
	 * Built with the no-argument Handler constructor, so its messages run on the looper of the
	 * thread that first loads this class.
	 */
	public static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case MESSAGE_ALERT:
					String title = "";
					String message = "";

					// obj is a two-element array holding the title and then the message, as posted
					// by the note action.
					if (msg.obj != null) {
						title = ((String[]) msg.obj)[0];
						message = ((String[]) msg.obj)[1];
					}
					
					// Short messages are padded with spaces so they look centered in the dialog.
					int optimum_size = 10;
					
					if (message != null)
						if (message.length() < optimum_size) {
							
							int m_length = message.trim().length();
							// Only messages shorter than 10 characters are padded, and the padding
							// is worked out from the trimmed text. Example: "Hi" gives h = (10 -
							// 2) / 2 + 1 = 5, so five spaces go on each side and the result is 12
							// characters long.
							int h = (optimum_size - m_length)/2 + 1;
							
							StringBuffer sb = new StringBuffer();
							for (int i = 0; i < h; i++)
								sb.append(CHAR_SPACE);
							
							sb.append(message.trim());
							
							for (int i = 0; i < h; i++)
								sb.append(CHAR_SPACE);	
							
							message = sb.toString();	
						}
					
					AlertDialog alertDlg = new AlertDialog.Builder(currentContext).setMessage(message)
							.setTitle(title).setCancelable(true).setPositiveButton(
									LanguageManager.getExistingInstance().getString(R.string.cmd_ok, "OK"), null).show();

					// The listener also acts as the dismiss listener, so a note action finishes
					// when the user closes the alert rather than here.
					alertDlg.setOnDismissListener(mListener);
					
					break;
					
				case MESSAGE_TOAST:
					Toast.makeText(currentContext, (String)msg.obj, Toast.LENGTH_LONG).show();
					mListener.actionFinished();
					break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Main method to execute action
	 * @param actiondata
	 * @param context
	 */
	public static void doAction(ActionData actiondata, Context context) {
		// A null action is reported as finished right away.
		if(actiondata == null)
		{
			mListener .actionFinished();
		}
		else
		{
			int systemActionSize = actiondata.getSystemActionSize();
			// System actions run before the main action; only SYSTEM_ACTION_INFO does anything,
			// showing its text as a toast, and other types are skipped.
			for(int i = 0; i < systemActionSize; ++i)
			{
				SystemAction systemaction = actiondata.getSystemActionAt(i);
				int systemActionType = systemaction.getSystemActionType();
				switch(systemActionType)
				{
					case ActionData.SYSTEM_ACTION_INFO:
						currentContext = context;
						SystemInfo sysInfo = (SystemInfo)systemaction;
						String scanURL = sysInfo.getInfo();
						Message toastMsg = mHandler.obtainMessage(MESSAGE_TOAST, scanURL);
						toastMsg.sendToTarget();
						break;
				}
			}
			
			int actionType = actiondata.getActionType();
			// The fallback URL is read from the payload's wpexecurl before the intent starts, so
			// it is already set if starting the intent throws.
			String webActionDefaultURL = null;
			boolean onlyWebActionSupportLocally = false;
			try {
				switch(actionType){
					case ActionData.ACTION_TYPE_TEL:{
						ActionTel tel = (ActionTel)actiondata.getActionData();
						webActionDefaultURL = tel.getWpexecurl();
						Intent sendIntent = new Intent(Intent.ACTION_VIEW);
						sendIntent.setData(Uri.parse("tel:" + tel.getNum()));
						context.startActivity(sendIntent);
						mListener.actionFinished();
						break;
					}
					case ActionData.ACTION_TYPE_CONTACT:{
						ActionContact contact = (ActionContact)actiondata.getActionData();
						webActionDefaultURL = contact.getWpexecurl();
						doContactAction(contact, context);
						break;
					}
					case ActionData.ACTION_TYPE_SMS:{
						ActionSMS persondata = (ActionSMS)actiondata.getActionData();
						webActionDefaultURL = persondata.getWpexecurl();
						Intent sendIntent = new Intent(Intent.ACTION_VIEW);
						sendIntent.putExtra("address", persondata.getNum());
						sendIntent.putExtra("sms_body",  persondata.getText());
						sendIntent.setType("vnd.android-dir/mms-sms");
						context.startActivity(sendIntent);
						mListener.actionFinished();
						break;
					}
					case ActionData.ACTION_TYPE_EMAIL:{
						ActionEmail email = (ActionEmail)actiondata.getActionData();
						webActionDefaultURL = email.getWpexecurl();
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email.getTo()});
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
						sendIntent.putExtra(Intent.EXTRA_TEXT, email.getBody());
						sendIntent.setType("message/rfc822");
						// The chooser lets the user pick among the apps that handle
						// message/rfc822.
						context.startActivity(Intent.createChooser(sendIntent,""));
						mListener.actionFinished();
						break;
					}
					case ActionData.ACTION_TYPE_MMS:{
						ActionMMS persondata = (ActionMMS)actiondata.getActionData();
						webActionDefaultURL = persondata.getWpexecurl();
						Intent sendIntent = new Intent(Intent.ACTION_VIEW);
						sendIntent.putExtra("address", persondata.getNum());
						sendIntent.putExtra("subject", persondata.getSubject());
						sendIntent.putExtra("sms_body", persondata.getBody());
						sendIntent.setType("vnd.android-dir/mms-sms");
						context.startActivity(sendIntent);
						mListener.actionFinished();
						break;
					}
					case ActionData.ACTION_TYPE_WEB:{
						ActionWeb web = (ActionWeb)actiondata.getActionData();
						webActionDefaultURL = web.getWpexecurl();
						if(web.isWebView()){
							showUrlInWebView(web.getUrl(), context);
						}
						else{
							String theURL = web.getUrl();
							
							if (theURL.length() > 6) {
								String httpPrefix = theURL.substring(0, 7);
								// Math.min keeps substring in range for a URL of exactly seven
								// characters.
								String httpsPrefix = theURL.substring(0, Math.min(8, theURL.length()));
								System.out.println(httpPrefix + " " + httpsPrefix);
								if (httpPrefix.equalsIgnoreCase("http://")) {
									theURL =  theURL.replaceFirst(httpPrefix, "http://");
								} else if (httpsPrefix.equalsIgnoreCase("https://")) {
									theURL =  theURL.replaceFirst(httpsPrefix, "https://");
								}
							}
							Intent i = new Intent(Intent.ACTION_VIEW, Uri
									.parse(theURL));
							context.startActivity(i);
						}
						mListener.actionFinished();
						break;
					}
					case ActionData.ACTION_TYPE_CALENDAR:{
						ActionCalendar calendar = (ActionCalendar)actiondata.getActionData();
						Intent intent = new Intent(Intent.ACTION_EDIT);
						intent.setType("vnd.android.cursor.item/event");
						intent.putExtra("beginTime", calendar.getStartdate().getTime());
						intent.putExtra("allDay", false);
						intent.putExtra("endTime", calendar.getEnddate().getTime());
						intent.putExtra("title", calendar.getSummary());
						intent.putExtra("eventLocation", calendar.getLocation());
						context.startActivity(intent);
						mListener.actionFinished();
						break;
					}
					case ActionData.ACTION_TYPE_NOTE:{
						ActionNote note = (ActionNote)actiondata.getActionData();
						webActionDefaultURL = note.getWpexecurl();
						currentContext = context;
						String title = ActionExecutor.getStringNotNull(note.getTitle());
						String message = ActionExecutor.getStringNotNull(note.getMessage());
						// Completion is left to the alert's dismiss callback, so actionFinished is
						// not called here.
						mHandler.obtainMessage(MESSAGE_ALERT, new String[]{title, message}).sendToTarget();
						break;
					}
					case ActionData.ACTION_TYPE_MENU:{
						ActionMenu menu = (ActionMenu)actiondata.getActionData();
						doMenuAction(menu, context);
						break;
					}
					default:
						Log.i(TAG, "Unknown action type: " + actionType);
						// Unknown types take the same fallback path below as an exception does.
						onlyWebActionSupportLocally = true;
				}
			} catch (Exception e) {
				Log.i("ActionE", e.toString());
				onlyWebActionSupportLocally = true;
			}
			
			// The fallback opens wpexecurl in a viewer; if that fails too, the error is printed
			// and the listener is still told that the action finished.
			if (onlyWebActionSupportLocally) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webActionDefaultURL));
					context.startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}

				mListener.actionFinished();
			}
		}
	}

	private static void showUrlInWebView(String webUrl, Context context) {
		if (webUrl != null) {
			Intent intent = new Intent();
			intent.setClass(context, WebViewActivity.class);
			intent.setData(Uri.parse(webUrl));
			if(mSDK)intent.putExtra(WebViewActivity.SDK_MODE, true);

			// Inside a WebViewActivity the new page is started for result with WEB_VIEW_REQUEST,
			// so a scan command in it can close the parent as well.
			if (context instanceof WebViewActivity)
				((WebViewActivity) context).startActivityForResult(intent,
						WebViewActivity.WEB_VIEW_REQUEST);
			else
				context.startActivity(intent);

			// The listener is told the action finished as soon as the activity is launched, and
			// also when the URL is null.
			mListener.actionFinished();		}
		else {
			mListener.actionFinished();
		}
	}
	
	
	private static void doMenuAction(ActionMenu scanmenu, Context context)
	{
		// A null menu finishes at once; otherwise the menu screen is launched, and actionFinished
		// is not called when that succeeds.
		if(scanmenu == null)
		{
			mListener.actionFinished();
		}
		else
		{
			startListActivity(scanmenu, context);
		}
	}	
	
	private static void startListActivity(ActionMenu scanmenu, Context listContext)
	{
		Intent intent = new Intent();
		intent.setClass(listContext,AdvancedMenu.class);
		// The menu goes to AdvancedMenu by file name: the XML is first written to app-private
		// storage under that name, and the screen starts only if the write succeeds.
		intent.putExtra(AdvancedMenu.MENUCODE_EXTRA_FILE, LanguageManager.MENUCODE_XML_NAME);
		
		if (saveMenuCodeToXml(scanmenu.getCodeXml(), listContext))
			listContext.startActivity(intent);
		else
			mListener.actionFinished();
	}
	
	/**
	 * Returns false for empty data, a null context or any exception, a null string included; the
	 * bytes use the platform default charset, and MODE_PRIVATE replaces any earlier file.
	 */
	private static boolean saveMenuCodeToXml(String dataToWrite, Context listContext){
		boolean status = false;
		try{
			if (dataToWrite.length() > 0 && listContext != null)
			{
				try (FileOutputStream fos = listContext.openFileOutput(LanguageManager.MENUCODE_XML_NAME, Context.MODE_PRIVATE)) {
					fos.write(dataToWrite.getBytes());
				}
				status = true;
			}
		}catch(Exception ex){
			status = false;
		}
		return status;
	}

	
	private static void doContactAction(ActionContact contact, Context context){

		// Opens the legacy Contacts.People insert screen, filled from the payload with empty
		// fields left out.
		Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);
		
		String fulname = contact.getName();
		// The name falls back in order: the full name, then first and last joined by a space, then
		// whichever one is present, then empty; e.g. fname "Ann" with a null lname gives "Ann".
		if(fulname == null || fulname.length() == 0)
		{
			String fname = contact.getFname();
			String lname = contact.getLname();
			boolean isFname = fname != null && fname.length() > 0;
			boolean isLname = lname != null && lname.length() > 0;
			
			if(isFname && isLname){
				fulname = fname + " " + lname;
			}
			else if(isFname){
				fulname = fname;
			}
			else if(isLname){
				fulname = lname;
			}
		}
		
		if (fulname == null) fulname = "";
		
		intent.putExtra(Contacts.PeopleColumns.NAME, fulname);	
		// Phones fill the primary, secondary and tertiary slots in the order mobile, home, work,
		// skipping empty ones; e.g. with no mobile, home becomes primary and work secondary.
		int phoneCounter = 0;
	
		String cel = contact.getTelcel();
		if(cel != null && cel.length() > 0){
			intent.putExtra("phone", cel);
			intent.putExtra("phone_type", Contacts.PhonesColumns.TYPE_MOBILE);
			++phoneCounter;
		}
		
		String home = contact.getTelhome();
		if(home != null && home.length() > 0){
			if(phoneCounter == 0)
			{
				intent.putExtra("phone", home);
				intent.putExtra("phone_type", Contacts.PhonesColumns.TYPE_HOME);
			}
			else
			{
				intent.putExtra("secondary_phone", home);
				intent.putExtra("secondary_phone_type", Contacts.PhonesColumns.TYPE_HOME);
			}
			
			++phoneCounter;
		}
		
		String work = contact.getTelwork();
		if(work != null && work.length() > 0){
			if(phoneCounter == 0)
			{
				intent.putExtra("phone", work);
				intent.putExtra("phone_type", Contacts.PhonesColumns.TYPE_WORK);
			}
			else if(phoneCounter == 1)
			{
				intent.putExtra("secondary_phone", work);
				intent.putExtra("secondary_phone_type", Contacts.PhonesColumns.TYPE_WORK);
			}
			else
			{
				intent.putExtra("tertiary_phone", work);
				intent.putExtra("tertiary_phone_type", Contacts.PhonesColumns.TYPE_WORK);
			}
		}


		String company = contact.getCompany();
		if(company != null && company.length() > 0){
			intent.putExtra(Contacts.OrganizationColumns.COMPANY, company);
		}
		
		String jobtitle = contact.getJobtitle();
		if(jobtitle != null && jobtitle.length() > 0){
			intent.putExtra("job_title", jobtitle);
		}
		
		/*
		 * It is possible to add just the Main and the Additional email
		 */

		int emailCounter = 0;
		
		String email = contact.getEmail();
		if(email != null && email.length() > 0){
			intent.putExtra("email", email);
			++emailCounter;
		}
		
		String email2 = contact.getEmail2();
		if(email2 != null && email2.length() > 0){
			if(emailCounter == 0)
			{
				intent.putExtra("email", email2);
			}
			else
			{
				intent.putExtra("secondary_email", email2);
			}
		}		

		String address = contact.getAddress();
		if(address == null || address.length() == 0) //without a full address, build it from its parts
		{
			// Each part present is followed by a space, so a built address keeps a trailing space;
			// if all parts are null it stays empty and no postal extra is added.
			StringBuffer sbuff = new StringBuffer();		
			String st = contact.getStaddr1();
			if(st != null)sbuff.append(st).append(" ");
			String st2 = contact.getStaddr2();
			if(st2 != null)sbuff.append(st2).append(" ");
			String city = contact.getCity();
			if(city != null)sbuff.append(city).append(" ");
			String state = contact.getState();
			if(state != null)sbuff.append(state).append(" ");


			String zip = contact.getZip();
			if(zip != null)sbuff.append(zip).append(" ");
			String country = contact.getCountry();
			if(country != null)sbuff.append(country).append(" ");
			address = sbuff.toString();
		}
		
		if(address != null && address.length() > 0){
			intent.putExtra("postal", address);
		}
	
		String notes = contact.getNotes();
		String website = contact.getWebsite();
		if(website == null)website = "";
		if(notes == null)notes = "";
		// Notes and website are joined by a newline and always sent, so a contact with neither
		// gets a lone newline.
		String notesAll = notes + "\n" + website;
		intent.putExtra(Contacts.People.NOTES, notesAll);

		context.startActivity(intent);
		mListener.actionFinished();		
	}

	private static String getStringNotNull(String val) {
		return val == null ? "" : val;
	}
	
}
