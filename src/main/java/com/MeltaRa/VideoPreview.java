package com.MeltaRa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceView;

/**
 * Camera preview surface. It keeps the preview's aspect ratio when measured and, with the overlay
 * on, draws the laser line across the decode point, two thirds down the view.
 */
public class VideoPreview extends SurfaceView
{
	private boolean mShowOverlay;
	private float mAspectRatio;
	private Paint mLaserPaint = new Paint();
	
	public VideoPreview(Context context, boolean showOverlay)
	{
		super(context);
		mShowOverlay = showOverlay;
		mLaserPaint.setColor(Color.RED);
		mLaserPaint.setStrokeWidth(3);
	}
	
	public void setShowOverlay(boolean showOverlay)
	{
		mShowOverlay = showOverlay;
		// Redraws so the laser line appears or goes away at once.
		invalidate();
	}
	
	/**
	 * width / height of the preview; a ratio that is not a positive number leaves the view its
	 * full measured size.
	 */
	public void setAspectRatio(float ratio)
	{
		// Only a changed ratio triggers a new layout.
		if (mAspectRatio != ratio)
		{
			mAspectRatio = ratio;
			requestLayout();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// NaN fails the > 0 test and infinity is checked explicitly, so both leave the full size.
		// A zero dimension is also left untouched.
		if (mAspectRatio > 0 && !Float.isInfinite(mAspectRatio) && width > 0 && height > 0)
		{
			// The side that is too long shrinks. With 800x480 and ratio 4/3, 800 > 640, so the
			// view becomes 640x480. With 480x800 and ratio 0.75, the height becomes 640.
			if (width > height * mAspectRatio)
				width = (int) (height * mAspectRatio);
			else
				height = (int) (width / mAspectRatio);
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (mShowOverlay)
		{
			// Two thirds down: a 480-pixel-high view draws the line at y 320.
			float y = getHeight() * 2 / 3f;
			canvas.drawLine(0, y, getWidth(), y, mLaserPaint);
		}
	}
}
