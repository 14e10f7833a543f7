package com.selbenix.mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Lists a playlist's episodes in the row layout the screen passes: each row shows the title, the
 * date and the episode's cache status. A click and a long press are handed to the screen.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.RowHolder> {

	/**
	 * Told the position of a clicked row.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * Fills the context menu of a long-pressed row.
	 */
	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	private Playlist playlist;
	private CacheSource cacheSource;

	public PodcastListAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
			Playlist playlist, CacheSource cacheSource, int rowLayoutId) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cacheSource = cacheSource;
		this.rowLayoutId = rowLayoutId;
	}

	public Object getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCacheSource(CacheSource cacheSource) {
		this.cacheSource = cacheSource;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		Date date = DateParser.parse(item.date);
		holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : "");
		CacheItem.Status status = cacheSource != null ? cacheSource.getItemStatus(item.uri) : CacheItem.Status.NONE;
		// as on the episode screens, STOPPED and READY show no label
		holder.status.setText(status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY ? "" : status.getLabel(context));
	}

	/**
	 * One row; it reports its current position, so rows moved since binding report rightly.
	 */
	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView date;
		final TextView status;

		RowHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.title_text);
			date = (TextView) view.findViewById(R.id.date_text);
			status = (TextView) view.findViewById(R.id.status_text);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
