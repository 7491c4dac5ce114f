/*
 * Binds each row from a Playlist that setPlaylist can swap, and a null playlist gives zero rows.
 * The status label comes from the AudioCacheStore, except for the current track while playback is
 * not Stopped. Taps and long presses reach the two listener interfaces through RowHolder, which
 * passes the row's adapter position.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast list: each track's title and its play state, or else its cache state. A
 * tap and a long press are handed to the screen.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	private Playlist playlist;
	private AudioCacheStore cacheStore;

	public PodcastListAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, AudioCacheStore cacheStore, int rowLayoutResId) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cacheStore = cacheStore;
		this.rowLayoutResId = rowLayoutResId;
	}

	/**
	 * A null playlist empties the list, since getItemCount then returns 0. Every row is rebound.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCacheStore(AudioCacheStore cacheStore) {
		this.cacheStore = cacheStore;
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// No null check is made here: with a null playlist getItemCount is 0, so RecyclerView
		// never binds a row.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.status.setText(statusText(position, item));
	}

	private String statusText(int position, AudioItem item) {
		// Playback state wins only for the current index while not Stopped. For example, a Paused
		// current track shows PAUSED's label, while a Stopped current track falls through to its
		// cache status.
		if (playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped) {
			switch (playlist.playbackState) {
			case Playing:
				return CacheItem.CacheStatus.PLAYING.getLabel(context);
			case Paused:
				return CacheItem.CacheStatus.PAUSED.getLabel(context);
			// Any state other than Playing, Paused or Stopped shows the buffering text.
			default:
				return context.getString(R.string.buffering);
			}
		}
		// Without a cache store the status is empty rather than a label.
		return cacheStore != null ? cacheStore.getStatus(item.uri).getLabel(context) : "";
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView status;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title_text);
			status = (TextView) row.findViewById(R.id.status_text);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at tap time, so it follows inserts and removals made since the
			// row was bound.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The listener fills the menu for the pressed row's current position.
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
