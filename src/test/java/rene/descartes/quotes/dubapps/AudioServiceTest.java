package rene.descartes.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioService through the intents the screens send and reads its local broadcasts; the
 * episodes are two remote addresses on 127.0.0.1 played by Robolectric's MediaPlayer, and the
 * positions are kept in a bound AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String A = "rene.descartes.quotes.dubapps.audio.action.";
    private static final String X = "rene.descartes.quotes.dubapps.extra.";
    private static final String B = "rene.descartes.quotes.dubapps.broadcast.";
    private static final String FIRST = "http://127.0.0.1:8089/first.mp3";
    private static final String SECOND = "http://127.0.0.1:8089/second.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new ShadowMediaPlayer.MediaInfo(20000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(B + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // The cache the player binds to.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        IBinder cacheBinder = cacheController.get().onBind(new Intent());
        cache = (AudioCacheService) ((ServiceBinder<?>) cacheBinder).serviceRef.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheBinder);

        AudioService.loadedPlaylist = null;
        controller = Robolectric.buildService(AudioService.class).create();
        IBinder binder = controller.get().onBind(new Intent(A + "START").putExtra(X + "PLAYER_TYPE", 2));
        service = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
        playlist = new Playlist.PlaylistBuilder("Podcast34657/podcast_playlist_2", "Test")
                .addTracks(new String[] {FIRST, SECOND}, new String[] {"First", "Second"}, null,
                        new String[] {"audio", "audio"})
                .build();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        cacheController.destroy();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(A + action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(X + "TRACK_INDEX", trackIndex).putExtra(X + "PLAYER_TYPE", 2);
        }
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** The last broadcast of the action, or null. */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((B + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** Asserts the last STATE_CHANGED: its state and the address of its item. */
    private void assertState(String state, String uri) {
        Intent changed = last("STATE_CHANGED");
        assertEquals(state, changed.getStringExtra(X + "STATE"));
        assertEquals(2, changed.getIntExtra(X + "PLAYER_TYPE", 0));
        assertEquals(uri, ((AudioItem) changed.getParcelableExtra(X + "CURRENT_ITEM")).uri);
    }

    @Test
    public void playPauseNextStopAndThePositionIsKept() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        assertState("Playing", FIRST);
        assertEquals(CacheItem.CacheState.STREAMING, cache.getItemStatus(FIRST));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(FIRST, last("POSITION_CHANGED").getStringExtra(X + "FILE"));
        assertEquals(2000, last("POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", -1));

        send("PAUSE", -1);
        assertState("Paused", FIRST);
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItemStatus(FIRST));
        assertEquals(2000, cache.getItemSize(FIRST));

        send("NEXT", -1);
        assertState("Playing", SECOND);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
        assertEquals(1, service.trackIndex);

        service.seekTo(5000);
        ShadowLooper.idleMainLooper();
        send("STOP", -1);
        assertState("Stopped", SECOND);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItemStatus(SECOND));
        assertEquals(5000, cache.getItemSize(SECOND));

        // Played again, the episode goes on from its kept position.
        send("PLAY", 1);
        assertEquals(5000, service.getPosition());
    }

    @Test
    public void endOfTrackMovesOnByTheRepeatMode() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20500));
        // Past the last track, repeating all tracks starts the first one.
        assertEquals(0, service.trackIndex);
        assertState("Playing", FIRST);
        assertEquals(0, cache.getItemSize(SECOND));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("NEXT", -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20500));
        // Without repeat, the end of the last track stops the player.
        assertEquals(1, service.trackIndex);
        assertState("Stopped", SECOND);
    }

    @Test
    public void playOfAnUnknownListHasItLoadedAndThenPlays() throws Exception {
        String file = "Podcast34657_playlist.json";
        new Playlist.PlaylistLoader(playlist).save(app, file);
        Intent play = new Intent(A + "PLAY", null, app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYER_TYPE", 2)
                .putExtra(X + "PLAYLIST_ID", playlist.id)
                .putExtra(X + "PLAYLIST_MANAGER_PREFIX", Podcast34657_PlaylistManager.getActionPrefix())
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Podcast34657_PlaylistManager.createLoadIntent(app, file), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        ShadowLooper.idleMainLooper();
        assertNull(last("STATE_CHANGED"));

        // The host runs the load the player asked for.
        Intent load;
        do {
            load = shadowOf(app).getNextStartedService();
        } while (load.getComponent().getClassName().equals(AudioCacheService.class.getName()));
        assertEquals(Podcast34657_PlaylistManager.getActionPrefix() + "action.LOAD", load.getAction());
        Podcast34657_PlaylistManager manager =
                Robolectric.buildService(Podcast34657_PlaylistManager.class).create().get();
        manager.onHandleIntent(load);
        ShadowLooper.idleMainLooper();

        assertNotNull(service.getPlaylist());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertState("Playing", SECOND);
    }
}
