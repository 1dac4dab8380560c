/*
 * Binds each playlist entry to a row showing its title. The current row also gets a tinted
 * background and a playing or paused label taken from playlist.state. Clicks and context-menu
 * requests pass on the row's adapter position, which listeners treat as a playlist index.
 */
package com.Melrador.newalbum;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the album's tracks; the current track is highlighted and marked playing or paused.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

	public interface OnTrackClickListener {
		void onTrackSelected(int index);
	}

	public interface OnTrackContextMenuListener {
		void populateTrackMenu(ContextMenu menu, int trackIndex);
	}

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener menuListener;
	Playlist playlist;

	public AudioListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is redrawn, since both the rows and the current index may differ.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist shows no rows.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TrackHolder holder = new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at click time, not at bind time, so it follows moved rows.
				// It is RecyclerView.NO_POSITION (-1) while the row is being removed or the
				// adapter is updating.
				clickListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				menuListener.populateTrackMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		holder.title.setText(playlist.getItem(position).title);
		boolean current = playlist.isCurrentIndex(position);
		// An ARGB tint marks the current row. Other rows get 0, fully transparent, which also
		// clears the highlight of a recycled row.
		holder.itemView.setBackgroundColor(current ? 0x331F4E79 : 0);
		// Rows that are not current, and a current row while Stopped or Preparing, get an empty
		// label. This also clears text left from a recycled row.
		holder.state.setText(!current ? "" : playlist.state == AudioService.State.Playing ? context.getString(R.string.track_playing)
				: playlist.state == AudioService.State.Paused ? context.getString(R.string.track_paused) : "");
	}

	static class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView state;

		TrackHolder(View view) {
			super(view);
			title = view.findViewById(R.id.track_row_title);
			state = view.findViewById(R.id.track_row_state);
		}
	}
}
