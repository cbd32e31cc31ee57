/*
 * Feeds a RecyclerView from a playlist and a cache store that can both be swapped: each setter
 * replaces its reference and asks for a full rebind. Every bind reads the title, the cache label
 * and the current-index flag afresh. The click and menu listeners are attached once per holder
 * when it is created, and they look up the position only when they fire, so a recycled holder
 * reports the row it shows now.
 */
package com.mivorio.dev459376.app768917;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast list screen: one per episode of the playlist, with its title and the
 * label of its cache state; the current track's row is activated. A tap opens the episode, a
 * long press its context menu, both through the screen's listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface EpisodeMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeMenuListener menuListener;
    private final int rowLayout;
    /**
     * Both references can change after construction; only the reference is stored, so rows show
     * whatever the playlist and store hold at bind time.
     */
    private Playlist playlist;
    private CacheStore cacheStore;

    public AudioListAdapter(Context context, EpisodeClickListener clickListener,
                            EpisodeMenuListener menuListener, Playlist playlist, CacheStore cacheStore,
                            int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** null leaves the rows without cache state labels. */
    public void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are resolved.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The position is read at tap time, not captured here, because the holder is
                // reused for other rows; it can be RecyclerView.NO_POSITION while the row is being
                // removed.
                clickListener.onEpisodeClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateEpisodeContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is non-null here, because getItemCount returns 0 without it and so no row is
        // bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.status.setText(cacheStore != null ? cacheStore.getStatus(item.uri).getLabel(context) : "");
        // Activation is set only while binding, so a change of current track shows once the row is
        // rebound, for example after setPlaylist.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            status = (TextView) row.findViewById(R.id.status_text);
        }
    }
}
