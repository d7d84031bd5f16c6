package com.MeltaRa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import server.ResolverServer;

/**
 * Starts the app: the launcher activity from the manifest, run in Robolectric with the resolver
 * stand-in answering, then prints what its screen shows. Not part of the test run; see README.
 * -Dsource=elveren launches it as the standalone scanner instead of the plain (embedded SDK) launch.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp
{
	@Test
	public void launch() throws Exception
	{
		ResolverServer server = ResolverServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		if (System.getProperty("source") != null)
			launcher.putExtra("source", System.getProperty("source"));
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>)Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		
		System.out.println("== " + info.activityInfo.name + " (" + activity.getPackageName() + ")");
		System.out.println("title: " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof android.app.AlertDialog)
				System.out.println("dialog: " + shadowOf((android.app.AlertDialog)dialog).getTitle() + " / " + shadowOf((android.app.AlertDialog)dialog).getMessage());
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			System.out.println("menu: " + menu.getItem(i).getTitle());
		server.stop();
	}
	
	private static void print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println(indent + "text: " + ((TextView)view).getText().toString().replace("\n", " / "));
		else if (view instanceof ImageView && shadowOf(((ImageView)view).getDrawable()).getCreatedFromResId() > 0)
			System.out.println(indent + "image: " + view.getResources().getResourceEntryName(shadowOf(((ImageView)view).getDrawable()).getCreatedFromResId()));
		else if (!(view instanceof ViewGroup))
			System.out.println(indent + view.getClass().getSimpleName());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				print(((ViewGroup)view).getChildAt(i), indent + "  ");
	}
}
