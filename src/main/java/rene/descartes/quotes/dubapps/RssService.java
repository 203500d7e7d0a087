/*
 * Runs each refresh on the IntentService worker thread. onHandleIntent reads the extras, sends the
 * start broadcast and calls refresh. refresh opens the HTTP connection and hands the stream to
 * parse, which walks the XML once and collects the channel title and one ContentValues per item.
 * Only after the connection is closed does refresh write through the ContentResolver: the title
 * first, then each item as an update or, failing that, an insert. Network and XML errors are
 * logged, not rethrown, and the finishing broadcast sits in a finally.
 */
package rene.descartes.quotes.dubapps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Refreshes one feed: fetches the RSS 2.0 document at extra URL over HTTP, and writes its
 * title to the channel row CHANNEL_ID and its items to that channel's items (an item already
 * stored under the same link, or title when it has no link, is updated; a missing title or link
 * is stored as ""). The enclosure goes into
 * media_link when MEDIA_SUPPORT is set. It broadcasts FEED_STARTING (URL, STARTING=true) first
 * and FEED_PROCESSED (URL, STARTING=false) after every outcome.
 */
public class RssService extends IntentService {

    public static final String ACTION_FEED_STARTING =
            "rene.descartes.quotes.dubapps.intent.action.FEED_STARTING";
    public static final String ACTION_FEED_PROCESSED =
            "rene.descartes.quotes.dubapps.intent.action.FEED_PROCESSED";

    private static final String TAG = "RssService";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // -1 marks a missing extra. With it, or with no URL, nothing is fetched, but both
        // broadcasts still go out.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        // Sent before the checks, so every FEED_STARTING is paired with a FEED_PROCESSED, even for
        // an intent that lacks URL or CHANNEL_ID.
        broadcast(ACTION_FEED_STARTING, url, true);
        try {
            if (url != null && channelId != -1) {
                refresh(url, channelId, mediaSupport);
            }
        } catch (IOException | XmlPullParserException e) {
            // The listener learns of a failure only through the same FEED_PROCESSED, which carries
            // no error flag. These two exceptions arise before any database write, so the stored
            // rows stay as they were.
            Log.w(TAG, "Could not refresh " + url, e);
        } finally {
            broadcast(ACTION_FEED_PROCESSED, url, false);
        }
    }

    private void broadcast(String action, String url, boolean starting) {
        Intent intent = new Intent(action);
        // An IntentFilter matches only if it lists every category of the intent, so receivers of
        // these actions must include DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra("URL", url);
        intent.putExtra("STARTING", starting);
        sendBroadcast(intent);
    }

    private void refresh(String url, long channelId, boolean mediaSupport)
            throws IOException, XmlPullParserException {
        List<ContentValues> items = new ArrayList<>();
        String channelTitle;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 30 s to connect and 60 s per read. Either expiry throws SocketTimeoutException, an
            // IOException, so it ends in the logged-failure path.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            int code = connection.getResponseCode();
            // Any status other than 200 fails the refresh before the body is read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false); // keep prefixes: media:title is not title
                // A null encoding lets the parser take it from the XML declaration or the stream
                // itself.
                parser.setInput(in, null);
                channelTitle = parse(parser, items, mediaSupport);
            }
        } finally {
            connection.disconnect();
        }

        ContentResolver resolver = getContentResolver();
        String[] channelArgs = {Long.toString(channelId)};
        // A feed with no channel-level title leaves the stored title unchanged.
        if (channelTitle != null) {
            ContentValues channel = new ContentValues();
            channel.put("title", channelTitle);
            resolver.update(FeedContract.ChannelsTable.CONTENT_URI, channel, "_id=?", channelArgs);
        }
        for (ContentValues item : items) {
            // Filling the missing title and link with "" means the key choice and the match below
            // never meet null.
            for (String column : new String[]{"title", "link"}) {
                if (item.getAsString(column) == null) {
                    item.put(column, "");
                }
            }
            // An item with link "" and title "News" is keyed by title, so it updates an earlier
            // row of this channel titled "News". An item with both empty is skipped.
            String key = !item.getAsString("link").isEmpty() ? "link" : "title";
            if (item.getAsString(key).isEmpty()) {
                continue; // neither link nor title: nothing to show or to match it by
            }
            // Added only now so that it is part of both the update values and the inserted row.
            item.put("channel_id", channelId);
            // update returns the number of rows changed, and 0 means this channel has no row with
            // that key, so the item is inserted. Two items in one feed with the same key end as
            // one row holding the later item's values.
            if (resolver.update(FeedContract.ItemsTable.CONTENT_URI, item, "channel_id=? AND " + key + "=?",
                    new String[]{channelArgs[0], item.getAsString(key)}) == 0) {
                resolver.insert(FeedContract.ItemsTable.CONTENT_URI, item);
            }
        }
    }

    /**
     * Reads an RSS 2.0 document, adding one row of values per item; gives the channel's title.
     */
    private static String parse(XmlPullParser parser, List<ContentValues> items, boolean mediaSupport)
            throws IOException, XmlPullParserException {
        String channelTitle = null;
        ContentValues item = null;
        // item is non-null exactly while the parser is inside an item element. Tags are then read
        // as item fields; otherwise they are read as channel fields.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Cleared before the START_TAG test, so tags after the closing item tag are treated as
            // channel tags again, not written into the last item.
            if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                item = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("item".equals(name)) {
                item = new ContentValues();
                items.add(item);
            } else if (item == null) {
                // Depth 3 is rss, then channel, then title. A title nested deeper, such as an
                // image's, is skipped. If several titles sit at depth 3, the last one wins.
                if ("title".equals(name) && parser.getDepth() == 3) {
                    channelTitle = parser.nextText().trim();
                }
            } else if ("title".equals(name) || "link".equals(name)) {
                // nextText leaves the parser on the element's end tag, so its text is not seen
                // again as separate events.
                item.put(name, parser.nextText().trim());
            } else if ("description".equals(name)) {
                // The raw HTML is kept in description. summary is the same text with tags removed
                // and entities decoded, e.g. "<p>Hi &amp; bye</p>" gives "Hi & bye".
                String description = parser.nextText();
                item.put("description", description);
                item.put("summary", Html.fromHtml(description).toString().trim());
            } else if ("content:encoded".equals(name)) {
                item.put("content", parser.nextText());
            } else if ("pubDate".equals(name)) {
                Date date = DateParser.parse(parser.nextText());
                // An unreadable date stores null, which clears pubdate on an existing row rather
                // than keeping the old value.
                item.put("pubdate", date != null ? DateParser.format(date) : null);
            } else if ("enclosure".equals(name) && mediaSupport) {
                // The attribute is read at the start tag and gives null when url is absent.
                // Without media support media_link is never put, so an update leaves the stored
                // one as it was.
                item.put("media_link", parser.getAttributeValue(null, "url"));
            }
        }
        return channelTitle;
    }
}
