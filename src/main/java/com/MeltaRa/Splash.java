package com.MeltaRa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.MeltaRa.language.LanguageManager;

/**
 * Launcher: opens the licence agreement until it is agreed, the survey when this launch makes it
 * due, and the standalone scanner otherwise, then closes.
 */
public class Splash extends SLMainFlowActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Intent next;
		// The licence step wins over the survey. isSurveyDue runs, and so counts a launch, only
		// when the survey is enabled and the licence step is not due.
		if (LanguageManager.isStringSetTrue(this, R.string.conf_eula_enabled)
				&& !LanguageManager.TRUE.equals(prefs.getString(LanguageManager.EULA_AGREE, "")))
		{
			next = new Intent(this, Eula.class);
		}
		else if (LanguageManager.isStringSetTrue(this, R.string.conf_survey_enabled) && isSurveyDue(prefs))
		{
			next = new Intent(this, Survey.class);
		}
		else
		{
			next = new Intent(this, MeltaRa.class);
			// The same extra the tests use to start the scanner standalone.
			next.putExtra("source", "elveren");
		}
		startActivity(next);
		// Closed right away, so Back from the next screen does not return here.
		finish();
	}
	
	/**
	 * Counts this launch unless the survey was submitted (launch_count -1). The limit starts at
	 * conf_prof_num; Survey's Skip sets it to conf_prof_reset_num and the count back to 0.
	 */
	private boolean isSurveyDue(SharedPreferences prefs)
	{
		int count = prefs.getInt(LanguageManager.APP_LAUNCH_COUNT, 0);
		// -1 marks a submitted survey and is never counted up.
		if (count == -1)
			return false;
		count++;
		// The count is stored before the comparison. With conf_prof_num 3, launches 1 and 2 are
		// not due, launch 3 is, and every later launch stays due until Skip resets the count or a
		// submit sets -1.
		prefs.edit().putInt(LanguageManager.APP_LAUNCH_COUNT, count).commit();
		// conf_prof_num is parsed only when no limit is stored, and it must be an integer string
		// or parseInt throws.
		int limit = prefs.getInt(LanguageManager.APP_PROFILE_LAUNCH_LIMIT,
				Integer.parseInt(getStringResource(R.string.conf_prof_num)));
		return count >= limit;
	}
}
