/*
 * Holds shared year, month and day formatters, and gets a date's year as an int by formatting it
 * with the four-digit year pattern and parsing the text.
 */
package lmu.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	public static final SimpleDateFormat yearFMT = new SimpleDateFormat("yyyy");
	public static final SimpleDateFormat monthFMT = new SimpleDateFormat("MM");
	public static final SimpleDateFormat dayFMT = new SimpleDateFormat("dd");
	
	public static int getYear(Date d) {
		return Integer.parseInt(yearFMT.format(d));
	}

}
