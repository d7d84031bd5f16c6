/*
 * Shows a grid of scanner targets and returns the picked one to the calling activity. Three
 * parallel arrays hold each target's drawable, name and label by position. A tap logs the label
 * through SLFlurryManager, puts the drawable id and name into the result intent and finishes. The
 * grid has three columns when the display is wider than tall and two otherwise, and ImageAdapter
 * sizes each cell from that. getScannerIDbyName maps a stored name back to its drawable for other
 * screens.
 */
package com.MeltaRa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ScannerSelect extends SLMainFlowActivity {
	
	private SLFlurryManager mFlurryManager;
	private GridView gridview;
	private int width;
	private int height; 
	private int numColumns;

	/**
	 * mThumbIds, mThumbNames and mThumbLabels are indexed together, so entries must keep the same
	 * order and length; the click handler and getView index all three by grid position.
	 */
	private static final Integer[] mThumbIds = { R.drawable.target_clear,
			                            R.drawable.target_fighter,
			                            R.drawable.target_laser, 
			};
	//        add target's name images in the png file under drawble folder .
	private static final String[] mThumbNames = { "target_clear",
		"target_fighter",
		"target_laser", 
	};
	private String[] mThumbLabels = { "clear","top gun","classic"};

	public static final String KEY_SCANNER_TARGET_ID = "scanner_target_id";
	public static final String KEY_SCANNER_TARGET_NAME = "scanner_target_name";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanner_select);
		
		mFlurryManager = SLFlurryManager.getInstance(this);
		
		gridview = (GridView)
			      findViewById(R.id.scanner_select);
		gridview.setAdapter(new ImageAdapter(this));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
		       int position, long id) {

				mFlurryManager.logEvent("scanner_target_selected",
						"selected_target",
						mThumbLabels[position]);
				
				Intent intent = new Intent();
				intent.putExtra(KEY_SCANNER_TARGET_ID,
						mThumbIds[position]);
				intent.putExtra(KEY_SCANNER_TARGET_NAME, mThumbNames[position]);
				setResult(RESULT_OK, intent);
				
				finish();
		      }
		});
		Display display = 
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		// E.g. an 800x480 display gives 3 columns, a 480x800 display gives 2.
		numColumns = width > height ? 3 : 2;
		gridview.setNumColumns(numColumns);
	}
	
	@Override	
	protected void onResume()
	{
		super.onResume();
		mFlurryManager.logPageView("scanner_select");
	}	

	/**
	 * Linear search over mThumbNames; null or unknown names fall back to the laser target.
	 */
	public static int getScannerIDbyName(String name)
	{
		if (name != null){
			for (int pos = 0; pos < mThumbNames.length; pos++)
			{
				if (name.equals(mThumbNames[pos])){
					return mThumbIds[pos];
				}
			}
		}
		return R.drawable.target_laser;
	}
	
	class ImageAdapter extends BaseAdapter {
		 /**
		  * getView reads width and numColumns, which onCreate assigns after setAdapter returns.
		  */
		 public ImageAdapter(Context c) {
				mContext = c;
		  }

		  public int getCount() {
			  return mThumbIds.length;
		  }

		  public Object getItem(int position) {
		       return null;
		  }

		  public long getItemId(int position) { 
		       return 0;
		  }

		  // create an image with a label below it for each item referenced by the Adapter
		  public View getView(int position, View convertView, ViewGroup parent) {
		       LinearLayout view;
		       // Cells are built only for new views; each image is a square of width/numColumns
		       // pixels, e.g. 480/2 = 240 in portrait, with 8 pixels of padding.
		       if (convertView == null) {  // if it's not recycled, initialize some attributes
		       view = new LinearLayout(mContext);
		       view.setOrientation(LinearLayout.VERTICAL);
		       ImageView imageView = new ImageView(mContext);
		       imageView.setLayoutParams(new AbsListView.LayoutParams(width/numColumns, width/numColumns));
		       imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		       imageView.setPadding(8, 8, 8, 8);
		       imageView.setImageResource(mThumbIds[position]);
		       view.addView(imageView);
		       TextView label = new TextView(mContext);
		       label.setText(mThumbLabels[position]);
		       label.setGravity(Gravity.CENTER_HORIZONTAL);
		       view.addView(label);
		       
		       } else {
			  view = (LinearLayout)convertView;
		       }
		       return view;
		  	}

		        private Context mContext;
	}

}
