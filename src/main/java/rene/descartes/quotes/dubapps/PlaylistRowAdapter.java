/*
 * Turns a Playlist into RecyclerView rows. onCreateViewHolder inflates the layout given at
 * construction, and onBindViewHolder fills the holder's three views from the episode at that
 * position. The holder forwards taps and context-menu requests to the two listeners, along with
 * its current adapter position. The playlist and cache are shared mutable state, and replacing
 * either through its setter redraws every row.
 */
package rene.descartes.quotes.dubapps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode rows of a podcast screen's list. Each row, made from the screen's row layout, shows
 * the episode's title (R.id.title), its date and length (R.id.subtitle) and its state in the audio
 * cache with the saved play position (R.id.status); the list's current episode is activated. A tap
 * on a row goes to {@link EpisodeClickListener#onEpisodeClick}, and a long press builds the row's
 * context menu through {@link ContextMenuListener#onCreateContextMenu}; the chosen item then
 * reaches the activity's onContextItemSelected.
 */
public class PlaylistRowAdapter extends RecyclerView.Adapter<PlaylistRowAdapter.RowHolder> {

    public interface EpisodeClickListener {
        /** position is the row's adapter position, negative when the row has none. */
        void onEpisodeClick(int position);
    }

    public interface ContextMenuListener {
        /** Fills the context menu of the row at itemIndex. */
        void onCreateContextMenu(ContextMenu menu, int itemIndex);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;
    private AudioCacheApi cache;

    /** playlist and cache may be null: no rows, and rows without a cache state. */
    public PlaylistRowAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, AudioCacheApi cache, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The cache the rows read their state from; null detaches it. */
    public void setCache(AudioCacheApi cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The episode at the position, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's params are resolved against it.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // getItem gives null when no playlist is set; the holder's views are then left as they
        // were.
        if (item == null) {
            return;
        }
        // playlist is non-null here, since item came from it.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        holder.title.setText(item.title);
        // The length part is empty unless duration is positive, so a duration of 0 shows only the
        // date.
        String subtitle = item.duration > 0 ? TimeFormatter.formatDuration(item.duration) : "";
        if (!TextUtils.isEmpty(item.pubDate)) {
            Date date = DateParser.parse(item.pubDate);
            // When DateParser cannot read pubDate, the raw string is shown instead of a formatted
            // day.
            String day = date != null ? DateUtils.formatDateTime(context, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.pubDate;
            // With day D and length L the subtitle reads "D · L"; with no length it is just D.
            subtitle = subtitle.isEmpty() ? day : day + " · " + subtitle;
        }
        holder.subtitle.setText(subtitle);
        String status = "";
        if (cache != null) {
            status = cache.getItemStatus(item.uri).getLabel(context);
            // A positive getItemSize value is formatted as a time and appended after the status
            // label, except for live streams; label S and value V give "S V".
            int saved = cache.getItemSize(item.uri);
            if (saved > 0 && !item.isLiveStream()) {
                status = status.isEmpty() ? TimeFormatter.formatTime(saved) : status + " " + TimeFormatter.formatTime(saved);
            }
        }
        holder.status.setText(status);
        // An empty status hides the view entirely, so rows without cache data take no space for
        // it.
        holder.status.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView subtitle;
        final TextView status;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            status = view.findViewById(R.id.status);
            // The holder registers itself for both events once, at creation, so rebinding never
            // adds listeners again.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, not at bind time, so a row moved since binding
            // still reports where it is now.
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
