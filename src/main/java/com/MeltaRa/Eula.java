/*
 * Shows the licence text from a raw resource with its web and email links made clickable, plus
 * agree and disagree buttons. Agreeing stores a flag in default shared preferences and opens the
 * intro help screen; either button then closes this screen.
 */
package com.MeltaRa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.MeltaRa.language.LanguageManager;

import java.io.InputStream;

public class Eula extends SLMainFlowActivity implements View.OnClickListener
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.eula);
		
		Button btnagr = (Button)this.findViewById(R.id.eulabtnagree);
		btnagr.setOnClickListener(this);
		
		Button btndisagr = (Button)this.findViewById(R.id.eulabtndisagr);
		btndisagr.setOnClickListener(this);
		
		TextView eulatxt = (TextView)this.findViewById(R.id.eulatext);
		eulatxt.setText(getEulaContent());
		// Linkify scans the text already set, so it must run after setText.
		Linkify.addLinks(eulatxt, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		eulatxt.setLinkTextColor(Color.BLUE);
		
		setTitle(LanguageManager.getInstance(this).getString(R.string.screen_license_title, ""));
	}
	
	private void updateLangText()
	{
		Button btnagr = (Button)this.findViewById(R.id.eulabtnagree);
		// Called from onResume, so the button labels are refreshed each time the screen resumes.
		btnagr.setText(LanguageManager.getInstance(this).getString(R.string.cmd_agree, ""));
		Button btndisagr = (Button)this.findViewById(R.id.eulabtndisagr);
		btndisagr.setText(LanguageManager.getInstance(this).getString(R.string.cmd_disagree, ""));
	}
	private String getEulaContent()
	{
		String s = "";
		try (InputStream ins = getResources().openRawResource(R.raw.eula))
		{
			// The whole resource is read with one read call into a buffer sized by available(); on
			// any exception the empty string is returned.
			int size = ins.available();

			// Read the entire resource into a local byte buffer.
			byte[] buffer = new byte[size];
			ins.read(buffer);

			// Convert the buffer into a string.		
			s = new String(buffer, "UTF-8").replaceAll("\r\n", "\n");
		}
		catch (Exception e)
		{
			
		}
		
		return s;
	}

	@Override
	public void onClick(View vi)
	{
		if(vi.getId()==R.id.eulabtnagree)
		{
			SharedPreferences.Editor edt = PreferenceManager.getDefaultSharedPreferences(this).edit();
			edt.putString(LanguageManager.EULA_AGREE, "true");
			// commit writes synchronously, so the flag is stored before the help screen starts.
			edt.commit();
			
			Intent hlpint = new Intent(this, Help.class);  
			hlpint.putExtra(Help.KEY_HELP_TYPE, Help.HELP_INTRO);
			// An empty source still counts, since Help only checks that the KEY_SOURCE extra
			// exists, so the intro shows its Next button.
			hlpint.putExtra(Help.KEY_SOURCE,"");
			startActivity(hlpint);	
		}
		
		// Reached for both buttons: disagreeing simply closes the screen without storing anything.
		this.finish();
	}
	
	protected void onResume()
	{
		super.onResume();
		SLFlurryManager.getInstance(this).logPageView("eula");
		updateLangText();
	
	}

	
}
