package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Texts for play times and download sizes.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss", or "h:mm:ss" from an hour on; "0:00" for none. */
	public static String formatTime(int millis) {
		return formatDuration(millis / 1000);
	}

	/** Seconds as "m:ss", or "h:mm:ss" from an hour on. */
	public static String formatDuration(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format("%d:%02d", minutes, seconds % 60);
	}

	/** The format filled with the sizes done and in total, e.g. "Downloading 1.2 MB of 3.4 MB". */
	public static String formatProgress(Context context, long done, long total, String format) {
		return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
	}

	/** The format filled with the size done. */
	public static String formatProgress(Context context, long done, String format) {
		return String.format(format, Formatter.formatFileSize(context, done));
	}

	/** Bytes in a progress bar's units (KiB), so a file size fits an int. */
	public static int scaleBytes(long bytes) {
		return (int) (bytes / 1024);
	}
}
