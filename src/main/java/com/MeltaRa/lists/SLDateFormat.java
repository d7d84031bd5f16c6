/*
 * Provides a SimpleDateFormat with a fixed pattern and US locale for history times, plus a
 * millisecond format helper and a parse that returns the current time instead of failing.
 */
package com.MeltaRa.lists;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SLDateFormat extends SimpleDateFormat 
{
	private static final String DATE_FORMAT = "dd MMM yyyy HH:mm z";
	
	public SLDateFormat()
	{
		super(DATE_FORMAT, Locale.US);
	}

	public String format(long timemills)
	{
		Date date = new Date(timemills);
		return format(date);
	}
	
	/**
	 * Parses from the start of the string and ignores any trailing text; on failure it returns the
	 * current time.
	 */
	public long parseDateString(String string)
	{
		ParsePosition pos = new ParsePosition(0);
		Date date = parse(string, pos);
		if(null!= date   )
		{
			return date.getTime();
		}
		else
		{
			return System.currentTimeMillis();
		}
			
	}
}
