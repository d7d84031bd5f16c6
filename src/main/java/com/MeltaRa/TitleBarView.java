/*
 * Builds a title bar in code, with the logo pinned to the left and a row of icon buttons chained
 * from the right edge leftwards. Search and live-feed buttons are added only when their config
 * strings are set true, each followed by a divider, and the history button always closes the
 * chain. currentleftviewID tracks the view the next button anchors to, where -1 means none yet and
 * the button aligns to the parent's right. The public button ids let a shared click listener tell
 * the buttons apart by getId.
 */
package com.MeltaRa;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.MeltaRa.language.LanguageManager;

public class TitleBarView extends RelativeLayout {

	/**
	 * Padding in pixels, applied to the logo, the buttons and the dividers' top.
	 */
	private static final int PADDING = 10;
	/**
	 * Ids are set with setId so RelativeLayout rules can anchor to them; the dividers need ids too
	 * because the next button sits left of them.
	 */
	public static final int ID_HISTORY_BUTTON = 1;
	public static final int ID_LIVEFEED_BUTTON = 2;
	public static final int ID_SEARCH_BUTTON = 3;
	private static final int ID_SEARCH_DIVIDER = 4;
	private static final int ID_LIVEFEED_DIVIDER = 5;


	private ImageView mHistoryButton = null;
	private ImageView mLiveFeedButton = null;
	private ImageView mSearchButton = null;
	private Context mContext;

	public TitleBarView(Context context) {
		super(context);
		mContext = context;
		setGravity(Gravity.CENTER_VERTICAL);

		ImageView logo = new ImageView(context);
		logo.setPadding(PADDING, PADDING, PADDING, PADDING);
		logo.setImageResource(R.drawable.logo);
		addView(logo,
							generateLayoutParam(LayoutParams.WRAP_CONTENT, 
							LayoutParams.WRAP_CONTENT, 
							RelativeLayout.ALIGN_PARENT_LEFT));
		
		// With both features enabled, the order from the right is search, divider 4, live feed,
		// divider 5, history; with neither, history aligns to the right edge.
		int currentleftviewID = -1;
		if ( LanguageManager.isStringSetTrue(context,R.string.conf_search_enabled) ){
			mSearchButton = setAndAddButton(R.drawable.titlebar_search, ID_SEARCH_BUTTON, currentleftviewID);
			setAndAddDivider(ID_SEARCH_DIVIDER, ID_SEARCH_BUTTON);
			currentleftviewID = ID_SEARCH_DIVIDER;
		}
		
		if ( LanguageManager.isStringSetTrue(context,R.string.conf_livefeed_enabled) ){
			mLiveFeedButton = setAndAddButton(R.drawable.titlebar_feed, ID_LIVEFEED_BUTTON, currentleftviewID);
			setAndAddDivider(ID_LIVEFEED_DIVIDER, ID_LIVEFEED_BUTTON);
			currentleftviewID = ID_LIVEFEED_DIVIDER;
		}
		mHistoryButton = setAndAddButton(R.drawable.titlebar_history,ID_HISTORY_BUTTON,currentleftviewID);
	}
	
	/**
	 * Disabled buttons stay null and are skipped; the history button is always present after
	 * construction.
	 */
	public void setOnButtonClickLister(View.OnClickListener listner){
		if (mHistoryButton!=null){
			mHistoryButton.setOnClickListener(listner);
		}
		
		if (mSearchButton!=null){
			mSearchButton.setOnClickListener(listner);
		}
		
		if (mLiveFeedButton!=null){
			mLiveFeedButton.setOnClickListener(listner);
		}
	}
	
	/**
	 * Rule with no anchor, such as ALIGN_PARENT_LEFT or ALIGN_PARENT_RIGHT.
	 */
	private LayoutParams generateLayoutParam(int w, int h, int rule){
		LayoutParams para = new LayoutParams(w,h);
		para.addRule(rule);
		return para;
	}
	
	/**
	 * Rule relative to another child's id, such as LEFT_OF.
	 */
	private LayoutParams generateLayoutParam(int w, int h, int rule, int anchor){
		LayoutParams para = new LayoutParams(w,h);
		para.addRule(rule, anchor);
		return para;
	}
	
	/**
	 * A negative currentLeftViewId means this is the first button, so it takes the right edge;
	 * otherwise it sits left of that view.
	 */
	private ImageView setAndAddButton(int resid,int viewid, int currentLeftViewId){
		
		ImageView button = new ImageView(mContext);
		button.setImageResource(resid);
		button.setId(viewid);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setPadding(PADDING, PADDING, PADDING, PADDING);
		if (currentLeftViewId < 0){
			addView(button,generateLayoutParam(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 
				RelativeLayout.ALIGN_PARENT_RIGHT));
			
		}else{
			addView(button,generateLayoutParam(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LEFT_OF, 
				currentLeftViewId));
		}
		return button;
	}
    
	/**
	 * Places the divider left of anchor_id; only top padding is set, so it sits lower than the
	 * buttons.
	 */
	private void setAndAddDivider(int divider_id,  int anchor_id){
		ImageView divider = new ImageView(mContext);
		divider.setBackgroundColor(Color.TRANSPARENT);
		divider.setImageResource(R.drawable.titlebar_divider);
		divider.setId(divider_id);
		divider.setPadding(0, PADDING, 0, 0);
		addView(divider,generateLayoutParam(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LEFT_OF, 
				anchor_id));
	}
}
