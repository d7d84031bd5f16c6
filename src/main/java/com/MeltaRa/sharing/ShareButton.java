/*
 * An ImageButton with wrap-content size, 5-pixel margins in a LinearLayout, transparent background
 * and the share icon, carrying a ShareData payload. Both short and long clicks call the listener
 * with this button, so the listener can read getShareData().
 */
package com.MeltaRa.sharing;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.MeltaRa.R;

public class ShareButton extends ImageButton {
    
    public ShareButton( Context context ) {
    	super(context);
        
        // Layout params are set before the next line casts them to LinearLayout.LayoutParams to
        // add margins.
        this.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
        ((LinearLayout.LayoutParams) this.getLayoutParams()).setMargins( 5, 5, 5, 5 );
        this.setFocusable( false );
        
        setBackgroundColor( Color.TRANSPARENT );
        setImageResource( R.drawable.icon_share );
        
    }
    

    private ShareButtonListener mListener;
    private ShareData mSData;

    public ShareData getShareData(){ return mSData; }
    public void setShareData( ShareData sdata ){
    	mSData = sdata;
    }
    
    public void setShareButtonListener( ShareButtonListener listener ){
    	// A null listener is ignored, leaving any earlier listener and click handlers in place.
    	if( listener == null )return;
        mListener = listener;
    	this.setOnClickListener( new OnClickListener(){
    		public void onClick( View v ){
    			mListener.onShareButtonClick( (ShareButton) v);
    		}
    	});
    	
    	this.setOnLongClickListener( new OnLongClickListener(){
			public boolean onLongClick( View v ){
    			mListener.onShareButtonClick( (ShareButton) v);
				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
		});
    }
    
    public interface ShareButtonListener{
    	public void onShareButtonClick( ShareButton btn );
    }

	

    
}
