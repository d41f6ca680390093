package com.taltero.wordpress.fetcher.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {
	public final String fullPattern = "yyyy-MM-dd HH:mm:ss";
	public final SimpleDateFormat fullFormat = new SimpleDateFormat(fullPattern);

	public final String timePattern = "dd.MM.yyyy. HH:mm";
	public final String datePattern = "dd.MM.yyyy.";
	public final SimpleDateFormat timeFormat = new SimpleDateFormat(timePattern);
	public final SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);

	private final String prefix = "pre ";
	private final String[] units = new String[] { "s", "m", "h" };

	{
		// All three formats render in CET whatever the device time zone.
		fullFormat.setTimeZone(TimeZone.getTimeZone("CET"));
		timeFormat.setTimeZone(TimeZone.getTimeZone("CET"));
		dateFormat.setTimeZone(TimeZone.getTimeZone("CET"));
	}

	// Relative age in seconds, minutes or hours; older than 23 hours falls back to the full time format.
	public String formatRelative(Date date, long nowMillis) {
		String ret = null;
		if (null != date) {
			// nowMillis is the current time in epoch milliseconds; both sides are cut to whole
			// seconds.
			long thenTime = date.getTime() / 1000l;
			long time = nowMillis / 1000l;
			long diff = time - thenTime;
			// Each pass divides by 60 while diff is at least 60, e.g. 7200 s becomes 120 then 2,
			// giving "pre 2h". Exactly 86400 s reaches 24 hours, which is over 23, so ret stays
			// null.
			for (int i = 0; i < units.length; i++) {
				if (diff >= 60l) {
					diff /= 60l;
				} else if (i == units.length - 1 && diff > 23l) {
					break;
				} else {
					// A date in the future gives a negative value such as "pre -5s".
					ret = prefix + diff + units[i];
					break;
				}
			}
			if (null == ret) {
				ret = timeFormat.format(date);
			}
		}
		// A null date gives "N/A".
		return null == ret ? "N/A" : ret;
	}

}
