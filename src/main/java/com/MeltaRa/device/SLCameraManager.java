/*
 * Drives the device camera for a VideoPreview surface. It opens the camera on a background thread,
 * waits for it once a surface exists, tunes preview size and scene mode by reflection, starts the
 * preview and keeps re-arming autofocus through a Handler. The SurfaceHolder callbacks store the
 * holder and restart the preview while mRunning is set; surfaceDestroyed stops the preview but
 * keeps the camera open. Open, display and start failures go to OnCameraFailureListener, and
 * mFailureEventHandled stops startCameraPreview from repeating a report the opening thread already
 * made. Callers pair startCameraPreview with stopCameraPreview, which releases the camera.
 */
package com.MeltaRa.device;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;

import com.MeltaRa.VideoPreview;

import java.lang.reflect.Method;
import java.util.List;

public class SLCameraManager implements Runnable,
		SurfaceHolder.Callback {
	private static final int MSG_START_FOCUS = 101;
	private static final int FOCUS_DELAY_START = 0;
	private static final int FOCUS_DELAY = 1000;
	private VideoPreview mVideoPreview;
	private Camera mCameraDevice;
	private SurfaceHolder mSurfaceHolder;
	private int mSurfaceWidth = 0;
	private int mSurfaceHeight = 0;
	private boolean mPreviewing = false, mRunning = false;
	private boolean mFailureEventHandled = false, mCameraFocused = false;
	private Thread mCameraOpenThread;
	private Camera.Parameters mCameraParameters;
	private Camera.PreviewCallback mPreviewHandler;
	private Activity mHostActivity;
	private OnCameraFailureListener mFailureListener;

	public interface OnCameraFailureListener {
		public void onCameraFailure();
	}

	public SLCameraManager(Activity parent, VideoPreview videoPreview,
			Camera.PreviewCallback previewHandler) {
		if (parent == null || videoPreview == null)
			throw new NullPointerException();

		mHostActivity = parent;
		mPreviewHandler = previewHandler;

		mVideoPreview = videoPreview;
		SurfaceHolder holder = mVideoPreview.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setOnCameraFailureListener(OnCameraFailureListener listener) {
		mFailureListener = listener;
	}

	public void openCameraInNewTread() {
		mCameraOpenThread = new Thread(this);
		mCameraOpenThread.start();
	}

	public void run() {
		// Shares this lock with the release block in stopCameraPreview, so opening and releasing
		// never interleave; a camera that is already open is kept.
		synchronized (SLCameraManager.this) {
			if (mCameraDevice != null)
				return;

			try {
				mCameraDevice = Camera.open();
				mCameraParameters = mCameraDevice.getParameters();
			} catch (Exception e) {
				mCameraDevice = null;
				mCameraParameters = null;
				if (mFailureListener != null) {
					mFailureListener.onCameraFailure();
					// The flag is set only when a listener exists, because only then was a failure
					// actually reported.
					mFailureEventHandled = true;
				}
			}
		}
	}

	public boolean startCameraPreview() {
		// Set before the surface check so that a later surfaceChanged starts the preview once a
		// surface arrives.
		mRunning = true;
		if (mSurfaceHolder == null)
			return false;

		if (mCameraDevice == null && mCameraOpenThread == null)
			openCameraInNewTread();

		// check preview size
		Display disp = mHostActivity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		disp.getMetrics(dm);

		// try to join thread: synchronized - check if the camera was opened
		try {
			// Waits at most 3000 ms for the open; an interrupt is ignored and the null check below
			// decides.
			if (mCameraOpenThread != null)
				mCameraOpenThread.join(3000);
		} catch (InterruptedException e) {
		}

		// Cleared so the next call after a failure can start a fresh open thread.
		mCameraOpenThread = null;

		// check is the camera opened
		if (mCameraDevice == null) {
			if (mFailureListener != null) {
				// If the thread failed and reported, the flag is only reset; otherwise, as after a
				// timeout, the failure is reported here.
				if (!mFailureEventHandled)
					mFailureListener.onCameraFailure();
				else
					mFailureEventHandled = false;
			}
			return false;
		}

		// check if the preview already started
		if (mPreviewing)
			stopPreview();


		try {
			mCameraDevice.setPreviewDisplay(mSurfaceHolder);
		} catch (Throwable t) {
			stopCameraPreview();

			if (mFailureListener != null)
				mFailureListener.onCameraFailure();

			return false;
		}

		int dwidth = dm.widthPixels;

		// Uses the surface size recorded on the first surfaceChanged, not the current one.
		mVideoPreview.setAspectRatio((float) mSurfaceWidth / mSurfaceHeight);
		mVideoPreview.setWillNotDraw(false);

		mCameraDevice.setPreviewCallback(mPreviewHandler);

		Camera.Parameters cp = mCameraDevice.getParameters();
		// preview size
		Camera.Size cupSize = cp.getPreviewSize();
		int cwidth = cupSize.width;
		try {
			// Keeps the default size when widths are close: display 720 and preview 640 differ by
			// 80 and keep it, while 1080 against 640 differs by 440 and triggers a search.
			if (Math.abs(dwidth - cwidth) > 120) {
				Class<?> pc = mCameraParameters.getClass();
				// getMethod throws when the method is absent, which jumps to the catch below and
				// skips the scene mode step too.
				Method previewSizes = pc.getMethod("getSupportedPreviewSizes");
				if (previewSizes != null) {
					Object[] arg = {  };
					List<?> li = (List<?>) previewSizes.invoke(cp, arg);
					if (li.size() >= 2) {
						Camera.Size s1 = (Camera.Size) li.get(0);
						Camera.Size s2 = (Camera.Size) li.get(1);
						// The first two entries show the list order, so both loops pick the
						// smallest width not below the display width; ascending [176, 320, 640,
						// 1280] with display 720 gives 1280.
						boolean bigfirst = true;
						if (s1.width < s2.width || s1.height<s2.height)
							bigfirst = false;
						// Select the first size that is more than screen
						// resolution
						if (!bigfirst) {
							for (int i = 0; i < li.size(); i++) {
								Camera.Size size = (Camera.Size) li.get(i);
								if (size.width >= dwidth) {
									cp.setPreviewSize(size.width,size.height);
									mCameraDevice.setParameters(cp);
									// Refreshed so getPreviewWidth and getPreviewHeight report the
									// size just applied.
									mCameraParameters = mCameraDevice
											.getParameters();
									break;
								}
							}
						} else {
							for (int i = li.size() - 1; i >= 0; i--) {
								Camera.Size size = (Camera.Size) li.get(i);
								if (size.width >= dwidth) {
									cp.setPreviewSize(size.width,size.height);
									mCameraDevice.setParameters(cp);
									mCameraParameters = mCameraDevice
											.getParameters();
									break;
								}
							}
						}
					}
				}
			}

			// set scene mode
			Class<?> pc = mCameraParameters.getClass();
			Method scanList = pc.getMethod("getSupportedSceneModes");
			if (scanList != null) {
				Object[] arg = {  };
				List<?> li = (List<?>) scanList.invoke(cp, arg);
				for (int i = 0; i < li.size(); i++) {
					String md = (String) li.get(i);
					// Only the first "barcode" entry is applied.
					if (md.equals("barcode")) {
						Method scanmode = pc.getMethod("setSceneMode",
								new Class[] { String.class });
						if (scanmode != null) {
							Object[] obj = new Object[] { md };
							scanmode.invoke(cp, obj);
							mCameraDevice.setParameters(cp);
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// A failed start releases the camera through stopCameraPreview before reporting.
			mCameraDevice.startPreview();
		} catch (Throwable t) {
			stopCameraPreview();

			if (mFailureListener != null)
				mFailureListener.onCameraFailure();

			return false;
		}
		
		mPreviewing = true;
		mCameraFocused = false;
		// Delay 0 starts the first autofocus right away on the handler's thread.
		startFocus(FOCUS_DELAY_START);

		return true;
	}

	private void stopPreview() {
		// The callback is detached only when a preview ran; mPreviewing is cleared either way.
		if (mCameraDevice != null && mPreviewing) {
			mCameraDevice.stopPreview();
			mCameraDevice.setPreviewCallback(null);
		}

		mPreviewing = false;
	}

	public void stopCameraPreview() {
		// Clearing mRunning stops surfaceChanged from restarting the preview.
		mRunning = false;
		stopPreview();
		synchronized (this) {
			// try to release camera
			for (int i = 0; i < 10; i++) {
				try {
					if (mCameraDevice != null)
						mCameraDevice.release();
					mCameraDevice = null;
					break;
				} catch (Exception e) {
					if (i == 9)
						mHostActivity.finish();
				}
			}
		}
	}

	private void startFocus(int after) {
		// Removes any pending focus message so only one focus cycle is ever scheduled.
		mHandler.removeMessages(MSG_START_FOCUS);
		mHandler.sendEmptyMessageDelayed(MSG_START_FOCUS, after);
	}

	public boolean isFocused() {
		return mCameraFocused;
	}

	public int getPreviewWidth() {
		// -1 until the camera is opened, or after the open failed.
		return mCameraParameters != null ? mCameraParameters.getPreviewSize().width
				: -1;
	}

	public int getPreviewHeight() {
		return mCameraParameters != null ? mCameraParameters.getPreviewSize().height
				: -1;
	}

	/**
	 * Created through the no-argument Handler constructor, so it runs on the Looper of the thread
	 * that constructs SLCameraManager.
	 */
	private class CameraHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_FOCUS:
				// Once the preview stops, no new focus is scheduled, which ends the loop.
				if (mCameraDevice == null || !mPreviewing) {
					return;
				}

				try {
					mCameraFocused = false;
					mCameraDevice.autoFocus(new Camera.AutoFocusCallback() {
						public void onAutoFocus(boolean success, Camera camera) {
							// set focused only after autofocus success
							if (success)
								mCameraFocused = true;
							// Rescheduled every 1000 ms whatever the result; mCameraFocused stays
							// false until one attempt succeeds.
							startFocus(FOCUS_DELAY);
						}
					});
				} catch (Exception e) {
					startFocus(FOCUS_DELAY);
				}
				break;
			}
		}
	}

	CameraHandler mHandler = new CameraHandler();

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Only the first reported size is kept for the aspect ratio.
		if (mSurfaceWidth == 0 && mSurfaceHeight == 0) {
			mSurfaceWidth = width;
			mSurfaceHeight = height;
		}

		if (holder.getSurface() == null)
			return;

		mSurfaceHolder = holder;
		
		if (mRunning && !mPreviewing)
			startCameraPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreview();
		// The camera stays open; only stopCameraPreview releases it.
		mSurfaceHolder = null;
	}


	public void surfaceCreated(SurfaceHolder holder) {
		// empty
	}

}
