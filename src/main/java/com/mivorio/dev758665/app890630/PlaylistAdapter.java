/*
 * Shows a Playlist's tracks as RecyclerView rows. Each bound row shows the title, or the uri when
 * the title is empty. The current row shows the player's state and a highlight, and any other row,
 * or a current row with no state text, shows the track's status in the audio cache. Row taps and
 * context-menu requests are passed on with the row's adapter position to the two listeners given
 * at construction, either of which may be null. setPlaylist swaps the list and redraws every row.
 */
package com.mivorio.dev758665.app890630;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title, and on the current track the player's state, else
 * the track's state in the audio cache. A tap selects the track; a long press opens the track's
 * context menu, whose choices reach the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int index);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the adapter reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since the new list may differ in both length and content.
        notifyDataSetChanged();
    }

    /** The track of a row, or null. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int index) {
        // playlist is non-null here, because a null playlist gives a count of 0 and no row is
        // bound.
        AudioItem item = playlist.getItem(index);
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        boolean current = playlist.isCurrentIndex(index);
        // Only Playing, Paused and Preparing produce text. For example, a current track whose
        // player is Stopped gets "" and falls back to its cache status.
        String state = current ? stateText(playlist.playerState) : "";
        holder.state.setText(state.length() > 0 ? state : cacheText(item));
        // Colour 0 is transparent, which clears the highlight when a recycled row no longer shows
        // the current track.
        holder.itemView.setBackgroundColor(current
                ? ContextCompat.getColor(context, R.color.audio_current_track) : 0);
    }

    private String stateText(AudioService.PlaybackState state) {
        switch (state) {
            case Playing:
                return context.getString(R.string.audio_track_playing);
            case Paused:
                return context.getString(R.string.audio_track_paused);
            case Preparing:
                return context.getString(R.string.audio_track_preparing);
            default:
                return "";
        }
    }

    /** The track's state in the screens' audio cache ("audio_cache.dat"), or "". */
    private String cacheText(AudioItem item) {
        // The cache is looked up by its file name on every bind; without a cache,
        // CacheItem.empty() is used.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        switch (cached.status) {
            case QUEUED:
                return context.getString(R.string.audio_cache_queued);
            case DOWNLOADING:
                return context.getString(R.string.audio_cache_downloading);
            case CANCELLED:
                return context.getString(R.string.audio_cache_cancelled);
            case ERROR:
                return context.getString(R.string.audio_cache_error);
            default:
                // For any other status, a downloaded track is labelled as downloaded and the rest
                // show nothing.
                return cached.downloaded ? context.getString(R.string.audio_cache_downloaded) : "";
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
                // changing, and the listener receives that value as the index.
                itemClickListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (contextMenuListener != null) {
                // The listener fills the menu for this row; the row's chosen items then go through
                // the activity's context-menu handling.
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
