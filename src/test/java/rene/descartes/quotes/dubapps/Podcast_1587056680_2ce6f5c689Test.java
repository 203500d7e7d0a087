/*
 * Tests the third podcast's list screen against a local server that serves its feed and a 7.html
 * page, whose reply status the statsStatus field controls. setUp puts LocalFeedManager into a
 * fresh ServiceHost, opens the list screen once and waits for its two rows. trackInfo() sets
 * pendingInfoItem before showing the progress dialog, and close() cancels the dialog and removes
 * it, so each request starts anew. The tests cover an episode screen playing a stream, a switch of
 * episode that keeps the player's paused state, stream stats with a 404, and the tag, asset and
 * empty-item paths.
 */
package rene.descartes.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The third podcast's screen where its path differs from the first podcast's: its track-info
 * dialog runs through InfoFetchListener, MetadataListener, FallbackInfoRunnable and
 * DismissProgressRunnable. The feed (stubs/server/podcast_1587056680.xml) and a stream's 7.html
 * page are served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1587056680_2ce6f5c689Test {

    /** The screen's playlist manager with the shipped feed address moved to the test's server. */
    public static class LocalFeedManager extends Podcast_1587056680_2ce6f5c689_PlaylistManager {
        /**
         * Static because Robolectric builds the manager. setUp sets it before the build.
         */
        static String feedBase;

        @Override
        public Resources getResources() {
            final Resources app = super.getResources();
            return new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] values = app.getStringArray(id);
                    // Each entry of every array has the fixed 8089 address moved to the test
                    // server. Entries without it stay as they are.
                    for (int i = 0; i < values.length; i++) {
                        values[i] = values[i].replace("http://127.0.0.1:8089/", feedBase);
                    }
                    return values;
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts stats-page requests, to show that a stream without stats is not asked for again.
     */
    private final AtomicInteger statsHits = new AtomicInteger();
    /**
     * Volatile because the server thread reads it. It stays 200 until a test switches it to 404.
     */
    private volatile int statsStatus = 200;
    private HttpServer server;
    /**
     * Kept so that tests can build addresses of items on this server.
     */
    private String base;
    private ServiceHost host;
    private ActivityController<Podcast_1587056680_2ce6f5c689> screen;
    private Podcast_1587056680_2ce6f5c689 activity;

    @Before
    public void setUp() throws Exception {
        String feed = new String(Files.readAllBytes(Paths.get("stubs/server/podcast_1587056680.xml")), StandardCharsets.UTF_8);
        // The same page body is sent whatever the status, so only the status tells success from
        // failure.
        byte[] page = Files.readAllBytes(Paths.get("stubs/server/7.html"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/podcast_1587056680.xml",
                exchange -> send(exchange, 200, feed.replace("http://127.0.0.1:8089/", base).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/7.html", exchange -> {
            statsHits.incrementAndGet();
            send(exchange, statsStatus, page);
        });
        Podcast_1587056680_2ce6f5c689_PlaylistManager.setCurrentPlaylist(null);
        AudioService.loadedPlaylist = null;
        LocalFeedManager.feedBase = base;
        host = new ServiceHost(app);
        host.replace(Podcast_1587056680_2ce6f5c689_PlaylistManager.class,
                Robolectric.buildService(LocalFeedManager.class).create().get());
        // One list screen per test, opened here after the manager swap so it reads the test's
        // feed.
        screen = Robolectric.buildActivity(Podcast_1587056680_2ce6f5c689.class).setup();
        activity = screen.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Tests start only once both rows are listed.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        host.destroyAll();
        server.stop(0);
    }

    /**
     * The status is a parameter so the stats page can fail with a body still sent.
     */
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the services and the main looper until the condition holds (at most ten seconds). */
    private void runUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(20);
        }
    }

    /** Asks for the item's track info as the screen's track-info menu action does, and waits for the dialog. */
    private Dialog trackInfo(AudioItem item) throws Exception {
        // The item is set before the progress dialog is shown, because the screen takes it when
        // that dialog comes up.
        activity.pendingInfoItem = item;
        activity.showDialog(Podcast_1587056680_2ce6f5c689.TRACK_INFO_PROGRESS_DIALOG_ID);
        // showingTrackInfo turns true once the info dialog replaces the progress, so the returned
        // dialog is the info one.
        runUntil(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Cancels the dialog as the back key does; the screen then no longer shows track info. Android
     * prepares a managed dialog on every showDialog, Robolectric only when it creates it, so the
     * closed dialog is dropped for the next one to be prepared.
     */
    private void close(Dialog dialog) throws Exception {
        dialog.cancel();
        runUntil(() -> !activity.showingTrackInfo);
        activity.removeDialog(Podcast_1587056680_2ce6f5c689.TRACK_INFO_DIALOG_ID);
    }

    /** The text of a section of the dialog; "" when the section is hidden. */
    private static String section(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** Opens the episode screen at the track, as a row's click does, and lets it bind the services. */
    private ActivityController<Podcast_1587056680_2ce6f5c689_Episode> openEpisode(int track) throws Exception {
        // Builds the same TRACK_INDEX intent that a row's click would send, without going through
        // the list.
        Intent intent = new Intent(app, Podcast_1587056680_2ce6f5c689_Episode.class).putExtra("TRACK_INDEX", track);
        ActivityController<Podcast_1587056680_2ce6f5c689_Episode> episode =
                Robolectric.buildActivity(Podcast_1587056680_2ce6f5c689_Episode.class, intent).setup();
        // Lets the episode screen bind the services before it is used.
        host.run(100);
        return episode;
    }

    @Test
    public void anEpisodeScreenPlaysALiveStream() throws Exception {
        // Robolectric's MediaPlayer plays every address as a minute of audio here as well.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService player = (AudioService) host.service(AudioService.class.getName());
        // A one-track playlist whose single item is a stream at base + "live". Making it current
        // gives the episode screen a track 0 that is that stream.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Podcast_1587056680_2ce6f5c689/radio";
        builder.addTracks(new String[] {base + "live"}, new String[] {"Radio"}, new String[] {"On air"}, new String[] {"stream"});
        Podcast_1587056680_2ce6f5c689_PlaylistManager.setCurrentPlaylist(builder.build());

        openEpisode(0).get().findViewById(R.id.play).performClick();
        // The player must be playing that exact address, not an episode from the feed.
        runUntil(() -> player.isPlaying() && (base + "live").equals(player.getCurrentItem().uri));
    }

    @Test
    public void anEpisodeThePlayerIsNotOnDoesNotTakeThePlayersState() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService player = (AudioService) host.service(AudioService.class.getName());
        ActivityController<Podcast_1587056680_2ce6f5c689_Episode> episode = openEpisode(0);
        Podcast_1587056680_2ce6f5c689_Episode other = episode.get();
        other.findViewById(R.id.play).performClick();
        runUntil(player::isPlaying);
        other.findViewById(R.id.pause).performClick();
        runUntil(() -> player.getPlayerState() == AudioService.PlayerState.Paused);

        // The same screen moves to track 1 while the player is still paused on track 0.
        episode.newIntent(new Intent(other.getIntent()).putExtra("TRACK_INDEX", 1));
        assertEquals("Part Two", ((TextView) other.findViewById(R.id.title_text)).getText().toString());
        // The new episode shows neither the paused status nor the pause button; it offers Play.
        assertNotEquals("Paused", ((TextView) other.findViewById(R.id.status_text)).getText().toString());
        assertEquals(View.VISIBLE, other.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aStreamsTrackInfoShowsItsListenerStatsAndAStreamWithoutStatsIsNotAskedAgain() throws Exception {
        Dialog dialog = trackInfo(new AudioItem(base + "live", "Radio", "On air", AudioItem.TrackType.STREAM));
        // The title section joins the item's title and the stream's current song with a blank
        // line.
        assertEquals("Radio\n\nDescartes Quotes - I think, therefore I am", section(dialog, R.id.title_text));
        assertTrue(section(dialog, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 3 (3 unique)"));
        close(dialog);

        // From now on the stats page answers 404.
        statsStatus = 404;
        AudioItem silent = new AudioItem(base + "silent", "Silent", "Off air", AudioItem.TrackType.STREAM);
        assertEquals("", section(trackInfo(silent), R.id.shoutcast_text));
        // Two requests in all: one for the live stream, one for the silent stream.
        assertEquals(2, statsHits.get());
        close(ShadowDialog.getLatestDialog());
        // The second ask for the silent stream still shows its description, but makes no request.
        assertEquals("Off air", section(trackInfo(silent), R.id.description_text));
        assertEquals(2, statsHits.get());
    }

    @Test
    public void anEpisodesTrackInfoShowsItsTagsAndTheErrorPathsShowWhatIsKnown() throws Exception {
        String uri = base + "tone.ogg?episode=1587056680-2";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "René Descartes");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1637");
        // The track-info item of the second row's menu.
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(6, 1, 0, "Track info"));
        runUntil(() -> activity.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Part Two", section(dialog, R.id.title_text));
        assertEquals("René Descartes", section(dialog, R.id.artist_text));
        assertEquals("1637", section(dialog, R.id.year_text));
        // No album tag was added, so that section reads as hidden.
        assertEquals("", section(dialog, R.id.album_text));
        close(dialog);

        // An asset the app does not ship: only the item's own title and description.
        dialog = trackInfo(new AudioItem("missing.ogg", "Missing", "Not shipped", AudioItem.TrackType.ASSET));
        assertEquals("Missing", section(dialog, R.id.title_text));
        assertEquals("Not shipped", section(dialog, R.id.description_text));
        assertEquals("", section(dialog, R.id.artist_text));
        close(dialog);

        // Nothing to describe: the progress goes and the user is told.
        activity.pendingInfoItem = null;
        activity.showDialog(Podcast_1587056680_2ce6f5c689.TRACK_INFO_PROGRESS_DIALOG_ID);
        runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.showingTrackInfo);
    }
}
