package rene.descartes.quotes.dubapps;

import android.net.Uri;

/**
 * The tables FeedProvider serves: the feeds (channels) and their items.
 */
public final class FeedContract {

    public static final String AUTHORITY = "rene.descartes.quotes.dubapps.feeds";

    private FeedContract() {
    }

    /**
     * One row per feed address: _id, title, link (the feed's address, unique) and last_update
     * (DateParser.now() of the last finished refresh, "" while one runs).
     */
    public static final class ChannelsTable {
        public static final String TABLE = "channels";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

        private ChannelsTable() {
        }
    }

    /**
     * One row per item of a feed: _id, channel_id, title, summary (plain text of the
     * description), description, content, link, media_link, pubdate (DateParser.format), _data
     * and thumb.
     */
    public static final class ItemsTable {
        public static final String TABLE = "items";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        /** The order of the item list; a screen reading an item by list position uses it too. */
        public static final String SORT_ORDER = "pubdate DESC";

        private ItemsTable() {
        }
    }
}
