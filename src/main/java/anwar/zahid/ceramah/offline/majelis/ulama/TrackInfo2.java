package anwar.zahid.ceramah.offline.majelis.ulama;

/**
 * The status of a live stream's server, as its Shoutcast status page (/7.html) gives it: listeners
 * now, status (non-zero when on air), peak, maximum, unique listeners, bitrate and song title.
 */
public class TrackInfo2 {
	private static final TrackInfo2 EMPTY = new TrackInfo2(new String[] { "0", "0", "0", "0", "0", "0", "" });

	public final int currentListeners;
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	/** The seven comma-separated fields of the status page, in its order. */
	TrackInfo2(String[] fields) {
		currentListeners = Integer.parseInt(fields[0].trim());
		status = Integer.parseInt(fields[1].trim());
		peakListeners = Integer.parseInt(fields[2].trim());
		maxListeners = Integer.parseInt(fields[3].trim());
		uniqueListeners = Integer.parseInt(fields[4].trim());
		bitrate = Integer.parseInt(fields[5].trim());
		songTitle = fields[6];
	}

	/** No status; compared by identity. */
	public static TrackInfo2 empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
