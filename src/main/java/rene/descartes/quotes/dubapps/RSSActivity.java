/*
 * Configures RSSActivityBase for a plain RSS list through its template hooks: the feed address,
 * title, the type tag "RSS", browser link mode, no detail screen, no media and empty refresh
 * hooks.
 */
package rene.descartes.quotes.dubapps;

import android.content.Intent;
import android.view.Menu;

/**
 * The app's feed-list screen: lists the feed at the address string rss_feed_url (or the
 * address in extra FEED_URL, when the starting intent has one) and opens items in the browser.
 */
public class RSSActivity extends RSSActivityBase {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected String getFeedUrl() {
        // The intent extra wins over the built-in address, so another screen can open this one on
        // a different feed.
        String url = getIntent().getStringExtra("FEED_URL");
        return url != null ? url : getString(R.string.rss_feed_url);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.rss_activity_title);
    }

    @Override
    protected String getActivityType() {
        return "RSS";
    }

    @Override
    protected int getLinkOpenMode() {
        return LinkOpenMode.EXTERNAL_BROWSER;
    }

    /**
     * None: items open in the browser (EXTERNAL_BROWSER), so no detail screen is started.
     */
    @Override
    protected Class<?> getDetailActivityClass() {
        return null;
    }

    @Override
    protected Intent getUpIntent() {
        // Up builds a fresh intent without FEED_URL, so it leads back to the default feed.
        return new Intent(this, RSSActivity.class);
    }

    @Override
    public int getThemeResId() {
        return R.style.AppTheme;
    }

    @Override
    protected boolean supportsMedia() {
        return false;
    }

    /**
     * No work is needed before or after a refresh.
     */
    @Override
    protected void prepareFeedRefresh() {
    }

    @Override
    protected void onFeedRefreshDone() {
    }
}
