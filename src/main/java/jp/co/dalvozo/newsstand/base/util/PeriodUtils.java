package jp.co.dalvozo.newsstand.base.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Checks of a period given by dates written as yyyy-MM-dd HH:mm:ss (device time zone).
 */
public final class PeriodUtils {

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private PeriodUtils() {
	}

	/**
	 * @return true when the date has been reached; false also when it cannot be read
	 */
	public static boolean hasStarted(String date) {
		final Date start = parse(date);
		return start != null && !new Date().before(start);
	}

	/**
	 * @return true when the date has not been passed; false also when it cannot be read
	 */
	public static boolean hasNotEnded(String date) {
		final Date end = parse(date);
		return end != null && !new Date().after(end);
	}

	private static Date parse(String date) {
		try {
			return new SimpleDateFormat(FORMAT, Locale.US).parse(date);
		} catch( ParseException e ) {
			return null;
		}
	}
}
