package com.MeltaRa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;


import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.MultiFormatWriter;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import server.ResolverServer;

/**
 * Runs each test against a fresh resolver stand-in reached through the JVM's proxy setting, with
 * the app's process-wide singletons cleared as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	protected ResolverServer server;
	protected Application app;
	
	@Before
	public void startResolver() throws Exception
	{
		// The class and field names must match the app's singletons, or Class.forName and
		// getDeclaredField throw before the test runs.
		clearStatic("com.MeltaRa.language.LanguageManager", "mInstance");
		clearStatic("com.MeltaRa.coresdk.SDKManager", "mInstance");
		clearStatic("com.MeltaRa.SLLocationManager", "mLocationManager");
		clearStatic("com.MeltaRa.SLFlurryManager", "mInstance");
		clearStatic("com.MeltaRa.sharing.ShareManager", "mInstance");
		// Port 0 lets the system choose a free port.
		server = ResolverServer.start(0);
		// HttpURLConnection sends plain http URLs through http.proxyHost and http.proxyPort, so
		// the app reaches the local resolver whatever host it names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		goOnline();
		app = RuntimeEnvironment.getApplication();
		// the host plays any sound as 100 ms long
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}
	
	@After
	public void stopResolver()
	{
		// The proxy properties stay set. The next test's setup overwrites them.
		server.stop();
	}
	
	private static void clearStatic(String className, String field) throws Exception
	{
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}
	
	/** Points the proxy setting at a port where nothing listens, as when the network is down. */
	protected static void goOffline() throws Exception
	{
		// Binding port 0 and closing it yields a port where nothing listens, so connections are
		// refused and requests fail with -1.
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		socket.close();
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
	}
	
	protected void goOnline()
	{
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}
	
	/** Lays a list out so that its rows exist as views. */
	protected static <T extends android.widget.AbsListView> T laidOut(T list)
	{
		// Exact 480x800 specs, matched by layout, so the list creates the rows that fit.
		list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}
	
	protected static Object field(Object owner, String name) throws Exception
	{
		// getDeclaredField looks at the runtime class only, not its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
	
	/** Runs the main looper until the condition holds; network answers arrive on worker threads. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		// Gives up after 10 s, checking every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			// Runs what worker threads have posted to the main thread before the condition is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Fails the test once the deadline has passed.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
	
	protected Intent nextStarted(Activity activity) throws InterruptedException
	{
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call sees the next start.
		waitFor("an activity start", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}
	
	/** The last shown dialog that is not the network progress dialog. */
	protected static Dialog lastDialog()
	{
		Dialog found = null;
		// The last match wins, and progress dialogs are skipped.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (!(d instanceof android.app.ProgressDialog))
				found = d;
		return found;
	}
	
	protected static AlertDialog dialogTitled(String title)
	{
		return shownDialog(title, true);
	}
	
	protected static AlertDialog dialogWithMessage(String message)
	{
		return shownDialog(message, false);
	}
	
	private static AlertDialog shownDialog(String text, boolean isTitle)
	{
		// String.valueOf turns a missing title or message into "null".
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && text.equals(String.valueOf(isTitle ? shadowOf((AlertDialog)d).getTitle() : shadowOf((AlertDialog)d).getMessage())))
				return (AlertDialog)d;
		return null;
	}
	
	/** The launcher intent that the manifest names, aimed at its activity. */
	protected static Intent launcher()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first matching activity. get(0) throws if the manifest names none.
		ActivityInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
		return launcher.setClassName(info.packageName, info.name);
	}
	
	/** Creates, starts and resumes the activity that the intent names. */
	protected static Activity start(Intent intent) throws Exception
	{
		// setup() creates, starts, resumes and shows the activity.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}
	
	protected static Intent standalone()
	{
		// The same extra Splash adds for the standalone scanner.
		return new Intent(RuntimeEnvironment.getApplication(), MeltaRa.class).putExtra("source", "elveren");
	}
	
	/** Starts the scanner as the system would and gives it a preview surface and focus. */
	protected ActivityController<MeltaRa> launchScanner(Intent intent) throws Exception
	{
		ActivityController<MeltaRa> controller = Robolectric.buildActivity(MeltaRa.class, intent).setup();
		MeltaRa scanner = controller.get();
		// The camera opens on its own thread. Joining it first ensures mCameraDevice is set before
		// its parameters are changed.
		VideoPreview preview = ((MeltaRaView)field(scanner, "mainView")).cameraPreview;
		// a camera that offers the barcode scene mode
		Object cameraManager = field(scanner, "mCameraManager");
		((Thread)field(cameraManager, "mCameraOpenThread")).join();
		((Camera)field(cameraManager, "mCameraDevice")).getParameters().set("scene-mode-values", "auto,barcode");
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			// Backed by a SurfaceTexture, so the camera gets a real Surface object.
			Surface surface = new Surface(new SurfaceTexture(false));
			@Override
			public Surface getSurface()
			{
				return surface;
			}
		};
		// Each callback is told the surface is now 320x480.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceChanged(holder, 0, 320, 480);
		// Focus is given after the surface, as on a device.
		controller.windowFocusChanged(true);
		return controller;
	}
	
	/** Hands the scanner a camera preview frame (NV21) showing the given code. */
	protected void showCode(MeltaRa scanner, BarcodeFormat format, String value) throws Exception
	{
		Object cameraManager = field(scanner, "mCameraManager");
		int width = (Integer)cameraManager.getClass().getMethod("getPreviewWidth").invoke(cameraManager);
		int height = (Integer)cameraManager.getClass().getMethod("getPreviewHeight").invoke(cameraManager);
		// Half the preview wide and two thirds high. A 640x480 preview gives a 320x320 code.
		BitMatrix code = new MultiFormatWriter().encode(value, format, width / 2, height * 2 / 3);
		// NV21 holds a full-size luminance plane followed by a half-size chroma plane. 640x480
		// needs 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		java.util.Arrays.fill(frame, (byte)255);
		// The code is centred in the frame.
		int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
		// Only the luminance plane is written. Set modules become black pixels on the white frame.
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				if (code.get(x, y))
					frame[(top + y) * width + left + x] = 0;
		Thread.sleep(150);	// the scanner decodes at most one frame per 100 ms
		shadowOf((Camera)field(cameraManager, "mCameraDevice")).invokePreviewCallback(frame);
	}
	
	/** Shows a code and waits until the scanner has asked the resolver about it. */
	protected java.util.Map<String, String> scan(MeltaRa scanner, BarcodeFormat format, String value) throws Exception
	{
		// The first request recorded after this count is the one the code causes.
		int before = server.requests().size();
		showCode(scanner, format, value);
		waitFor("the resolver request", () -> server.requests().size() > before);
		return server.requests().get(before);
	}
}
