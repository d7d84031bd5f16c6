package com.MeltaRa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import server.ResolverServer;

/**
 * Starts the app: the launcher activity from the manifest, run in Robolectric with the resolver
 * stand-in answering, follows each activity it starts until one stays open, then prints what that
 * screen shows. Not part of the test run; see README. -Deula_agree=true stores the licence
 * agreement as agreed before the launch, as for a user who has agreed before.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp
{
	@Test
	public void launch() throws Exception
	{
		ResolverServer server = ResolverServer.start(0);
		// Routes the app's HTTP through the local resolver server, as the tests do.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// the host plays any sound as 100 ms long, as in the tests
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
		
		// Only set when the property is given, and stored as the given string.
		if (System.getProperty("eula_agree") != null)
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("eula_agree", System.getProperty("eula_agree")).commit();
		Activity activity = AppTestBase.start(AppTestBase.launcher());
		Intent next;
		// A finishing activity that started another hands over to it. The walk stops at one that
		// stays open or starts nothing.
		while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null)
			activity = AppTestBase.start(next);
		// Lets posted UI updates run before the screen is printed.
		shadowOf(Looper.getMainLooper()).idle();
		
		System.out.println("== " + activity.getClass().getName() + " (" + activity.getPackageName() + ")");
		System.out.println("title: " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof android.app.AlertDialog)
				System.out.println("dialog: " + shadowOf((android.app.AlertDialog)dialog).getTitle() + " / " + shadowOf((android.app.AlertDialog)dialog).getMessage());
		RoboMenu menu = new RoboMenu(activity);
		// Robolectric does not build the options menu by itself, so it is built here to list its
		// items.
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			System.out.println("menu: " + menu.getItem(i).getTitle());
		server.stop();
	}
	
	/**
	 * Hidden subtrees are skipped whole. Text views print only when non-empty, images only when
	 * made from a resource, other leaves by class name, and groups recurse two spaces deeper.
	 */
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
