/*
 * Shows a Playlist in a RecyclerView, one row per item, and sends taps and long presses back to
 * the screen through the two listener interfaces. Each holder gets its listeners once, when it is
 * created. They ask the holder for its position when the event happens, so a recycled row reports
 * the item it shows now. Each bind reads the item, whether it is the current track, and its state
 * in the shared audio cache.
 */
package com.mivorio.dev27966.app200513;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows, from the screen's row layout. The current track's title is bold and each
 * row shows its item's cache state. A tap goes to the OnTrackClickListener; a long press opens a
 * context menu that the OnTrackMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
    public interface OnTrackClickListener
    {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Keeps the row's three text views so that binding a row doesn't look them up again.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            description = (TextView) row.findViewById(R.id.track_row_description);
            state = (TextView) row.findViewById(R.id.track_row_state);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which the adapter treats as an empty list: there are no rows and getItem
     * returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
            Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position)
    {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated against the parent for its layout params but not attached, because the
        // RecyclerView adds the row itself.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read at tap time rather than captured at creation, because this
                // holder is rebound to other items as the list scrolls.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        // Setting this listener also makes the row long-clickable, which is what lets a long press
        // open the menu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Both weights are set because a recycled row may still be bold from the current track it
        // showed before.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SHARED_FILE);
        // With no cache the state counts as NONE. NONE and null show as empty text, which also
        // clears a recycled row, and any other state shows its enum name.
        CacheItem.CacheState state = cache == null ? CacheItem.CacheState.NONE : cache.getStatus(item.uri);
        holder.state.setText(state == null || state == CacheItem.CacheState.NONE ? "" : state.name());
    }
}
