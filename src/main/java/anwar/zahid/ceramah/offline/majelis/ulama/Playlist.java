package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of one podcast with a cursor on the current one. Its id is the podcast's cache key,
 * which is also the asset folder of its bundled tracks, e.g. "Podcast19152/podcast_playlist_1".
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { MANUAL }

	/** Why the cursor moves on: a user request, or the end of the current track. */
	public enum AdvanceReason { MANUAL, END_OF_TRACK }

	/** Track type token of an RSS feed whose items become tracks when the playlist is expanded. */
	static final String FEED_TYPE = "feed";

	public final String id;
	public String title;
	public String folder;
	/** Class of the episode screen that shows this playlist's tracks. */
	public String activityClassName;
	/** The podcast's key (the id up to its first '/'), which the episode class name contains. */
	public final String classNameFragment;
	public String description;
	public String subtitle;
	public String author;
	public String category;
	public String link;
	public String imageUrl;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** State of the player that plays this playlist. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;

	private Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
		int slash = id == null ? -1 : id.indexOf('/');
		classNameFragment = slash > 0 ? id.substring(0, slash) : id;
	}

	/** True when a track type is a feed, which only the playlist manager expands. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (FEED_TYPE.equals(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Playlists keep no shared state, so there is nothing to check. */
	public static void checkState() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an index outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same podcast playlist, though maybe another copy or another expansion of it. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** This very object: a service that holds it already shares its current index. */
	public boolean isEqualTo(Object other) {
		return other == this;
	}

	/**
	 * Moves to the previous track, or from the first to the last when all tracks repeat. False
	 * when there is none.
	 */
	public boolean previous() {
		int index = currentIndex - 1;
		if (index < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
				return false;
			}
			index = items.size() - 1;
		}
		currentIndex = index;
		return true;
	}

	/**
	 * Moves to the next track, or from the last to the first when all tracks repeat. At the end of
	 * a track that repeats on its own the cursor stays. False when there is no next track.
	 */
	public boolean next(AdvanceReason reason) {
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int index = currentIndex + 1;
		if (index >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
				return false;
			}
			index = 0;
		}
		currentIndex = index;
		return true;
	}

	/**
	 * Builds a playlist: a screen builds it from the track resources, or the playlist manager
	 * expands it, reading the RSS feeds among them.
	 */
	public static class PlaylistBuilder {
		public String folder;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		public String description;
		public String subtitle;
		public String author;
		public String category;
		public String link;
		public String imageUrl;

		private final String id;
		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
			this(null, null);
		}

		/** Expands the playlist of the given id: its folder is the id. */
		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
			folder = id;
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * Adds one track per entry of the parallel arrays; a feed entry adds the items of the feed
		 * instead, and none when the feed cannot be read.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			pending = false;
			running = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				if (FEED_TYPE.equals(types[i])) {
					addFeed(files[i], descriptions[i]);
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
				}
			}
			running = false;
			return this;
		}

		private void addFeed(String url, String defaultDescription) {
			try {
				HttpURLConnection connection = HttpUtils.openConnection(url, "application/rss+xml, text/xml", null, 30000, 60000);
				InputStream in = connection.getInputStream();
				try {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, null);
					AudioItem item = null;
					StringBuilder text = new StringBuilder();
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
						String name = parser.getName();
						if (event == XmlPullParser.START_TAG) {
							text.setLength(0);
							if ("item".equals(name)) {
								item = new AudioItem(null, "", defaultDescription, AudioItem.TrackType.REMOTE_FILE);
							} else if ("enclosure".equals(name) && item != null) {
								item.uri = parser.getAttributeValue(null, "url");
							} else if ("category".equals(name) && item == null && category == null) {
								category = parser.getAttributeValue(null, "text");
							}
						} else if (event == XmlPullParser.TEXT) {
							text.append(parser.getText());
						} else if (event == XmlPullParser.END_TAG) {
							String value = text.toString().trim();
							if (item == null) {
								if ("description".equals(name) && description == null) {
									description = value;
								} else if ("subtitle".equals(name) && subtitle == null) {
									subtitle = value;
								} else if ("author".equals(name) && author == null) {
									author = value;
								}
							} else if ("title".equals(name)) {
								item.title = value;
							} else if ("description".equals(name) && value.length() > 0) {
								item.description = value;
							} else if ("pubDate".equals(name)) {
								item.date = value;
							} else if ("duration".equals(name)) {
								item.duration = parseDuration(value);
							} else if ("author".equals(name)) {
								item.artist = value;
							} else if ("item".equals(name)) {
								if (item.uri != null) {
									items.add(item);
								}
								item = null;
							}
							text.setLength(0);
						}
					}
				} finally {
					in.close();
					connection.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		}

		/** "[[h:]m:]s" to seconds, 0 when it does not parse. */
		private static int parseDuration(String value) {
			int seconds = 0;
			try {
				for (String part : value.split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		/** Null once cancelled. */
		public Playlist build() {
			if (cancelled) {
				return null;
			}
			Playlist playlist = new Playlist(id != null ? id : folder, items);
			playlist.title = title;
			playlist.folder = folder;
			playlist.activityClassName = activityClassName;
			playlist.description = description;
			playlist.subtitle = subtitle;
			playlist.author = author;
			playlist.category = category;
			playlist.link = link;
			playlist.imageUrl = imageUrl;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/** Saves a playlist to an app file as JSON, and reads it back with the time it was saved. */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in milliseconds. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file. */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			if (state == LoaderState.CANCELLED) {
				return;
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
			}
		}

		/** The loaded playlist, or null when the file does not hold one. */
		public Playlist getPlaylist(Context context) {
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
							AudioItem.TrackType.valueOf(o.getString("type")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.date = o.optString("date", null);
					item.duration = o.optInt("duration");
					items.add(item);
				}
				Playlist loaded = new Playlist(json.getString("id"), items);
				loaded.title = json.optString("title", null);
				loaded.folder = json.optString("folder", null);
				loaded.activityClassName = json.optString("activityClassName", null);
				loaded.description = json.optString("description", null);
				loaded.subtitle = json.optString("subtitle", null);
				loaded.author = json.optString("author", null);
				loaded.category = json.optString("category", null);
				return loaded;
			} catch (JSONException e) {
				return null;
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONObject o = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
						.put("title", playlist.title).put("folder", playlist.folder)
						.put("activityClassName", playlist.activityClassName).put("description", playlist.description)
						.put("subtitle", playlist.subtitle).put("author", playlist.author).put("category", playlist.category);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name()).put("artist", item.artist)
							.put("album", item.album).put("date", item.date).put("duration", item.duration));
				}
				o.put("items", array);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(o.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
