/*
 * Builds a fixed info screen once in onCreate: version and build rows, three optional rows each
 * gated by its own boolean setting, an optional custom message, and a clickable attribution line.
 * The activity itself is the click listener for the attribution line. onResume logs a page view
 * each time the screen comes back into view.
 */
package com.MeltaRa;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.MeltaRa.language.LanguageManager;

/**
 * About screen: version and build, then copyright, support e-mail, powered-by line and a custom
 * message as the conf_about_* settings say; the attribution line opens its web page.
 */
public class About extends SLMainFlowActivity implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitle(getStringResource(R.string.cmd_about, "About"));
		
		setText(R.id.aboutversion, getStringResource(R.string.text_splash_version, "Version"));
		setText(R.id.aboutversionvalue, getStringResource(R.string.conf_version));
		setText(R.id.aboutbuildid, getStringResource(R.string.screen_about_build, "Build"));
		setText(R.id.aboutbuildidvalue, getStringResource(R.string.conf_build));
		
		showIfSet(R.id.aboutcpright, R.string.conf_about_display_copyright, R.string.screen_about_copyright);
		showIfSet(R.id.aboutsptemail, R.string.conf_about_display_email, R.string.screen_about_support_email);
		showIfSet(R.id.aboutpoweredby, R.string.conf_about_display_poweredby, R.string.text_about_poweredby);
		
		// the custom message shows only when one is configured
		String custom = getStringResource(R.string.conf_about_custom_message);
		setText(R.id.aboutcustom, custom);
		// GONE rather than INVISIBLE, so an empty message leaves no blank gap in the layout.
		findViewById(R.id.aboutcustom).setVisibility(custom.length() > 0 ? View.VISIBLE : View.GONE);
		
		TextView attribution = (TextView)findViewById(R.id.aboutattribution);
		attribution.setText(getStringResource(R.string.cmd_attribution));
		// Only this view gets the activity as listener, so onClick below does not check which view
		// was tapped; a second clickable view would need an id check there.
		attribution.setOnClickListener(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		SLFlurryManager.getInstance(this).logPageView("about");
	}
	
	public void onClick(View v)
	{
		// Opens the configured attribution URL in whatever app handles ACTION_VIEW; startActivity
		// throws ActivityNotFoundException if no app can.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStringResource(R.string.conf_app_attribution_url))));
	}
	
	private void setText(int id, String text)
	{
		((TextView)findViewById(id)).setText(text);
	}
	
	/**
	 * switchKey names a setting read as a boolean. When it is true, the row gets the textKey
	 * string; otherwise the row is removed with GONE and its text is left as laid out.
	 */
	private void showIfSet(int id, int switchKey, int textKey)
	{
		if (LanguageManager.isStringSetTrue(this, switchKey))
			setText(id, getStringResource(textKey));
		else
			findViewById(id).setVisibility(View.GONE);
	}
}
