/*
 * Shows one of four help pages, chosen by the string in the KEY_HELP_TYPE extra, with unknown
 * values falling back to the FAQ page. onCreate picks and inflates the layout once; onResume then
 * fills the text views of that same page from string resources, so the two type switches must stay
 * in step. The intro page also shows a Next button when the launching intent carries a KEY_SOURCE
 * extra, and that button opens the MeltaRa activity and closes help.
 */
package com.MeltaRa;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Help extends SLMainFlowActivity implements View.OnClickListener
{
	
	public static final String HELP_INTRO = "help_intro";
	public static final String HELP_FAQ = "help_faq";
	public static final String HELP_TROUBLE = "help_trouble";
	public static final String HELP_FEATURES = "help_features";
	
	public static final String KEY_HELP_TYPE = "type";
	public static final String KEY_SOURCE = "source";
	
	/**
	 * Both flags are read from string config resources in updateLangFeatures and only matter for
	 * the features page.
	 */
	private boolean liveFeedEnabled;
	private boolean customScannerEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		setHelpView();
		
		setTitle(getStringResource(R.string.screen_help_title));
	}
	
	
	private void setHelpView()
	{
		// pick the layout for the requested help type
		String type = getIntent().getStringExtra(KEY_HELP_TYPE); 
		// Unknown type strings reach the final else and get the FAQ layout, matching the fallback
		// in updateHelpViewLang.
		if (type.equals(HELP_FAQ))
		{
			setContentView(R.layout.help_faq);	
		}
		else if(type.equals(HELP_FEATURES))
		{
			setContentView(R.layout.help_features);
		}
		else if(type.equals(HELP_TROUBLE))
		{
			setContentView(R.layout.help_troubles);
		}
		else if(type.equals(HELP_INTRO))
		{
			setContentView(R.layout.help_intro);
			
			
			
			Button btnnext = (Button)this.findViewById(R.id.helpbtnext);
			
			// Only the presence of the extra is checked, so an empty value, as Eula sends, still
			// counts.
			boolean launchedFromMeltaRa = getIntent().hasExtra(KEY_SOURCE);

			if(launchedFromMeltaRa)
			{
				// Made visible here only when a source is given; otherwise the layout's own
				// visibility for the button stands.
				btnnext.setVisibility(Button.VISIBLE);
				btnnext.setText(getStringResource(R.string.cmd_next));
				btnnext.setOnClickListener(this);
			}
		}
		else
		{
			setContentView(R.layout.help_faq);
		}
	
	}
	
	private void updateHelpViewLang()
	{
		// refresh texts for the requested help type
		String type = getIntent().getStringExtra(KEY_HELP_TYPE); 
		// Mirrors setHelpView's choice; ids from another page's layout are not found, and
		// updateTextViewText then skips them.
		if (type.equals(HELP_FAQ))
		{
			updateLangFAQ();
		}
		else if(type.equals(HELP_INTRO))
		{
			updateLangHelpIntro();
		}
		else if(type.equals(HELP_FEATURES))
		{
			updateLangFeatures();
		}
		else if(type.equals(HELP_TROUBLE))
		{
			updateLangTroubles();
		}
		else
		{
			updateLangFAQ();
		}
	}
	
	private void updateLangFAQ()
	{
		
		updateTextViewText(R.id.helpfaqscan, R.string.screen_features__not_scanning);
		updateTextViewText(R.id.helpfaqsee, R.string.screen_faq_pls_see);
		updateTextViewText(R.id.helpfaqautofocus, R.string.screen_faq_autofocus);
		updateTextViewText(R.id.helpfaqconn, R.string.screen_faq_data_conn);
		updateTextViewText(R.id.helpfaqconnyes, R.string.screen_faq_data_conn_yes);
		
		updateTextViewText(R.id.helpfaqcodes, R.string.screen_faq_own_codes);
		updateTextViewText(R.id.helpfaqownyes1, R.string.screen_faq_own_yes1);
		// This row is set directly so it can also get LinkMovementMethod, which makes links in its
		// text respond to taps.
		TextView faqownlinktxt = (TextView)this.findViewById(R.id.helpfaqownlink);
		faqownlinktxt.setText(getStringResource(R.string.screen_faq_own_link));
		faqownlinktxt.setMovementMethod(LinkMovementMethod.getInstance());
		updateTextViewText(R.id.helpfaqownyes2, R.string.screen_faq_own_yes2);
		
		updateTextViewText(R.id.helpfaqcharges, R.string.screen_faq_charges);
		updateTextViewText(R.id.helpfaqcharges2, R.string.screen_faq_charges2);
		updateTextViewText(R.id.helpfaqpersonal, R.string.screen_faq_personal);
		updateTextViewText(R.id.helpfaqpersonalno, R.string.screen_faq_personal_no);
		updateTextViewText(R.id.helpfaqsave, R.string.screen_faq_save);
		updateTextViewText(R.id.helpfaqsaveyes, R.string.screen_faq_save_yes);
		updateTextViewText(R.id.helpfaqsoundoff, R.string.screen_faq_sound_off);
		updateTextViewText(R.id.helpfaqsoundyes, R.string.screen_faq_sound_yes);
	}
	
	
	private void updateLangFeatures()
	{
		updateTextViewText(R.id.helpfeathistory, R.string.screen_features_history);
		updateTextViewText(R.id.helpfeatallcodes, R.string.screen_features_allcodes);
		updateTextViewText(R.id.helpfeatsettings, R.string.screen_features_othersettings);
		updateTextViewText(R.id.helpfeatsound, R.string.screen_features_sound);
		updateTextViewText(R.id.helpfeatabout, R.string.screen_features_about);
		updateTextViewText(R.id.helpfeatabout2, R.string.screen_features_about2);
		
		// The config string counts as enabled only when it equals "true", ignoring case; any other
		// value hides the feature text.
		liveFeedEnabled = getResources().getString( R.string.conf_livefeed_enabled).equalsIgnoreCase("true");
		if (liveFeedEnabled)
		{
			updateTextViewText(R.id.screenfeatlivefeed, R.string.screen_features_livefeed);
			updateTextViewText(R.id.screenfeatlivefeed2, R.string.screen_features_livefeed2);
		}
		else
		{
			TextView txtview = (TextView)this.findViewById(R.id.screenfeatlivefeed);
			txtview.setVisibility(TextView.GONE);
		}
		
		customScannerEnabled = getResources().getString( R.string.conf_scanner_target_enabled).equalsIgnoreCase("true");
		if (customScannerEnabled)
		{
			updateTextViewText(R.id.screenfeatcustomscanner, R.string.screen_features_customscanner);
			updateTextViewText(R.id.screenfeatcustomscanner2, R.string.screen_features_customscanner2);
		}
		else
		{
			TextView txtview = (TextView)this.findViewById(R.id.screenfeatcustomscanner);
			txtview.setVisibility(TextView.GONE);
		}
	}
	
	private void updateLangHelpIntro()
	{
		updateTextViewText(R.id.helpintrosl, R.string.screen_intro_meltara);
		updateTextViewText(R.id.helpintrocodeformats, R.string.screen_intro_codeformats);
		updateTextViewText(R.id.helpintroez, R.string.ez);
		updateTextViewText(R.id.helpintrodm, R.string.dm);
		updateTextViewText(R.id.helpintroqr, R.string.qr);
		updateTextViewText(R.id.helpintroupc, R.string.upc);
		updateTextViewText(R.id.helpintroupcnote, R.string.autofocus_only);
		// Matches the condition that showed the Next button, so this text is only set when the
		// intro was opened with a source.
		if(getIntent().hasExtra(KEY_SOURCE))
		{
			updateTextViewText(R.id.helpintroseehelp, R.string.screen_intro_see_help);
		}
	}
	
	private void updateLangTroubles()
	{
		updateTextViewText(R.id.helptrbnoscan, R.string.screen_trb_noscan);
		updateTextViewText(R.id.helptrbnoscan2, R.string.screen_trb_noscan2);
		updateTextViewText(R.id.helptrbensure, R.string.screen_trb_ensure);
		updateTextViewText(R.id.helptrbsuptd, R.string.screen_trb_supported);
		// The troubles page reuses the intro's code-format view ids, so it fills them from the
		// same strings.
		updateTextViewText(R.id.helpintroez, R.string.ez);
		updateTextViewText(R.id.helpintrodm, R.string.dm);
		updateTextViewText(R.id.helpintroqr, R.string.qr);
		updateTextViewText(R.id.helpintroupc, R.string.upc);
		updateTextViewText(R.id.helpintroupcnote, R.string.autofocus_only);
		updateTextViewText(R.id.helptrbconfirm, R.string.screen_trb_confirm);
		updateTextViewText(R.id.helpfaqautofocus, R.string.screen_faq_autofocus);
		updateTextViewText(R.id.helptrbactions, R.string.screen_trb_action_notsupported);
		updateTextViewText(R.id.helptrb2scodes, R.string.screen_trb_2scodes);
		updateTextViewText(R.id.helptrblongtime, R.string.screen_trb_long_time);
		updateTextViewText(R.id.helptrbconnect, R.string.screen_trb_bad_connection);	
	}
	
	/**
	 * Skips ids absent from the current layout, so an id list can be applied to a page that lacks
	 * some of those views.
	 */
	private void updateTextViewText(int id, int key)
	{
		TextView txtview = (TextView)this.findViewById(id);
		if (txtview != null)
		{
			txtview.setText(getStringResource(key));
		}
	}
	protected void onResume()
	{
		super.onResume();
		SLFlurryManager.getInstance(this).logPageView("help");
		// Runs on every resume, so texts are filled after onCreate has set the layout and again
		// whenever the screen returns.
		updateHelpViewLang();
	
	}


	@Override
	public void onClick(View vi)
	{
		// Only the intro's Next button is wired to this listener.
		if(vi.getId()==R.id.helpbtnext)
		{
			Intent scanintent = new Intent(this, MeltaRa.class);
			// Passes a non-empty source on to the next activity; this screen then finishes so back
			// does not return to it.
			scanintent.putExtra(KEY_SOURCE,"elveren");
			startActivity(scanintent);
			this.finish();
		}
	}
	
	
	
	
}
