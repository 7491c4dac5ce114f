package anwar.zahid.ceramah.offline.majelis.ulama;

/**
 * Gets the tags a tag task read, or null when it could read none.
 */
public interface InfoCallback {
	void onTrackInfo(TrackInfo info);
}
