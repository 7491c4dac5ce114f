package anwar.zahid.ceramah.offline.majelis.ulama;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the uri is the file name inside the playlist's folder;
 * for a local file it is a path; for a remote file or a live stream it is a URL.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from, read from the track type tokens of the resources. */
	public enum TrackType {
		ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** "asset", "file", "remote" or "live"; anything else is taken as an asset. */
		static TrackType parse(String token) {
			if ("file".equals(token)) {
				return LOCAL_FILE;
			} else if ("remote".equals(token)) {
				return REMOTE_FILE;
			} else if ("live".equals(token)) {
				return LIVE_STREAM;
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	/** Publication date as the feed gives it (see DateParser). */
	public String date;
	/** Length in seconds, 0 when unknown. */
	public int duration;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A placeholder that is the same as no row. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are null or both have the same uri. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isLocalFile() {
		return type == TrackType.LOCAL_FILE;
	}

	/** Remote files and live streams are fetched over the network. */
	public boolean isRemote() {
		return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
	}

	public boolean isLiveStream() {
		return type.isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(date);
		out.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.date = in.readString();
			item.duration = in.readInt();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
