/*
 * Builds one list row in code: an icon on the left, a vertical column with a large single-line
 * title over a smaller single-line info line, and a share button on the right. Setters fill each
 * part. A null title or info text hides that line, and a string icon key picks a bundled drawable.
 * The row also carries per-record data (resolver URL, delete URL, record type) that callers set
 * while binding and read back on click or delete.
 */
package com.MeltaRa.lists;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MeltaRa.R;
import com.MeltaRa.sharing.ShareButton;
import com.MeltaRa.sharing.ShareButton.ShareButtonListener;
import com.MeltaRa.sharing.ShareData;

public class CustomListItem extends LinearLayout {
	
	private static final String ICON_CALENDAR = "icon_calendar";
	private static final String ICON_CONTACT = "icon_contact";
	private static final String ICON_EMAIL = "icon_email";
	private static final String ICON_LOTTO = "icon_lotto";
	private static final String ICON_MENU = "icon_menu";
	private static final String ICON_MMS = "icon_mms";
	private static final String ICON_NOTE = "icon_note";
	private static final String ICON_SC = "icon_sc";
	private static final String ICON_SMS = "icon_sms";
	private static final String ICON_TEL = "icon_tel";
	private static final String ICON_WEB = "icon_web";
	private static final String ICON_1D = "icon_1d";
	private static final String ICON_TWITTER = "icon_twitter";
	private static final String ICON_OS = "icon_os";
	private static final String ICON_ADVMENU = "icon_advmenu";
	private static final String ICON_PENDING = "icon_pending";
	

   private TextView mTitle;
   private TextView mInfo;
   private LinearLayout llayout;
   private ImageView mIcon;
   /**
    * Resolver and delete URLs are stored as copies made by setResolverURL and setDeleteURL; both
    * stay null until those setters run.
    */
   private String mResolverURL;
   private String mDeleteURL;
   /**
    * Record type as given by the caller; this class only stores and returns it.
    */
   private int mRecordType;
   private ShareButton mShareBtn;
   
   
   
   public CustomListItem(Context context) { 
  
	   super(context);
	   
	   this.setOrientation(LinearLayout.HORIZONTAL);
	   
	   this.setGravity(Gravity.CENTER_VERTICAL);
	       
	   LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			                               LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	   // 10 px left and right margins separate the icon from the row edge and from the text
	   // column.
	   params.setMargins(10,0,10,0);
	       
	   mIcon = new ImageView(context);
	   mIcon.setLayoutParams(params);
	   mIcon.setPadding(5,5,5,5);
	     
	  this.addView(mIcon, params);  

	  llayout = new LinearLayout(context);
	  llayout.setOrientation(LinearLayout.VERTICAL);
	  
	  LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
			  LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
	  llayout.setLayoutParams(lparams);
	  llayout.setPadding(10,5,10,5);
	  
	  mTitle = new TextView(context);
	  mTitle.setTextSize(22);
	  mTitle.setTextColor(Color.BLACK);
	  mTitle.setLayoutParams(new LinearLayout.LayoutParams(
              LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	  mTitle.setSingleLine(true);
	  // A single line with an end ellipsis keeps every row one title line high, whatever the text
	  // length.
	  mTitle.setEllipsize(TruncateAt.END);  
	  llayout.addView(mTitle); 
	    
	  mInfo = new TextView(context);
	  mInfo.setTextSize(13);
	  mInfo.setTextColor(Color.BLACK);
	  mInfo.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	  mInfo.setSingleLine(true);
	  mInfo.setEllipsize(TruncateAt.END); 
	  llayout.addView(mInfo);          
	  this.addView(llayout);
	            
	   mShareBtn = new ShareButton(context);
	   this.addView(mShareBtn);
	    
	    // Lets the row show pressed and focused states taken from its children.
	    this.setAddStatesFromChildren(true);
	             
   }
   
   public void setTitleText(String text) {
  
	   // Null hides the title with GONE so the info line moves up; any non-null text, even empty,
	   // shows it again, which matters when rows are reused.
	   if(text==null)
		   mTitle.setVisibility(View.GONE);
	   else
	   {
		   mTitle.setVisibility(View.VISIBLE);
		   mTitle.setText(text);
	   }
   }
   
   public String getTitleText() {
	   
	   String tmp = "";
	   
	   // Any exception while reading the text is swallowed, leaving the empty-string default as
	   // the result.
	   try{
		   tmp = mTitle.getText().toString();
	   }
	   catch(Exception e){
		   
	   }
	   
	   return tmp;
   }
   
   public void setInfoText(String text) {
  
	   if(text==null)
		   mInfo.setVisibility(View.GONE);
	   else
	   {
		   mInfo.setVisibility(View.VISIBLE);
           mInfo.setText(text);
	   }
   }
   

   public void setIconResource(int id) {
  
      mIcon.setImageResource(id);
   }
   
   /**
    * Maps a fixed set of icon keys to drawables by exact, case-sensitive comparison; any other
    * key, for example "icon_foo", falls back to R.drawable.icon_qm. A null key throws
    * NullPointerException at the first equals call.
    */
   public void setIconResource(String imgname) {
   	  
      if (imgname.equals(ICON_CALENDAR))
         mIcon.setImageResource(R.drawable.icon_calendar);
      else if (imgname.equals(ICON_CONTACT))
         mIcon.setImageResource(R.drawable.icon_contact);
   	  else if (imgname.equals(ICON_EMAIL))
         mIcon.setImageResource(R.drawable.icon_email);
   	  else if (imgname.equals(ICON_LOTTO))
         mIcon.setImageResource(R.drawable.icon_lotto);
   	  
   	  else if (imgname.equals(ICON_MENU))
         mIcon.setImageResource(R.drawable.icon_menu);
   	  else if (imgname.equals(ICON_MMS))
         mIcon.setImageResource(R.drawable.icon_mms);
   	  else if (imgname.equals(ICON_NOTE))
         mIcon.setImageResource(R.drawable.icon_note);
   	  
   	
   	  else if (imgname.equals(ICON_SC))
         mIcon.setImageResource(R.drawable.icon_sc);
   	  else if (imgname.equals(ICON_SMS))
         mIcon.setImageResource(R.drawable.icon_sms);
   	  else if (imgname.equals(ICON_TEL))
         mIcon.setImageResource(R.drawable.icon_tel);
      else if (imgname.equals(ICON_WEB))
          mIcon.setImageResource(R.drawable.icon_web);
      
      //1D
      else if (imgname.equals(ICON_1D))
         mIcon.setImageResource(R.drawable.icon_1d);
      
      //TWITTER
      else if (imgname.equals(ICON_TWITTER))
         mIcon.setImageResource(R.drawable.icon_twitter);
      
      
      else if (imgname.equals(ICON_OS))
          mIcon.setImageResource(R.drawable.icon_os);
      
      else if (imgname.equals(ICON_ADVMENU))
          mIcon.setImageResource(R.drawable.icon_advmenu);
      
      //PENDING REVERIFY
      else if (imgname.equals(ICON_PENDING))
         mIcon.setImageResource(R.drawable.icon_pending);
      
      else
         mIcon.setImageResource(R.drawable.icon_qm);
   
   }
   
   public void setShareBtnEnabled(boolean show){
	   
	   if(show){
		   mShareBtn.setVisibility(View.VISIBLE);
	   }
	   else {
		   mShareBtn.setVisibility(View.GONE);
	   }		
   }
  
   
   /**
    * Shows the share button and stores the row position as an Integer tag, so the given click and
    * long-click listeners can read which row was tapped from the view they receive.
    */
   public void setImageBtn(int img_resid,int position,View.OnClickListener onclicklistener,View.OnLongClickListener onlongclicklistener){
	   
	  
	   mShareBtn.setVisibility(View.VISIBLE);
	   mShareBtn.setTag(Integer.valueOf(position));
	   mShareBtn.setOnClickListener(onclicklistener);
	   mShareBtn.setOnLongClickListener(onlongclicklistener);
	   
	   	    
   }
   
   /**
    * Makes the share button visible and hands it the data and listener; hiding it again is done
    * through setShareBtnEnabled(false).
    */
   public void setShareBtn(ShareData sdata,ShareButtonListener listener) {
	   
	   mShareBtn.setVisibility(View.VISIBLE);
	   mShareBtn.setShareData(sdata);	   
	   mShareBtn.setShareButtonListener(listener);
   }
   
   public String getResolverURL() {
              
	   return mResolverURL;
   }
   
   public void setResolverURL(String url) {
	  
	   // Copies the argument into a new String; a null url throws NullPointerException, so callers
	   // must pass a non-null value.
	   mResolverURL = new String(url);
	   
   }
   
   public String getDeleteURL() {
	   
	   return mDeleteURL;
   }
   
   public void setDeleteURL(String url) {
	   
	   mDeleteURL = new String(url);
   }
   
   public int getRecordType() {
	   
	   return mRecordType;
   }
   
   public void setRecordType(int type) {
	   
	   mRecordType = type;
   }
}
