/*
 * Binds a Playlist to RecyclerView rows and reads the list afresh on each bind. Because of that,
 * setPlaylist only swaps the reference and asks for a full rebind. Taps and context menu requests
 * pass the row's current adapter position to the listeners given at construction.
 */
package com.mivorio.dev476632.app636535;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track in bold. A tap plays the row;
 * a long press opens its context menu.
 */
final class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	interface ContextMenuListener
	{
		void createContextMenu(ContextMenu menu, int index);
	}

	interface ItemClickListener
	{
		void onItemClick(int index);
	}

	private final Context context;
	private final ContextMenuListener contextMenuListener;
	private final ItemClickListener itemClickListener;
	private Playlist playlist;

	PlaylistAdapter(Context context, ContextMenuListener contextMenuListener, ItemClickListener itemClickListener, Playlist playlist)
	{
		this.context = context;
		this.contextMenuListener = contextMenuListener;
		this.itemClickListener = itemClickListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// A full refresh is needed because the new list may differ in size, order and current
		// track.
		notifyDataSetChanged();
	}

	Object getItem(int index)
	{
		// Returns null both when no list is set and when index is outside the list.
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Bold text and the activated state both mark the current track. Every bind sets both, so
		// a recycled row never keeps an old highlight.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The position is read at tap time, not bind time, so the index follows later
				// inserts and moves. For a row pending removal it is RecyclerView.NO_POSITION,
				// which is -1.
				itemClickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				// Uses the same late position lookup as the tap, so the menu is built for the
				// row's index as it stands when the long press happens.
				contextMenuListener.createContextMenu(menu, holder.getAdapterPosition());
			}
		});
	}

	static final class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		RowHolder(View view)
		{
			super(view);
			title = (TextView)view.findViewById(R.id.title);
			description = (TextView)view.findViewById(R.id.description);
		}
	}
}
