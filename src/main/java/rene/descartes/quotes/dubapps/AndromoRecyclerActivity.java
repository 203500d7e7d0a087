/*
 * Binds a FeedListAdapter to the layout's RecyclerView as a vertical list and hands it cursors
 * through swapCursor; the activity is passed as both the click and the share listener, so
 * subclasses implement both listener methods.
 */
package rene.descartes.quotes.dubapps;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A screen listing the rows of a cursor in a RecyclerView (layout feed_list: toolbar, list,
 * content ad). Taps on a row and on its share button go to the subclass's listener methods.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity
        implements FeedListAdapter.ItemClickListener, FeedListAdapter.ItemShareListener {

    protected RecyclerView recyclerView;
    private FeedListAdapter adapter;

    @Override
    protected void setContentView() {
        setContentView(R.layout.feed_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate calls setContentView(), so R.id.recycler exists once this returns.
        super.onCreate(savedInstanceState);
        adapter = new FeedListAdapter(this, this);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Lists the rows of this cursor; null empties the list.
     */
    public void swapCursor(Cursor cursor) {
        // Valid only after onCreate, which creates the adapter.
        adapter.swapCursor(cursor);
    }
}
