/*
 * Binds a Playlist to RecyclerView rows and hands row gestures to two listeners supplied by the
 * owner. Row count and row content are read from the current playlist on every bind, and each
 * status label comes from the CacheStatusSource, looked up by the episode's uri. Either setter
 * swaps the reference and redraws all rows, so a later playlist or status change shows up once one
 * of them is called again.
 */
package com.welletec.devocionales.cristianos;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist's episodes: title and cache status, the current episode selected and in bold.
 * A tap selects the episode; a long press opens its context menu, which the menu listener fills.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {
    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeMenuListener menuListener;
    private Playlist playlist;
    private CacheStatusSource cacheSource;

    public EpisodeAdapter(Context context, EpisodeClickListener clickListener, EpisodeMenuListener menuListener,
                          Playlist playlist, CacheStatusSource cacheSource) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** A null source shows no status. */
    public void setCacheSource(CacheStatusSource cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    /** The episode at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so no bind runs until a playlist is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.episode_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Whether a row is current comes from the playlist by position, not from the item, so the
        // bold and selected row follows whichever index the playlist marks.
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // With no item or no source the text is set to empty, not skipped, so a recycled row never
        // keeps the label of the episode it showed before.
        holder.status.setText(item != null && cacheSource != null
                ? cacheSource.getStatus(item.uri).getLabel(context) : "");
        // The selected view state is set on every bind, so it is also cleared on rows that stop
        // being current.
        holder.itemView.setSelected(current);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        /**
         * Listeners are attached once per holder, when it is created; the index is read from
         * getAdapterPosition only when the gesture happens, so a recycled holder reports the
         * position it is bound to now.
         */
        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.episode_title);
            status = (TextView) itemView.findViewById(R.id.episode_status);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onEpisodeSelected(getAdapterPosition());
                }
            });
            // Also makes the row long-clickable; the activity's onContextItemSelected gets the items.
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // The index is resolved when the menu opens, the same way as on a tap, so the
                    // menu listener can fill entries for that episode.
                    menuListener.populateContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }

    public interface EpisodeClickListener {
        void onEpisodeSelected(int index);
    }

    public interface EpisodeMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }
}
