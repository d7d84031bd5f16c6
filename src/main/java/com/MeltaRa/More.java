/*
 * Edits two values handed in through the caller's intent and hands them back from an overridden
 * finish(). Back also ends in finish(), so the caller gets RESULT_OK with the current values
 * either way. mAudioOn flips on each tap of the toggle, while mTargetName changes only when
 * ScannerSelect returns OK with data. With conf_scanner_target_enabled false, the target label,
 * button and thumbnail are all removed.
 */
package com.MeltaRa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.MeltaRa.language.LanguageManager;

/**
 * Settings screen: scan sound on or off and, when enabled, the scanner target picked through
 * ScannerSelect. Whenever it closes it returns both settings to the scanner.
 */
public class More extends SLMainFlowActivity implements View.OnClickListener
{
	/**
	 * The same extra key reads the incoming sound setting and returns the edited one.
	 */
	private static final String KEY_SOUND_CONFIG = "sound_config";
	private static final int SELECT_TARGET_REQUEST_CODE = 1;
	
	private boolean mAudioOn;
	private String mTargetName;
	private ImageView mSoundToggle;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		setTitle(getStringResource(R.string.cmd_settings, "Settings"));
		
		// Sound defaults to on when the caller passes no extra, while the target name stays null
		// if absent.
		mAudioOn = getIntent().getBooleanExtra(KEY_SOUND_CONFIG, true);
		mTargetName = getIntent().getStringExtra(ScannerSelect.KEY_SCANNER_TARGET_NAME);
		
		((TextView)findViewById(R.id.audio)).setText(getStringResource(R.string.cmd_play_sound, "Scan sound"));
		mSoundToggle = (ImageView)findViewById(R.id.sound_toggle);
		mSoundToggle.setOnClickListener(this);
		showSound();
		
		TextView selectTarget = (TextView)findViewById(R.id.select_target);
		if (LanguageManager.isStringSetTrue(this, R.string.conf_scanner_target_enabled))
		{
			((TextView)findViewById(R.id.select_scanner)).setText(getStringResource(R.string.title_scan_target, "Scanner target"));
			selectTarget.setText(getStringResource(R.string.cmd_select, "Select"));
			selectTarget.setOnClickListener(this);
			// showTarget runs here and after a pick, so with targets disabled the thumbnail is
			// never filled.
			showTarget();
		}
		else
		{
			findViewById(R.id.select_scanner).setVisibility(View.GONE);
			selectTarget.setVisibility(View.GONE);
			findViewById(R.id.target_thumbnail).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		SLFlurryManager.getInstance(this).logPageView("more");
	}
	
	public void onClick(View v)
	{
		if (v.getId() == R.id.sound_toggle)
		{
			mAudioOn = !mAudioOn;
			showSound();
		}
		else if (v.getId() == R.id.select_target)
		{
			// The request code lets onActivityResult tell this result apart from any other.
			startActivityForResult(new Intent(this, ScannerSelect.class), SELECT_TARGET_REQUEST_CODE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled picker, or one that returns no data, keeps the previous target.
		if (requestCode == SELECT_TARGET_REQUEST_CODE && resultCode == RESULT_OK && data != null)
		{
			mTargetName = data.getStringExtra(ScannerSelect.KEY_SCANNER_TARGET_NAME);
			showTarget();
		}
	}
	
	@Override
	public void finish()
	{
		// setResult must come before super.finish(), or the caller would not receive these values.
		Intent result = new Intent();
		result.putExtra(KEY_SOUND_CONFIG, mAudioOn);
		result.putExtra(ScannerSelect.KEY_SCANNER_TARGET_NAME, mTargetName);
		setResult(RESULT_OK, result);
		super.finish();
	}
	
	private void showSound()
	{
		// Called at start and after every toggle, so the icon always matches mAudioOn.
		mSoundToggle.setImageResource(mAudioOn ? R.drawable.sound_on : R.drawable.sound_off);
	}
	
	/**
	 * Maps the stored name to a drawable id through ScannerSelect and puts that image in the
	 * thumbnail.
	 */
	private void showTarget()
	{
		((ImageView)findViewById(R.id.target_thumbnail)).setImageResource(ScannerSelect.getScannerIDbyName(mTargetName));
	}
}
