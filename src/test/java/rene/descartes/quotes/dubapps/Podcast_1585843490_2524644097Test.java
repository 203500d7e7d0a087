/*
 * Drives the second podcast's list screen and episode screen through a ServiceHost, against a
 * local server that serves the feed, an audio file and a 7.html page. The page's body is chosen by
 * each test through the page field. LocalTracksManager turns the track arrays toward that server
 * and adds two entries, so the list always has four rows. open() waits for those rows. trackInfo()
 * selects the group 6 action for a row and removes the dialog it produced, so the next request
 * builds a fresh one. The tests cover playing from the cache, switching episodes, stream stats,
 * tags and fallback paths.
 */
package rene.descartes.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * What the second podcast's screens do on their own path: Play in download mode, which downloads
 * without playing; and the track info, which runs through TrackInfoListener (a live stream's
 * 7.html page), MetadataFetchCallback (an episode's tags), TrackInfoFallback (an asset that cannot
 * be opened) and ShowTrackInfoErrorToast. The list here is the feed
 * (stubs/server/podcast_1585843490.xml on the test's server) plus a live stream and an asset in the
 * track arrays; the app's services run through ServiceHost.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast_1585843490_2524644097Test {

    /** The playlist manager with the track arrays pointed at the test's server, plus a stream and an asset. */
    public static class LocalTracksManager extends Podcast_1585843490_2524644097_PlaylistManager {
        /**
         * Static because Robolectric builds the service instance itself. setUp sets it before the
         * build.
         */
        static String base;

        @Override
        public Resources getResources() {
            // The real resources are captured so every call except getStringArray keeps its normal
            // behavior.
            final Resources app = super.getResources();
            return new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] values = app.getStringArray(id);
                    // The extras follow the requested array. Files get the stream address and
                    // "missing.ogg", types get "stream" and "asset", and any other array gets the
                    // two titles. Every array thus grows by two and the arrays stay aligned.
                    String[] more = id == R.array.Podcast_1585843490_2524644097_track_files ? new String[] {base + "stream", "missing.ogg"}
                            : id == R.array.Podcast_1585843490_2524644097_track_types ? new String[] {"stream", "asset"}
                            : new String[] {"Radio Descartes", "Lost tape"};
                    // With two episodes the result has four entries: the stream lands at index 2
                    // and the asset at index 3, the rows that the info tests ask about.
                    String[] all = new String[values.length + 2];
                    for (int i = 0; i < values.length; i++) {
                        // Moves the fixed 8089 address of each shipped entry to the test server.
                        all[i] = values[i].replace("http://127.0.0.1:8089/", base);
                    }
                    System.arraycopy(more, 0, all, values.length, 2);
                    return all;
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts requests for 7.html, which shows whether a failed page is asked for again.
     */
    private final AtomicInteger pageHits = new AtomicInteger();
    /**
     * Volatile because the server thread reads it while the test thread sets it between requests.
     */
    private volatile byte[] page;
    private HttpServer server;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        String feed = new String(Files.readAllBytes(Paths.get("stubs/server/podcast_1585843490.xml")), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/podcast_1585843490.xml",
                exchange -> send(exchange, feed.replace("http://127.0.0.1:8089/", base).getBytes(StandardCharsets.UTF_8)));
        byte[] audio = Files.readAllBytes(Paths.get("stubs/server/tone.ogg"));
        server.createContext("/tone.ogg", exchange -> send(exchange, audio));
        server.createContext("/7.html", exchange -> {
            pageHits.incrementAndGet();
            // The page is read at request time, so a change made by the test applies to the next
            // request.
            send(exchange, page);
        });
        // Robolectric's MediaPlayer plays every address as a minute of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Static playlist state is cleared so that a list from an earlier test is not reused.
        Podcast_1585843490_2524644097_PlaylistManager.setCurrentPlaylist(null);
        AudioService.loadedPlaylist = null;
        LocalTracksManager.base = base;
        host = new ServiceHost(app);
        host.replace(Podcast_1585843490_2524644097_PlaylistManager.class,
                Robolectric.buildService(LocalTracksManager.class).create().get());
    }

    /** The screens leave (their receivers and binds go), then the services end. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        host.destroyAll();
        server.stop(0);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume. The controller is kept for
        // tearDown.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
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

    /** The screen once it lists the feed's two episodes, the stream and the asset. */
    private Podcast_1585843490_2524644097 open() throws Exception {
        Podcast_1585843490_2524644097 activity = open(Podcast_1585843490_2524644097.class, null);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Four rows: the feed's two episodes, the stream and the asset.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        return activity;
    }

    /**
     * Chooses track info (group 6, item id = row; the screen handles it though no row menu offers
     * it), waits for the info dialog and closes it.
     */
    private Dialog trackInfo(Podcast_1585843490_2524644097 activity, int row) throws Exception {
        // The item id carries the row and group 6 selects track info, matching what
        // onContextItemSelected reads.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // A title view shows that the info layout, not just the progress, is the latest dialog.
        runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        // Removed, not just closed: Robolectric prepares a managed dialog only when it creates it.
        activity.removeDialog(Podcast_1585843490_2524644097.DIALOG_TRACK_INFO);
        return info;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden sections read as null, so tests can assert that a section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysItFromTheCache() throws Exception {
        // commit() writes synchronously, so the screen sees DOWNLOAD at start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast_1585843490_2524644097 activity = open();
        // The expanded list is the one the player is handed for a play of this list.
        assertSame(Podcast_1585843490_2524644097_PlaylistManager.getCurrentPlaylist(), AudioService.loadedPlaylist);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Fixed measure and layout give row 0 a view holder that can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Podcast_1585843490_2524644097_Episode screen = open(Podcast_1585843490_2524644097_Episode.class,
                shadowOf(activity).getNextStartedActivity());
        TextView status = screen.findViewById(R.id.status_text);
        AudioService player = (AudioService) host.service(AudioService.class.getName());

        // One press of Play downloads the episode, then plays it from the cache.
        runUntil(() -> screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.play).performClick();
        runUntil(() -> player.isPlaying() && "Playing".equals(status.getText().toString()));
        assertTrue(player.isPlayingFromCache());

        // Offline, the list's next cache check keeps the downloaded episode.
        String uri = player.getCurrentItem().uri;
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Takes the list screen through restart and resume, which runs its cache check with the
        // network gone.
        screens.get(0).pause().stop().restart().resume();
        // Gives the check time to finish before the cache is asked.
        host.run(500);
        assertTrue(((AudioCacheService) host.service(AudioCacheService.class.getName())).isDownloaded(uri));
    }

    @Test
    public void theRepeatIndicatorCyclesThroughItsModes() throws Exception {
        Podcast34657Test.assertRepeatCycles(open());
    }

    @Test
    public void anotherEpisodeWithoutASavedPositionStartsAtTheBeginning() throws Exception {
        Podcast_1585843490_2524644097 activity = open();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent first = shadowOf(activity).getNextStartedActivity();
        // The controller is kept so that newIntent can later be delivered to the same screen.
        ActivityController<Podcast_1585843490_2524644097_Episode> episode =
                Robolectric.buildActivity(Podcast_1585843490_2524644097_Episode.class, first).setup();
        screens.add(episode);
        host.run(100);
        AudioService player = (AudioService) host.service(AudioService.class.getName());
        episode.get().findViewById(R.id.play).performClick();
        runUntil(player::isPlaying);
        episode.get().findViewById(R.id.pause).performClick();
        runUntil(() -> player.getPlayerState() == AudioService.PlayerState.Paused);
        SeekBar bar = episode.get().findViewById(R.id.seekbar);
        // A position set on the bar for the first episode, which the second must not take over.
        bar.setProgress(800);

        // The same screen gets TRACK_INDEX 1. It switches to the second episode, and with no
        // position saved for it, the bar goes back to 0.
        episode.newIntent(new Intent(first).putExtra("TRACK_INDEX", 1));
        assertEquals("Second Meditation", ((TextView) episode.get().findViewById(R.id.title_text)).getText().toString());
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void aLiveStreamsInfoComesFromItsStatsPageAndAFailedPageIsNotAskedAgain() throws Exception {
        Podcast_1585843490_2524644097 activity = open();
        // The stats page is set before the request, since the handler reads it at request time.
        page = Files.readAllBytes(Paths.get("stubs/server/7.html"));
        Dialog info = trackInfo(activity, 2);
        // The expected text is joined with the platform line separator, the same way the dialog
        // builds it.
        String nl = System.getProperty("line.separator");
        assertEquals("Radio Descartes" + nl + nl + "Descartes Quotes - I think, therefore I am", text(info, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 3 (3 unique)" + nl + "Peak listeners: 12" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));

        // A page without stats: the dialog shows only the stream's title and no stats section.
        page = "<html><body>It works!</body></html>".getBytes(StandardCharsets.UTF_8);
        info = trackInfo(activity, 2);
        assertEquals("Radio Descartes", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        // One request for each of the two asks so far.
        assertEquals(2, pageHits.get());
        trackInfo(activity, 2);
        // After a failed page, asking again for the same stream makes no request.
        assertEquals(2, pageHits.get());
    }

    @Test
    public void anEpisodesInfoShowsItsTagsAnAssetThatCannotBeOpenedOnlyItsTextAndNoItemAToast() throws Exception {
        Podcast_1585843490_2524644097 activity = open();
        // Row 1's address once the arrays are rewritten. The shadow retriever gives tags only for
        // this exact uri.
        String uri = LocalTracksManager.base + "tone.ogg?episode=1585843490-2";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "René Descartes");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1641");
        Dialog info = trackInfo(activity, 1);
        assertEquals("Second Meditation", text(info, R.id.title_text));
        assertEquals("René Descartes", text(info, R.id.artist_text));
        assertEquals("1641", text(info, R.id.year_text));
        // No album tag was added, so the album section is hidden.
        assertNull(text(info, R.id.album_text));
        assertEquals("The nature of the human mind.", text(info, R.id.description_text));

        // Row 3 is the asset, which can't be opened. Its title and description both come from the
        // titles array, which gives "Lost tape" for each.
        info = trackInfo(activity, 3);
        assertEquals("Lost tape", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("Lost tape", text(info, R.id.description_text));

        // The progress dialog brought back (as after a restart) when no fetch is pending.
        activity.showDialog(Podcast_1585843490_2524644097.DIALOG_GETTING_TRACK_INFO);
        runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }
}
