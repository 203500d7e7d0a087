/*
 * Drives the feed-list screen under Robolectric against a local HTTP server that serves a fixed
 * two-item RSS document, counts its requests and answers with a status the test can set.
 * Robolectric only records startService calls, so each test opens the activity with a FEED_URL
 * extra, takes the recorded request and runs RssService on it itself. runStartedService then polls
 * until the channel row in the content provider has a non-empty last_update. openListed also waits
 * for the adapter to hold two rows and lays the list out so row views can be looked up.
 */
package rene.descartes.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The feed-list screen (RSSActivity on RSSActivityBase) against a feed served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RSSActivityTest {

    /**
     * The items are in document order Older then Newer, and their pubDates (1 and 2 June) put
     * Newer first when sorted newest first. The dates use the two zone forms GMT and +0000.
     * Newer's description holds escaped b tags, which the expected summary "new one" no longer
     * has.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\""
            + " xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Quotes</title>"
            + "<item><title>Older</title><link>http://127.0.0.1/older</link><media:title>Cover caption</media:title>"
            + "<description>old one</description>"
            + "<pubDate>Mon, 01 Jun 2020 09:00:00 GMT</pubDate></item>"
            + "<item><title>Newer</title><link>http://127.0.0.1/newer</link><description>&lt;b&gt;new&lt;/b&gt; one"
            + "</description><pubDate>Tue, 02 Jun 2020 09:00:00 +0000</pubDate></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts every request the server answered; the refresh and staleness tests expect 2 after
     * exactly two fetches.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * volatile because the server's handler thread reads it while the test thread sets it before
     * opening the screen.
     */
    private volatile int status = 200;
    private HttpServer server;
    private String feedUrl;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build feedUrl; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            hits.incrementAndGet();
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            // The full feed body is sent even with a 500, so in failedFetchStillEndsTheRefresh
            // only the status marks the fetch as failed.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * setup() runs the activity through create, start, resume and visible, so its list and options
     * menu exist when this returns.
     */
    private RSSActivity open() {
        Intent intent = new Intent(app, RSSActivity.class).putExtra("FEED_URL", feedUrl);
        return Robolectric.buildActivity(RSSActivity.class, intent).setup().get();
    }

    /** Runs the RssService request the screen made and waits until the screen has handled its end. */
    private void runStartedService() {
        // getNextStartedService removes the intent it returns, so each call consumes exactly one
        // recorded fetch request.
        Intent request = shadowOf(app).getNextStartedService();
        assertNotNull("no feed fetch was started", request);
        Robolectric.buildService(RssService.class, request).create().startCommand(0, 1);
        // Waits until the service has stored a time in the channel row;
        // failedFetchStillEndsTheRefresh relies on this also happening when the server answers
        // 500.
        waitFor(() -> !lastUpdate().isEmpty());
    }

    private String lastUpdate() {
        // The channel row is found by its link column, which holds the feed URL the screen was
        // opened with.
        try (Cursor cursor = app.getContentResolver().query(FeedContract.ChannelsTable.CONTENT_URI,
                null, "link=?", new String[]{feedUrl}, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // The condition is checked before any idling, so one that is already true returns at once;
        // otherwise the test fails after 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what other threads posted to the main thread; the sleep gives those threads
            // time to work between polls.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the screen, lets it fetch the feed and gives the laid-out list. */
    private RecyclerView openListed(RSSActivity activity) {
        runStartedService();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The count is polled rather than read once, since the adapter may be filled after the
        // service has ended.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Without an explicit measure and layout the list binds no rows, and
        // findViewHolderForAdapterPosition would give null; the 480 by 800 size is what the
        // two-row lookups rely on.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // A position that has no bound view gives a null holder here, which ends in a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsTheFeedItemsNewestFirst() {
        RecyclerView list = openListed(open());
        assertEquals("Newer", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
        // The summary shows Newer's description with its b tags removed.
        assertEquals("new one", ((TextView) row(list, 0).findViewById(R.id.summary)).getText().toString());
        assertEquals("Older", ((TextView) row(list, 1).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void refreshFetchesAgain() {
        RSSActivity activity = open();
        runStartedService();
        // The refresh item must record a new request; the second runStartedService consumes it,
        // and hits 2 shows the server was asked twice.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runStartedService();
        assertEquals(2, hits.get());
    }

    @Test
    public void secondOpenFetchesOnlyAfterFiveMinutes() {
        open();
        runStartedService();
        // Opened right after a fetch, the channel's last update is fresh, so this screen records
        // no request.
        open();
        assertNull(shadowOf(app).getNextStartedService());

        ContentValues stale = new ContentValues();
        // Six minutes back, more than the five-minute limit, written in the form DateParser
        // produces.
        stale.put("last_update", DateParser.format(new Date(System.currentTimeMillis() - 6 * 60 * 1000)));
        app.getContentResolver().update(FeedContract.ChannelsTable.CONTENT_URI, stale, "link=?", new String[]{feedUrl});
        open();
        runStartedService();
        // The two hits are the first open and this stale one; the second open did not fetch.
        assertEquals(2, hits.get());
    }

    @Test
    public void aScreenKeepsItsOwnFeedWhenAnotherFeedScreenOpens() {
        RSSActivity activity = open();
        runStartedService();
        // The query suffix makes a second, distinct feed URL; its request is only inspected and
        // never run.
        Intent other = new Intent(app, RSSActivity.class).putExtra("FEED_URL", feedUrl + "?other");
        Robolectric.buildActivity(RSSActivity.class, other).setup();
        assertEquals(feedUrl + "?other", shadowOf(app).getNextStartedService().getStringExtra("URL"));

        // The first screen's refresh must carry its own URL, not the one of the screen opened
        // last.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(feedUrl, shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void itemOpensInTheBrowser() {
        RSSActivity activity = open();
        // Row 0 is Newer after sorting, so the view intent carries Newer's link.
        row(openListed(activity), 0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/newer"), started.getData());
    }

    @Test
    public void shareSendsTheItemText() {
        RSSActivity activity = open();
        row(openListed(activity), 0).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser, whose EXTRA_INTENT holds the SEND intent with the text
        // "title: link".
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Newer: http://127.0.0.1/newer", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void failedFetchStillEndsTheRefresh() {
        // Set before opening, so the very first fetch already gets the 500.
        status = 500;
        RSSActivity activity = open();
        runStartedService();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // After the failed fetch, a refresh click must still record another request.
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
