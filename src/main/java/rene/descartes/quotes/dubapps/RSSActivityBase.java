/*
 * A base screen that lists the items of one RSS feed from the feed content provider and refreshes
 * that feed through RssService. loadFeed finds the channel row for the feed URL and sets
 * channelId. It starts a refresh only when forced, or when the channel's last_update is more than
 * five minutes old, empty or unreadable. The cursor loader then shows the rows whose channel_id
 * equals channelId. Two receivers follow a refresh: the start receiver, registered from create or
 * resume until pause, starts the refresh animation. The response receiver, registered only while a
 * refresh is awaited, stops the animation and stamps last_update. Subclasses supply the feed URL,
 * link mode, detail activity and refresh hooks.
 */
package rene.descartes.quotes.dubapps;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends AndromoRecyclerActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, FeedListAdapter.ItemClickListener, FeedListAdapter.ItemShareListener {

    /**
     * This screen's feed, set in onCreate(); the receivers compare broadcasts against it.
     */
    private String feedUrl;

    /**
     * Stays -1 until loadFeed finds the channel row. It is used as the loader's selection
     * argument, in last_update writes and in the detail intent.
     */
    private long channelId = -1;
    /**
     * Records a start of the refresh animation requested before the menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshPending;
    /**
     * -1 means not yet set; onCreate looks the id up only then, so a value assigned earlier is
     * kept.
     */
    int titleResId = -1;
    private MenuItem refreshMenuItem;

    /**
     * Set while a refresh started by loadFeed is awaited. loadFeed returns early while it is set,
     * so this screen starts no second refresh until the first ends or the screen pauses.
     */
    private RSSResponseReceiver responseReceiver;

    /**
     * Registered from both onCreate and onResume and released in onPause. The null check in
     * registerStartReceiver stops the second call from registering it twice.
     */
    private RSSStartReceiver startReceiver;

    public class RSSResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            // A broadcast for this URL with STARTING set counts as the start of a refresh. Any
            // other broadcast for this URL counts as its end, and broadcasts for other feeds are
            // ignored.
            if (intent.getAction().equals(RssService.ACTION_FEED_STARTING)
                    || (starting && url != null && url.equals(feedUrl))) {
                startRefreshAnimation();
            } else if (url != null && url.equals(feedUrl) && !starting) {
                // The receiver unregisters itself, which lets the next loadFeed start a new
                // refresh. Then last_update is stamped with the current time, which loadFeed uses
                // to skip refreshes within five minutes.
                stopRefreshAnimation();
                unregisterResponseReceiver();
                String now = DateParser.now();
                ContentResolver contentResolver = getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put("last_update", now);
                contentResolver.update(FeedContract.ChannelsTable.CONTENT_URI, contentValues,
                        "_id=?", new String[]{"" + channelId});
            }
        }
    }

    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter(RssService.ACTION_FEED_STARTING);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    public class RSSStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl)) {
                startRefreshAnimation();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // feedUrl must be set before loadFeed runs and before the receivers can match broadcasts.
        feedUrl = getFeedUrl();
        if (titleResId == -1) {
            titleResId = ActivityUtils.getTitleResId(this);
        }
        registerStartReceiver();

        // loadFeed runs before initLoader so channelId is already set when onCreateLoader builds
        // its selection.
        loadFeed(false);
        if (feedUrl != null && !feedUrl.equals("")) {
            // Loader id 1 is the only one onLoadFinished accepts; with no feed URL no loader is
            // created.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] projection = {
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"
        };
        String selection = "channel_id = ?";

        // Only items of this channel are selected, in the table's SORT_ORDER.
        String[] selectionArgs = new String[]{Long.toString(channelId)};
        // Creates a new loader after the initLoader () call
        return new CursorLoader(this,
                FeedContract.ItemsTable.CONTENT_URI,
                projection,
                selection,
                selectionArgs, FeedContract.ItemsTable.SORT_ORDER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        refreshMenuItem = menu.findItem(R.id.refresh);
        // Applies an animation start that was requested before the menu item existed.
        if (refreshPending) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getActivityTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getActivityType();
    }

    protected abstract String getActivityTitle();

    protected abstract String getActivityType();

    protected abstract Class<?> getDetailActivityClass();

    protected abstract int getLinkOpenMode();

    protected abstract String getFeedUrl();

    protected abstract Intent getUpIntent();

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public abstract int getThemeResId();

    @Override
    public final void onItemClick(Cursor cursor, int position) {

        if (position >= 0) {
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

            Intent intent = null;
            // DETAIL_VIEW and IN_APP_BROWSER both open the detail activity and differ only in
            // OPEN_LINK_IN_APP. EXTERNAL_BROWSER leaves intent null, so the extras below are
            // skipped. Any other mode does nothing.
            switch (getLinkOpenMode()) {
                case LinkOpenMode.DETAIL_VIEW:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;
                case LinkOpenMode.IN_APP_BROWSER:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;
                case LinkOpenMode.EXTERNAL_BROWSER:
                    try {
                        BrowserLauncher.openUrl(this, link);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            if (intent != null) {
                intent.putExtra("POSITION", position);
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE",
                        ActivityUtils.getTitle(this, titleResId));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);

                intent.putExtra("ThemeResourceId", getThemeResId());
                try {
                    ActivityLauncher.start(this, intent);
                } catch (ActivityNotFoundException e) {
                    // No activity can handle the intent; ignore.
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 1) {
            swapCursor(cursor);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        if (id == R.id.refresh) {
            // A menu refresh bypasses the five-minute check, but loadFeed still does nothing while
            // a refresh is awaited.
            loadFeed(true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing releases both receivers and stops RssService. A refresh interrupted this way
        // leaves last_update empty, so the next loadFeed refreshes again.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        stopRefreshAnimation();
        stopService(new Intent(this, RssService.class));
    }

    @Override
    public void onResume() {
        super.onResume();

        // After onCreate started a refresh, this call returns early because responseReceiver is
        // set. Otherwise the five-minute check usually prevents a second refresh.
        registerStartReceiver();
        loadFeed(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final void loadFeed(boolean forceRefresh) {
        // A refresh is already awaited; its receiver is cleared when the refresh finishes or when
        // the screen pauses.
        if (responseReceiver != null) {
            return;
        }
        if (feedUrl != null && !feedUrl.equals("")) {
            ContentResolver contentResolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put("title", feedUrl);
            contentValues.put("link", feedUrl);

            // The Uri returned by this insert is queried and its id becomes channelId. With no row
            // behind it, no refresh starts.
            final Uri channelUri = contentResolver.insert(FeedContract.ChannelsTable.CONTENT_URI, contentValues);
            boolean refresh = true;
            String now = DateParser.now();
            final Cursor cursor = contentResolver.query(channelUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                channelId = ContentUris.parseId(channelUri);
                if (!forceRefresh) {
                    String lastUpdate =
                            cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                    // An empty or missing last_update, or one DateParser cannot read, leaves
                    // refresh true.
                    if (lastUpdate != null && !lastUpdate.equals("")) {
                        Date lastUpdateDate = DateParser.parse(lastUpdate);
                        if (lastUpdateDate != null) {

                            // Add 5 minutes to last update date
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(lastUpdateDate);
                            calendar.add(Calendar.MINUTE, 5);
                            lastUpdateDate = calendar.getTime();
                            Date nowDate = DateParser.parse(now);
                            boolean bothParsed = lastUpdateDate != null && nowDate != null;
                            // Example: a last_update of 10:00 plus five minutes is 10:05. At 10:03
                            // that is not before now, so comparison is not negative and no refresh
                            // starts; at 10:06 it is, so a refresh starts. If either date fails to
                            // parse, comparison falls back to -1 and a refresh starts.
                            int comparison = bothParsed ? lastUpdateDate.compareTo(nowDate) : -1;
                            refresh = comparison < 0;
                        }
                    }
                }
                cursor.close();
            } else {
                refresh = false;
            }

            if (refresh) {
                if (!forceRefresh) {
                    // The subclass hook runs only for automatic refreshes, not for menu-forced
                    // ones.
                    prepareFeedRefresh();
                }
                IntentFilter filter = new IntentFilter(RssService.ACTION_FEED_PROCESSED);
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                responseReceiver = new RSSResponseReceiver();
                // Registered before the service starts, so a finish broadcast sent after
                // startService cannot arrive before the receiver exists.
                registerReceiver(responseReceiver, filter);

                // Sets last_update to empty string
                ContentValues clearedValues = new ContentValues();
                // Cleared before starting, so a refresh that never finishes leaves last_update
                // empty and the next non-forced loadFeed refreshes again.
                clearedValues.put("last_update", "");
                contentResolver.update(FeedContract.ChannelsTable.CONTENT_URI, clearedValues,
                        "_id=?", new String[]{"" + channelId});

                Intent intent = new Intent(this, RssService.class);
                intent.putExtra("URL", feedUrl);
                intent.putExtra("CHANNEL_ID", channelId);
                intent.putExtra("MEDIA_SUPPORT", supportsMedia());
                intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

                startService(intent);
            } else {
                unregisterResponseReceiver();
            }
        }
    }

    protected abstract void prepareFeedRefresh();

    @Override
    public final void shareItem(Cursor cursor, int position) {

        if (position >= 0) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String subject = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            if (!subject.equals("")) {
                // A non-empty title is shared as title + ": " + link. An empty title shares the link alone.
                subject += ": ";
            }
            intent.putExtra(Intent.EXTRA_TEXT, subject + cursor.getString(cursor.getColumnIndexOrThrow("link")));
            startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
        }
    }

    protected abstract boolean supportsMedia();

    /**
     * Without the menu item the request is kept in refreshPending for onCreateOptionsMenu.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    protected final void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        // onFeedRefreshDone runs on every stop, including the one from onPause, whether or not a
        // refresh was running.
        onFeedRefreshDone();
        refreshPending = false;

    }

    protected abstract void onFeedRefreshDone();

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Integer constants that onItemClick's switch matches against getLinkOpenMode().
     */
    public static final class LinkOpenMode {
        public static final int DETAIL_VIEW = 1;
        public static final int IN_APP_BROWSER = 2;
        public static final int EXTERNAL_BROWSER = 3;
        private static final int[] ALL = {DETAIL_VIEW, IN_APP_BROWSER, EXTERNAL_BROWSER};

        public static int[] values() {
            // Returns a copy, so callers cannot change ALL.
            return ALL.clone();
        }

        protected LinkOpenMode() {
        }
    }
}
