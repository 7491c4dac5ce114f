package anwar.zahid.ceramah.offline.majelis.ulama;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
	public final String artist;
	public final String album;
	public final String year;

	/** Reads the tags of the retriever's data source. */
	TrackInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
