/*
 * Converts between Calendar and text: fromString tries each formatter in order and returns the
 * first successful parse, or the current time if all fail or anything throws, so it never returns
 * null.
 */
package nl.welderia.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	public static final SimpleDateFormat[] formatters = new SimpleDateFormat[] {
		new SimpleDateFormat("dd-MM-yyyy", Locale.US),
		new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US) 
	};

	public static Calendar fromString(String date) {
		try {
			for(SimpleDateFormat formatter : formatters) {
				try {
					Date dt = formatter.parse(date);
					Calendar cal = Calendar.getInstance();
					cal.setTime(dt);
					return cal;
				} catch (ParseException e) { }
			}
			return Calendar.getInstance();
		} catch(Exception e) {
			e.printStackTrace();
			return Calendar.getInstance();
		}
	}
	
	public static String toString(Calendar calendar) {
		// A null calendar gives an empty string; the time of day is dropped, so a round trip
		// through fromString lands at midnight.
		return calendar != null ? formatters[0].format(calendar.getTime()) : "";
	}
}
