/*
 * Builds a full-screen camera screen as a stack of children: a VideoPreview at the bottom, then,
 * unless hide is set, a title bar pinned to the top and an empty holder pinned to the bottom, then
 * a black standby frame with centred two-line text that starts hidden, and, when hide is set, a
 * small credit label in the bottom-right corner. Later children draw over earlier ones, so the
 * standby frame covers the preview once it is made visible. setOrSwapTarget inserts a target
 * picture just above the preview, or switches to the preview's own overlay instead.
 */
package com.MeltaRa;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MeltaRaView extends RelativeLayout
{
	/**
	 * Ids given to the title bar and ad holder; nothing in this class positions other views
	 * against them.
	 */
	private static final int TITLEBAR_ID = 101;
	private static final int AD_BAR_ID = 102;
	
	VideoPreview cameraPreview;
	TitleBarView titleBar;
	RelativeLayout adHolder;
	FrameLayout standbyFrame;
	TextView standbyText;
	TextView copyRightText;
	private ImageView mTarget;

	public MeltaRaView(Context context, boolean hide)
	{
		super(context);
		setLayoutHeightWidth(this, LayoutParams.FILL_PARENT);
		
		/********************** Camera View ************************************************/
		cameraPreview = new VideoPreview(context, true);
		setLayoutHeightWidth(cameraPreview, LayoutParams.FILL_PARENT);
		addView(cameraPreview);
		
		/********************** TitleBar Layout ************************************************/
		if(!hide)
		{
			titleBar = new TitleBarView(context);
			titleBar.setId(TITLEBAR_ID);
			LayoutParams tlp  = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			tlp.addRule(ALIGN_PARENT_TOP);
			addView(titleBar, tlp);
		
			/********************** Ad Layout ****************************************************/
			adHolder = new RelativeLayout(context);
			adHolder.setId(AD_BAR_ID);
			LayoutParams alp  = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			alp.addRule(ALIGN_PARENT_BOTTOM);
			addView(adHolder, alp);			
		}
		else
		{
			// With hide set, titleBar and adHolder stay null, so any code using them must check
			// for null.
			titleBar = null;
			adHolder = null;
		}
		
		/********************** Standby Layout ****************************************************/	
		standbyFrame = new FrameLayout(context);
		setLayoutHeightWidth(standbyFrame, LayoutParams.FILL_PARENT);
		standbyFrame.setBackgroundColor(Color.BLACK);
		// Starts GONE, so it takes no space and hides nothing until it is made visible.
		standbyFrame.setVisibility(View.GONE);
		
		standbyText = new TextView(context);
		setLayoutHeightWidth(standbyText, LayoutParams.FILL_PARENT);
		standbyText.setGravity(Gravity.CENTER);
		standbyText.setLines(2);
		standbyText.setTextSize(20);
		standbyText.setBackgroundColor(Color.TRANSPARENT);
		standbyFrame.addView(standbyText);
		
		addView(standbyFrame);
		
		if(hide)
		{
			copyRightText = new TextView(context);			
			LayoutParams crlp  = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			crlp.addRule(ALIGN_PARENT_RIGHT);
			crlp.addRule(ALIGN_PARENT_BOTTOM);
		
			copyRightText.setBackgroundColor(Color.TRANSPARENT);
			copyRightText.setPadding(0, 0, 25, 25);
			copyRightText.setTextSize(12);
			copyRightText.setGravity(Gravity.CENTER);
			copyRightText.setLines(2);
			copyRightText.setText("Powered by\nElveren");
		
			addView(copyRightText, crlp);			
		}
	}
	
	/**
	 * Gives the view RelativeLayout params with the same value for width and height; every caller
	 * here passes FILL_PARENT.
	 */
	private void setLayoutHeightWidth(View theView, int param)
	{
		theView.setLayoutParams(new RelativeLayout.LayoutParams(param, param));
	}

	/**
	 * Removes any previous target image first, so at most one is attached. Names that
	 * ScannerSelect.getScannerIDbyName does not find, including null, resolve to the laser target,
	 * which uses the preview's overlay and adds no image.
	 */
	public void setOrSwapTarget(String target_name){
		if(mTarget != null){
			removeView(mTarget);
			mTarget = null;
		}
		int id = ScannerSelect.getScannerIDbyName(target_name);		
		if(id == R.drawable.target_laser){
			cameraPreview.setShowOverlay( true );
		}else {
			cameraPreview.setShowOverlay( false );
			ImageView newTarget = new ImageView(getContext());
			newTarget.setImageResource(id);
			newTarget.setScaleType(ImageView.ScaleType.CENTER_CROP);
			RelativeLayout.LayoutParams target_para  = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			mTarget = newTarget;
			// Index 1 puts the image right above cameraPreview at index 0 and beneath the title
			// bar, ad holder and standby frame, which were added later.
			addView(mTarget, 1, target_para);
		}
	}
}
