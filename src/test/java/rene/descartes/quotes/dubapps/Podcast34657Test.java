/*
 * Drives the first podcast's list screen and episode screen in Robolectric, against a local HTTP
 * server that serves the feed and an audio file. setUp binds the server to a free port, rewrites
 * the feed's fixed addresses to that port, clears the static playlist state and puts the test's
 * feed manager into a fresh ServiceHost. Screens are opened through open(), which records each
 * controller so tearDown can end them before the services. runUntil pumps the host until a
 * condition holds. row() lays the list out again so that its view holders exist and show current
 * text. assertRepeatCycles is also called from the second podcast's test.
 */
package rene.descartes.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The first podcast's screens (Podcast34657 and its episode screen) as a user drives them, with the
 * app's services running (ServiceHost does the host's part) and the podcast host on 127.0.0.1:
 * the feed (stubs/server/podcast34657.xml, its addresses moved to the test's server) and tone.ogg.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast34657Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts every feed request, which tells a start served from the stored list apart from a
     * fresh fetch.
     */
    private final AtomicInteger feedHits = new AtomicInteger();
    private HttpServer server;
    /**
     * Every opened controller, in opening order, so that tearDown can take each one down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ServiceHost host;
    /**
     * The player and cache services are taken from the host in setUp, after the feed manager has
     * been replaced.
     */
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Both stubs are read once and served from memory, so every request gets the same bytes.
        byte[] audio = Files.readAllBytes(Paths.get("stubs/server/tone.ogg"));
        String feed = new String(Files.readAllBytes(Paths.get("stubs/server/podcast34657.xml")), StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default, so
        // parallel runs don't collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/podcast34657.xml", exchange -> {
            feedHits.incrementAndGet();
            send(exchange, feed.replace("http://127.0.0.1:8089/", base).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/tone.ogg", exchange -> send(exchange, audio));
        // Robolectric's MediaPlayer plays every address as a minute of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // These are static, so they outlive a test. Clearing them keeps one test's expanded list
        // from reaching the next.
        Podcast34657_PlaylistManager.setCurrentPlaylist(null);
        AudioService.loadedPlaylist = null;
        // This is set before the manager is built, so the value is in place whenever the manager
        // reads it.
        PlaylistManagerTest.LocalFeedManager.feedBase = base;
        host = new ServiceHost(app);
        // The screens reach the test's LocalFeedManager wherever they ask the host for
        // Podcast34657_PlaylistManager.
        host.replace(Podcast34657_PlaylistManager.class,
                Robolectric.buildService(PlaylistManagerTest.LocalFeedManager.class).create().get());
        player = (AudioService) host.service(AudioService.class.getName());
        cache = (AudioCacheService) host.service(AudioCacheService.class.getName());
    }

    /** The screens leave (their receivers and binds go), then the services end. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // The controllers follow the lifecycle order pause, stop, destroy. A screen that was
            // never resumed again still goes through pause.
            screen.pause().stop().destroy();
        }
        host.destroyAll();
        server.stop(0);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        // The length is fixed up front so the client knows where the body ends. A body of length 0
        // would be sent chunked instead.
        exchange.sendResponseHeaders(200, body.length);
        // Closing the response stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start, resume and visible, so its views and
        // menu exist when it is returned.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private Podcast34657 open() {
        // With a null intent, Robolectric supplies the launch intent for the class.
        return open(Podcast34657.class, null);
    }

    /** Runs the services and the main looper until the condition holds (at most ten seconds). */
    private void runUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before the first run, so a condition that already holds returns
        // without pumping anything.
        while (!condition.getAsBoolean()) {
            // Fails the test once ten seconds of wall-clock time have passed. The checks before
            // that are repeated after each host.run(20).
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(20);
        }
    }

    /** The screen's list once it shows the feed's three episodes. */
    private RecyclerView listed(Activity activity) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter may still be null until the playlist arrives, so both checks are needed.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        return list;
    }

    /** The row as it is drawn now (the list is laid out again first). */
    private static View row(RecyclerView list, int position) {
        // Nothing lays the list out by itself here. Measuring at an exact 480 by 800 gives the
        // rows views, and it also rebinds them so a status change shows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // findViewHolderForAdapterPosition gives null for a row that isn't laid out, so a position
        // outside the 800-pixel height fails here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        // Assumes that the id names a TextView inside the row.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String status(RecyclerView list, int position) {
        return text(row(list, position), R.id.status);
    }

    /** The row's context menu item of the group (the action), as the long press builds it; null when absent. */
    private static MenuItem menuItem(View row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        // createContextMenu fills the builder just as a long press does, through the row's own
        // menu creation.
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item with the group id is taken, since the groups select the row actions.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private Podcast34657_Episode openEpisode(Podcast34657 activity, RecyclerView list, int position) throws Exception {
        // The click starts the episode screen through an intent that the shadow records.
        // getNextStartedActivity takes it off the queue.
        row(list, position).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Podcast34657_Episode screen = open(Podcast34657_Episode.class, intent);
        // Gives the new screen time to bind the services before it is used.
        host.run(50);
        return screen;
    }

    @Test
    public void listsTheFeedsEpisodesKeepsThemForTheNextStartAndRefreshFetchesAgain() throws Exception {
        RecyclerView list = listed(open());
        assertEquals("I think, therefore I am", text(row(list, 0), R.id.title));
        assertEquals("Good sense", text(row(list, 2), R.id.title));
        // The list must be stored before the second screen opens, or that screen would fetch
        // again.
        runUntil(() -> Podcast34657_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);

        Podcast34657 again = open();
        assertEquals("Divide each difficulty", text(row(listed(again), 1), R.id.title));
        // The second screen listed from the stored list, so the server still counts only the first
        // fetch.
        assertEquals(1, feedHits.get());
        shadowOf(again).clickMenuItem(R.id.refresh);
        // Refresh asks the server again and ends with the list stored once more.
        runUntil(() -> feedHits.get() == 2 && Podcast34657_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
    }

    @Test
    public void anUnreachableFeedLeavesTheListEmptyAndStopsTheRefreshSpinner() throws Exception {
        // With the server down, the first fetch fails on connect.
        server.stop(0);
        Podcast34657 activity = open();
        runUntil(() -> Podcast34657_PlaylistManager.readStatus(app) == PlaylistStatus.ERROR_EXPANDING);
        // The extra run lets the screen handle the error status before it is checked.
        host.run(50);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(list.getAdapter() == null || list.getAdapter().getItemCount() == 0);
        // Once the fetch fails, the refresh item no longer carries an action view.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void anEpisodeOpensItsScreenAndSettingsOpensThePreferences() throws Exception {
        Podcast34657 activity = open();
        Podcast34657_Episode screen = openEpisode(activity, listed(activity), 1);
        assertEquals("Divide each difficulty", text(screen.getWindow().getDecorView(), R.id.title_text));
        // Row 1 is shown as "2 of 3": the track number counts from one.
        assertEquals("2 of 3", text(screen.getWindow().getDecorView(), R.id.track_text));

        shadowOf(activity).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theControlsDriveThePlayerAndTheRowsAndTheSeekBarFollow() throws Exception {
        Podcast34657 activity = open();
        RecyclerView list = listed(activity);
        activity.findViewById(R.id.play).performClick();
        // Play starts at the first row; the row's status text and its activated state both have to
        // catch up.
        runUntil(() -> status(list, 0).startsWith("Streaming") && row(list, 0).isActivated());
        activity.findViewById(R.id.next).performClick();
        runUntil(() -> status(list, 1).startsWith("Streaming") && row(list, 1).isActivated());
        // Only the current row is activated, so the earlier one is cleared.
        assertFalse(row(list, 0).isActivated());
        activity.findViewById(R.id.pause).performClick();
        runUntil(() -> status(list, 1).startsWith("Paused"));
        // From episode 1, Previous goes back to episode 0 and streams it.
        activity.findViewById(R.id.prev).performClick();
        runUntil(() -> status(list, 0).startsWith("Streaming"));
        activity.findViewById(R.id.stop).performClick();
        runUntil(() -> status(list, 0).startsWith("Stopped"));

        // The episode screen plays its episode; its seek bar and time follow the player.
        Podcast34657_Episode screen = openEpisode(activity, list, 2);
        screen.findViewById(R.id.play).performClick();
        runUntil(() -> player.isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        // Advancing the main looper's clock by three seconds moves the shadow player's position.
        // The bar only has to reach 2000, which leaves room for the time taken before playback
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
        // The elapsed time is shown as minutes and two-digit seconds: three seconds reads "0:03".
        assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_current));
        screen.findViewById(R.id.pause).performClick();
        runUntil(() -> "Paused".equals(text(screen.getWindow().getDecorView(), R.id.status_text)));
    }

    /** Taps a podcast screen's repeat indicator three times: one episode, all of them, off again. */
    static void assertRepeatCycles(Activity activity) {
        View repeat = activity.findViewById(R.id.indicator_repeat);
        // The order assumes that repeat starts off. After three taps it is off again, so the mode
        // is left as it was found.
        for (String mode : new String[] {"Repeating the current episode", "Repeating all episodes", "Repeat is off"}) {
            repeat.performClick();
            // Each tap is checked against the latest toast, so a tap that showed no toast fails on
            // the previous mode's text.
            assertEquals(mode, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void theRepeatIndicatorCyclesThroughItsModes() throws Exception {
        Podcast34657 activity = open();
        // Waits for the list so the screen is fully set up before the indicator is tapped.
        listed(activity);
        assertRepeatCycles(activity);
    }

    @Test
    public void aRowsMenuStreamsAndRewinds() throws Exception {
        Podcast34657 activity = open();
        RecyclerView list = listed(activity);
        // Before row 2 plays, its menu offers no group 18 item.
        assertNull(menuItem(row(list, 2), 18));
        // Selecting the group 14 item starts streaming row 2.
        activity.onContextItemSelected(menuItem(row(list, 2), 14));
        runUntil(() -> status(list, 2).startsWith("Streaming"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time put the player at 2000 or later.
        assertTrue(player.getPosition() >= 2000);

        // Group 18 now exists for the playing row, and it brings the position back below 1000.
        activity.onContextItemSelected(menuItem(row(list, 2), 18));
        host.run(20);
        assertTrue(player.getPosition() < 1000);
    }

    @Test
    public void inDownloadModePlayDownloadsThenPlaysAndTheRowsMenuPlaysAndDeletesTheDownload() throws Exception {
        // commit() writes synchronously, so the screen reads DOWNLOAD when it opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // Marks external storage as mounted before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast34657 activity = open();
        RecyclerView list = listed(activity);
        Podcast34657_Episode screen = openEpisode(activity, list, 0);
        screen.findViewById(R.id.play).performClick();
        runUntil(() -> player.isPlaying() && "Playing".equals(text(screen.getWindow().getDecorView(), R.id.status_text)));
        assertTrue(player.isPlayingFromCache());
        ProgressBar progress = screen.findViewById(R.id.download_progress);
        // Max and progress are both 4, so the download bar is full.
        assertEquals(4, progress.getMax());
        assertEquals(4, progress.getProgress());

        // The cache path of the uri now playing. The file on disk must exist after the download.
        File file = new File(cache.getFilePath(player.getCurrentItem().uri));
        assertTrue(file.isFile());
        activity.findViewById(R.id.stop).performClick();
        runUntil(() -> !player.isPlaying());
        // After the stop, the group 15 item plays row 0 again, and the player reads it from the
        // cache.
        activity.onContextItemSelected(menuItem(row(list, 0), 15));
        runUntil(() -> player.isPlaying() && player.isPlayingFromCache());
        // Group 19 deletes the download. The toast marks when that is done.
        activity.onContextItemSelected(menuItem(row(list, 0), 19));
        runUntil(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file.exists());
        // With the file gone, the row's menu offers the group 14 item again.
        assertNotNull(menuItem(row(list, 0), 14));
    }
}
