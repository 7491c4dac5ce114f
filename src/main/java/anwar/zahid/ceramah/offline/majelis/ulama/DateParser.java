package anwar.zahid.ceramah.offline.majelis.ulama;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 (as in RSS pubDate) and ISO 8601.
 */
public final class DateParser {
	private static final String[] FORMATS = { "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz",
			"d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd" };

	private DateParser() {
	}

	/** Null when no known format matches. */
	public static Date parse(String text) {
		for (String format : FORMATS) {
			try {
				return new SimpleDateFormat(format, Locale.US).parse(text.trim());
			} catch (ParseException e) {
				// try the next format
			}
		}
		return null;
	}
}
