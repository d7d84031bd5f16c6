/*
 * Robolectric tests that build the app's screens, press their buttons and check what each screen
 * starts or returns. The screens covered are help, launcher, licence, survey, target picker,
 * settings, About and live feed. Most tests follow the same steps: build an activity with setup(),
 * click a view, then read the intent it started, its result intent, the default SharedPreferences
 * or the server's request log. Preferences written early in a test steer the screens later in that
 * test, so the order of steps inside a test matters.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.network.NetworkModule;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestBase
{
	/**
	 * Depth-first walk that skips a view that is not VISIBLE together with its whole subtree, so a
	 * GONE group hides its children even if they are VISIBLE. Results are appended to the list
	 * passed in and that same list is returned, so callers pass a fresh one.
	 */
	private static List<TextView> visibleTexts(View view, List<TextView> found)
	{
		if (view.getVisibility() != View.VISIBLE)
			return found;
		// Button and RadioButton extend TextView, so their labels are collected and checked too.
		if (view instanceof TextView)
			found.add((TextView)view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				visibleTexts(((ViewGroup)view).getChildAt(i), found);
		return found;
	}
	
	private static String text(Activity activity, int id)
	{
		// Throws ClassCastException if the id is not a TextView, and NullPointerException if the
		// id is not on the screen.
		return ((TextView)activity.findViewById(id)).getText().toString();
	}
	
	private static Help help(String type, boolean fromEula)
	{
		Intent intent = new Intent().putExtra(Help.KEY_HELP_TYPE, type);
		if (fromEula)
			intent.putExtra(Help.KEY_SOURCE, "");
		// setup() drives create, start and resume, so the layout is filled before the test reads
		// it.
		return Robolectric.buildActivity(Help.class, intent).setup().get();
	}
	
	@Test
	public void helpPagesFillEveryTextAndTheIntroLeadsToTheStandaloneScanner() throws Exception
	{
		for (String type : new String[] { Help.HELP_FAQ, Help.HELP_FEATURES, Help.HELP_TROUBLE, Help.HELP_INTRO })
		{
			// The intro is built with the extra so its Next button is VISIBLE and its label is
			// checked along with the other texts.
			Help page = help(type, type.equals(Help.HELP_INTRO));
			for (TextView view : visibleTexts(page.findViewById(android.R.id.content), new ArrayList<>()))
				assertFalse(type + " " + page.getResources().getResourceEntryName(view.getId()), view.getText().toString().isEmpty());
		}
		// Without KEY_SOURCE the intro hides Next, which means it cannot lead anywhere.
		assertEquals(View.GONE, help(Help.HELP_INTRO, false).findViewById(R.id.helpbtnext).getVisibility());
		
		Help intro = help(Help.HELP_INTRO, true);
		assertEquals("Next", text(intro, R.id.helpbtnext));
		// Next finishes the intro and starts the scanner, whose private mainView must then hold a
		// titleBar.
		intro.findViewById(R.id.helpbtnext).performClick();
		assertTrue(intro.isFinishing());
		Intent scanner = shadowOf(intro).getNextStartedActivity();
		assertNotNull("standalone scanner has the title bar",
				field(field(Robolectric.buildActivity(MeltaRa.class, scanner).setup().get(), "mainView"), "titleBar"));
	}
	
	/** Starts the launcher activity that the manifest names and returns what it opens. */
	private static Intent launch() throws Exception
	{
		// The launcher must finish itself. getNextStartedActivity removes the intent it returns,
		// so each call to launch() sees only what that launch started.
		Activity activity = start(launcher());
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}
	
	@Test
	public void launcherOpensTheLicenceThenTheStandaloneScannerAndTheSurveyWhenDue() throws Exception
	{
		// With no stored agreement the launcher routes to the licence screen.
		assertEquals(Eula.class.getName(), launch().getComponent().getClassName());
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// commit() writes synchronously, so the next launch reads the agreement.
		prefs.edit().putString("eula_agree", "true").commit();
		Intent scanner = launch();
		assertEquals("elveren", scanner.getStringExtra("source"));
		assertNotNull("standalone scanner has the title bar",
				field(field(Robolectric.buildActivity(MeltaRa.class, scanner).setup().get(), "mainView"), "titleBar"));
		// Launches are counted across calls: after agreeing, launches 1 and 2 open MeltaRa and
		// launch 3 opens Survey.
		assertEquals(MeltaRa.class.getName(), launch().getComponent().getClassName());
		assertEquals("third launch reaches conf_prof_num", Survey.class.getName(), launch().getComponent().getClassName());
		
		prefs.edit().putInt("launch_count", -1).commit();
		assertEquals(MeltaRa.class.getName(), launch().getComponent().getClassName());
		assertEquals(-1, prefs.getInt("launch_count", 0));
	}
	
	@Test
	public void licenceAgreementStoresTheAnswerAndOpensTheIntro()
	{
		Eula eula = Robolectric.buildActivity(Eula.class).setup().get();
		assertTrue(text(eula, R.id.eulatext).startsWith("MeltaRa End User License Agreement"));
		assertEquals("Agree", text(eula, R.id.eulabtnagree));
		eula.findViewById(R.id.eulabtnagree).performClick();
		assertEquals("true", PreferenceManager.getDefaultSharedPreferences(app).getString("eula_agree", null));
		Intent intro = shadowOf(eula).getNextStartedActivity();
		assertEquals(Help.HELP_INTRO, intro.getStringExtra(Help.KEY_HELP_TYPE));
		assertEquals(View.VISIBLE, Robolectric.buildActivity(Help.class, intro).setup().get().findViewById(R.id.helpbtnext).getVisibility());
		assertTrue(eula.isFinishing());
		
		// Preferences are cleared so the refusal runs with no stored answer left from the
		// agreement above.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		Eula refused = Robolectric.buildActivity(Eula.class).setup().get();
		refused.findViewById(R.id.eulabtndisagr).performClick();
		assertTrue(refused.isFinishing());
		// Disagree finishes without starting anything and without storing an answer.
		assertNull(shadowOf(refused).getNextStartedActivity());
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("eula_agree", null));
	}
	
	@Test
	public void surveySendsTheProfileAndOpensTheScanner() throws Exception
	{
		Survey survey = Robolectric.buildActivity(Survey.class).setup().get();
		survey.findViewById(R.id.surveybtnsubmit).performClick();
		// Submitting with nothing chosen only shows a dialog; the server log stays empty.
		assertNotNull("no data chosen", dialogWithMessage("No data has been selected. Please enter or click Skip below."));
		assertEquals(0, server.requests().size());
		
		((RadioButton)survey.findViewById(R.id.genderfemale)).setChecked(true);
		((RadioButton)survey.findViewById(R.id.gendermale)).setChecked(true);
		((RadioButton)survey.findViewById(R.id.surveyage3)).setChecked(true);
		// Checking male unchecked female, which proves both buttons share one group.
		assertFalse("one answer per question", ((RadioButton)survey.findViewById(R.id.genderfemale)).isChecked());
		survey.findViewById(R.id.surveybtnsubmit).performClick();
		// The profile request is answered asynchronously, so the test polls until the survey
		// finishes.
		waitFor("the scanner", survey::isFinishing);
		assertEquals("userprofile", server.requests().get(0).get("action"));
		assertEquals("txt_gender_male", server.requests().get(0).get("gender"));
		assertEquals("txt_survey_ages_3", server.requests().get(0).get("agerange"));
		assertEquals("Elveren", shadowOf(survey).getNextStartedActivity().getStringExtra("source"));
		assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getInt("launch_count", 0));
		
		// the same answer laid out on several lines
		Survey again = Robolectric.buildActivity(Survey.class).setup().get();
		// A status answer spread over indented lines is fed straight to receiveResponse with no
		// exception and status 200; the survey must still read code 200 and finish.
		again.receiveResponse(new java.io.ByteArrayInputStream(("<resolver>\n  <system type=\"status\">\n    <property name=\"code\">200</property>\n"
				+ "    <property name=\"message\">Profile saved</property>\n  </system>\n</resolver>\n").getBytes("UTF-8")), null, 200);
		waitFor("the scanner", again::isFinishing);
	}
	
	@Test
	public void surveyShowsTheServersMessageOnARefusalAndSkipOpensTheScanner() throws Exception
	{
		Survey survey = Robolectric.buildActivity(Survey.class).setup().get();
		// the resolver's answer to a profile without data, handed to the survey by the network module
		NetworkModule.getInstance().setListener(survey);
		NetworkModule.getInstance().sendRequest(SDKManager.getInstance(app).getResolverUrlSB() + "&action=userprofile");
		waitFor("the server's message", () -> "No profile data received".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(survey.isFinishing());
		
		survey.findViewById(R.id.surveybtnskip).performClick();
		assertTrue(survey.isFinishing());
		assertEquals(MeltaRa.class.getName(), shadowOf(survey).getNextStartedActivity().getComponent().getClassName());
		// Skip opens the scanner and stores 5 under profile_launch_limit.
		assertEquals(5, PreferenceManager.getDefaultSharedPreferences(app).getInt("profile_launch_limit", 0));
	}
	
	@Test
	public void scannerTargetPickerReturnsTheChosenTarget()
	{
		ScannerSelect picker = Robolectric.buildActivity(ScannerSelect.class).setup().get();
		GridView grid = laidOut((GridView)picker.findViewById(R.id.scanner_select));
		// The grid offers three targets; position 1 returns target_fighter as both a drawable id
		// and a name.
		assertEquals(3, grid.getAdapter().getCount());
		shadowOf(grid).performItemClick(1);
		assertTrue(picker.isFinishing());
		assertEquals(R.drawable.target_fighter, shadowOf(picker).getResultIntent().getIntExtra(ScannerSelect.KEY_SCANNER_TARGET_ID, 0));
		assertEquals("target_fighter", shadowOf(picker).getResultIntent().getStringExtra(ScannerSelect.KEY_SCANNER_TARGET_NAME));
		// An unknown name and null both fall back to target_laser.
		assertEquals(R.drawable.target_laser, ScannerSelect.getScannerIDbyName("no_such_target"));
		assertEquals(R.drawable.target_laser, ScannerSelect.getScannerIDbyName(null));
	}
	
	@Test
	public void settingsReturnSoundAndTargetWhichTheScannerApplies() throws Exception
	{
		MeltaRa scanner = launchScanner(standalone()).get();
		scanner.onOptionsItemSelected(new RoboMenuItem(R.id.more));
		Intent toMore = shadowOf(scanner).getNextStartedActivity();
		// The settings screen receives the current sound state, which starts as on.
		assertTrue(toMore.getBooleanExtra("sound_config", false));
		More more = Robolectric.buildActivity(More.class, toMore).setup().get();
		
		more.findViewById(R.id.sound_toggle).performClick();
		assertEquals(R.drawable.sound_off, shadowOf(((ImageView)more.findViewById(R.id.sound_toggle)).getDrawable()).getCreatedFromResId());
		more.findViewById(R.id.select_target).performClick();
		Intent toPicker = shadowOf(more).getNextStartedActivity();
		assertEquals(ScannerSelect.class.getName(), toPicker.getComponent().getClassName());
		// The picker's result carries only the target name; More turns it into the thumbnail
		// drawable.
		shadowOf(more).receiveResult(toPicker, Activity.RESULT_OK, new Intent().putExtra(ScannerSelect.KEY_SCANNER_TARGET_NAME, "target_clear"));
		assertEquals(R.drawable.target_clear, shadowOf(((ImageView)more.findViewById(R.id.target_thumbnail)).getDrawable()).getCreatedFromResId());
		
		more.finish();
		// Finishing More returns RESULT_OK, with the sound now off.
		assertEquals(Activity.RESULT_OK, shadowOf(more).getResultCode());
		Intent settings = shadowOf(more).getResultIntent();
		assertFalse(settings.getBooleanExtra("sound_config", true));
		
		// Passing the settings result to the scanner persists audio_on as the string "false" and
		// the target name. It also swaps the drawable of mainView's second child, which is cropped
		// rather than stretched.
		shadowOf(scanner).receiveResult(toMore, Activity.RESULT_OK, settings);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("false", preferences.getString("audio_on", null));
		assertEquals("target_clear", preferences.getString("scanner_target_name", null));
		MeltaRaView view = (MeltaRaView)field(scanner, "mainView");
		ImageView target = (ImageView)view.getChildAt(1);
		assertEquals("cropped, not stretched", ImageView.ScaleType.CENTER_CROP, target.getScaleType());
		assertEquals(R.drawable.target_clear, shadowOf(target.getDrawable()).getCreatedFromResId());
		
		scan(scanner, BarcodeFormat.QR_CODE, "tel:5550003");
		nextStarted(scanner);
		// After muting, a scan must not leave mScanSound in the STARTED state.
		assertFalse("muted", shadowOf((android.media.MediaPlayer)field(scanner, "mScanSound")).getState()
				== org.robolectric.shadows.ShadowMediaPlayer.State.STARTED);
	}
	
	@Test
	public void aboutShowsTheConfiguredTextsAndOpensTheAttribution()
	{
		About about = Robolectric.buildActivity(About.class).setup().get();
		assertEquals("1.0", text(about, R.id.aboutversionvalue));
		assertEquals("1", text(about, R.id.aboutbuildidvalue));
		assertEquals("Copyright © Elveren. All rights reserved.", text(about, R.id.aboutcpright));
		assertEquals("Support: support@elveren.example", text(about, R.id.aboutsptemail));
		assertEquals("Powered by Elveren", text(about, R.id.aboutpoweredby));
		// With no custom message configured, that field stays GONE.
		assertEquals("no custom message configured", View.GONE, about.findViewById(R.id.aboutcustom).getVisibility());
		about.findViewById(R.id.aboutattribution).performClick();
		assertEquals("https://github.com/zxing/zxing", shadowOf(about).getNextStartedActivity().getDataString());
	}
	
	@Test
	public void liveFeedLoadsTheResolversPageRefreshesAndIntroducesItselfOnce() throws Exception
	{
		LiveFeed feed = Robolectric.buildActivity(LiveFeed.class).setup().get();
		WebView page = (WebView)feed.findViewById(R.id.livefeed_webview);
		String url = shadowOf(page).getLastLoadedUrl();
		// The page URL is the resolver base with action=livefeed and language en. Fetching it
		// again through the proxy proves the server answers it with the live-feed heading.
		assertEquals(SDKManager.getInstance(app).getSBResolverURLBasePara() + "&action=livefeed&language=en", url);
		assertTrue(new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8").contains("<h1>Live feed</h1>"));
		assertNotNull(dialogTitled("Live Feed"));
		
		RoboMenu menu = new RoboMenu(feed);
		feed.onCreateOptionsMenu(menu);
		feed.onOptionsItemSelected(menu.findItem(R.id.livefeed_refresh));
		// The refresh menu item reloads the same WebView once rather than loading a new URL.
		assertEquals(1, shadowOf(page).getReloadInvocations());
		
		// Recorded dialogs are cleared, so finding no intro on a second LiveFeed proves that
		// showing it once is remembered across activity instances.
		ShadowDialog.reset();
		Robolectric.buildActivity(LiveFeed.class).setup();
		assertNull("intro only the first time", dialogTitled("Live Feed"));
	}
}
