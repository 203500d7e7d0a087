/*
 * Binds a RecyclerView to a cursor over the items table. The row count comes from the cursor, each
 * bind moves the cursor to its row and copies the title and summary columns, and a tap moves the
 * cursor again before passing it on. The adapter neither closes nor copies the cursor, so its
 * owner must keep it open while it is shown.
 */
package rene.descartes.quotes.dubapps;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the rows of a feed's items cursor (title and summary). A tap on a row or on its share
 * button hands the cursor, moved to that row, to the listeners.
 */
public class FeedListAdapter extends RecyclerView.Adapter<FeedListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface ItemShareListener {
        void shareItem(Cursor cursor, int position);
    }

    private final ItemClickListener clickListener;
    private final ItemShareListener shareListener;
    private Cursor cursor;

    public FeedListAdapter(ItemClickListener clickListener, ItemShareListener shareListener) {
        this.clickListener = clickListener;
        this.shareListener = shareListener;
    }

    /**
     * Shows the rows of this cursor (none for null). The previous cursor is the loader's to close.
     */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // No cursor yet means an empty list, so a RecyclerView attached before the loader delivers
        // shows nothing instead of failing.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // All rows share one cursor, so its position is set on every bind before the columns are
        // read.
        cursor.moveToPosition(position);
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        holder.summary.setText(cursor.getString(cursor.getColumnIndexOrThrow("summary")));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView summary;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            summary = view.findViewById(R.id.summary);
            view.setOnClickListener(this);
            view.findViewById(R.id.share).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // getAdapterPosition is NO_POSITION while the row is being removed or laid out anew,
            // and the cursor may have been swapped for null since binding. In either case the tap
            // is dropped.
            if (cursor == null || position == RecyclerView.NO_POSITION || !cursor.moveToPosition(position)) {
                return;
            }
            // The share button and the row share this listener, so the clicked view's id picks the
            // callback.
            if (view.getId() == R.id.share) {
                shareListener.shareItem(cursor, position);
            } else {
                clickListener.onItemClick(cursor, position);
            }
        }
    }
}
