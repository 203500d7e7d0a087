/*
 * Commands arrive as intents in onStartCommand, and PLAY goes through play, which may park the
 * intent in pendingPlay until the cache binding or a playlist load completes. It then goes to
 * startTrack, which builds a fresh MediaPlayer and prepares it asynchronously. onPrepared applies
 * startPosition and starts the track unless a PAUSE came in meanwhile, and onCompletion moves to
 * the next track through the list. Every state change passes through setState, which shows or
 * drops the foreground notification and broadcasts it. The prepared flag, startPosition and
 * currentItem are shared by all these callbacks on the main thread.
 */
package rene.descartes.quotes.dubapps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The player service, started and bound by the podcast screens. It plays the items of one
 * playlist through a MediaPlayer: a downloaded episode from its file in the audio cache, a remote
 * one streamed from its address, an asset through its file descriptor, a file or raw resource
 * through its uri. Each episode's play position and cache state are kept in the audio cache. The
 * player's state, position, track and errors go out as local broadcasts, and an ongoing
 * notification shows while it plays. A PLAY that names a list the player does not hold has that
 * list loaded by its playlist manager first, and plays once it has arrived.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The states of the player; the names travel in the STATE extra of STATE_CHANGED. */
    public enum PlayerState {
        Playing,
        Preparing,
        Paused,
        Stopped
    }

    private static final String ACTION = "rene.descartes.quotes.dubapps.audio.action.";
    public static final String ACTION_START = ACTION + "START";
    public static final String ACTION_PLAY = ACTION + "PLAY";
    public static final String ACTION_PAUSE = ACTION + "PAUSE";
    public static final String ACTION_STOP = ACTION + "STOP";
    public static final String ACTION_PREV = ACTION + "PREV";
    public static final String ACTION_NEXT = ACTION + "NEXT";

    private static final String EXTRA = "rene.descartes.quotes.dubapps.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA + "PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA + "PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = EXTRA + "TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_SEEK_TO = EXTRA + "SEEK_TO";
    public static final String EXTRA_STATE = EXTRA + "STATE";
    public static final String EXTRA_CURRENT_ITEM = EXTRA + "CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = EXTRA + "SEEK_POSITION";
    public static final String EXTRA_FILE = EXTRA + "FILE";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";

    private static final String BROADCAST = "rene.descartes.quotes.dubapps.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST + "STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST + "POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST + "ERROR";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST + "NOW_PLAYING_TEXT_CHANGED";

    /** The playlist managers' extra that names the list they loaded. */
    private static final String MANAGER_PLAYLIST_ID = "rene.descartes.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * Gap in ms between POSITION_CHANGED broadcasts while a track plays.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The list a playlist manager loaded or expanded last, for a player that was started for a
     * list it does not hold yet.
     */
    static volatile Playlist loadedPlaylist;

    /** The player type of the screen that drives the player; 2 is a podcast screen. */
    public int playerType;
    /** The index of the current track in the playlist; -1 for none. */
    public int trackIndex = -1;
    /**
     * Changed only through setState, so the list, the notification and the listeners always see
     * the same value.
     */
    public PlayerState state = PlayerState.Stopped;

    /**
     * Null until a PLAY resolves a list or setPlaylist is called; every method that walks tracks
     * checks it first.
     */
    private Playlist playlist;
    /**
     * Kept after the player is released, so a later PLAY can match it and cache-state calls still
     * have its uri.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; it guards position, duration and seek calls, which
     * need a prepared MediaPlayer.
     */
    private boolean prepared;
    /**
     * Set only for remote items in setDataSource, and cleared again by releasePlayer.
     */
    private boolean streaming;
    private boolean fromCache;
    /** Where the track being prepared starts, in ms. */
    private int startPosition;
    /**
     * When false, no cache lookups, positions or states are read or written.
     */
    private boolean cacheAvailable = true;
    private boolean autoPlay = true;

    private AudioCacheService cacheService;
    /**
     * Result of bindService; onDestroy unbinds only when it is true.
     */
    private boolean cacheBound;
    /** True from the cache bind request until its connection arrives. */
    private boolean cacheBinding;

    /** A PLAY put off until the cache is bound or its playlist has been loaded. */
    private Intent pendingPlay;
    /**
     * Id of the list whose load is in flight; a second PLAY for the same id fires no second load.
     */
    private String pendingPlaylistId;
    /**
     * Shown by getNowPlayingText while a PLAY waits for its list, before any track is current.
     */
    private String pendingTitle;
    private BroadcastReceiver playlistReceiver;

    private LocalBroadcastManager broadcaster;
    /**
     * Bound to the main looper, so the position ticker runs on the same thread as the service
     * callbacks.
     */
    private Handler handler;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a ServiceBinder whose referenced service is an AudioCacheService yields a
            // cache; anything else leaves cacheService null, and every cache call is skipped.
            Object service = binder instanceof ServiceBinder ? ((ServiceBinder<?>) binder).serviceRef.get() : null;
            cacheService = service instanceof AudioCacheService ? (AudioCacheService) service : null;
            // Cleared before resuming, or play would park the same intent again.
            cacheBinding = false;
            resumePendingPlay();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBound stays true here, so onDestroy still unbinds.
            cacheService = null;
        }
    };

    /** Sends the position every second while playing. */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The chain ends by itself once the state leaves Playing, because no further post is
            // made.
            if (state == PlayerState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** Called by a playlist manager on its worker thread with each freshly loaded list. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called by a playlist manager on its worker thread with the list it has just expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The ticker runs on the main thread, so it reads state without locking.
        handler = new Handler(Looper.getMainLooper());
        // Notification channels exist only from Android O; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Intent cacheIntent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.START", null, this,
                AudioCacheService.class);
        // If the bind fails, cacheBinding stays false, so plays do not wait for a connection that
        // will never come and simply run without the cache.
        cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        cacheBinding = cacheBound;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // A bind without the extra keeps the earlier player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Every command may update the player type before it is handled.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                // fromCurrentTrack first aligns the list's current index with the playing track;
                // when previous() reports no move, nothing happens. A seek of -1 means the saved
                // position.
                if (playlist != null && fromCurrentTrack().previous()) {
                    startTrack(playlist.getCurrentIndex(), -1);
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && fromCurrentTrack().advance(Playlist.AdvanceMode.MANUAL)) {
                    startTrack(playlist.getCurrentIndex(), -1);
                }
            }
        }
        // The service is not restarted with a null intent after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            // The position is saved before release, because savePosition reads the player that
            // releasePlayer nulls.
            savePosition();
            setCacheState(CacheItem.CacheState.STOPPED);
            releasePlayer();
        }
        unregisterPlaylistReceiver();
        handler.removeCallbacks(positionTicker);
        // Drops the notification even if no state change did.
        stopForeground(true);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX (the list's current track, or the first, when it is not valid) from SEEK_TO
     * or else the position saved in the cache. The current track resumes or only seeks.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: the service holds list "A" and a PLAY names "B". If loadedPlaylist is already
        // "B" it is swapped in; otherwise a load is requested and this PLAY waits.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = loadedPlaylist;
            if (loaded == null || !playlistId.equals(loaded.id)) {
                loadPlaylist(intent, playlistId);
                return;
            }
            setPlaylist(loaded);
        }
        // Checked only after the list is settled, so a PLAY waiting for the cache already holds
        // its new list.
        if (cacheBinding) {
            // The cache tells whether the episode plays from its file, so it must be bound first.
            pendingPlay = intent;
            return;
        }
        // This PLAY replaces any that waits for its list.
        unregisterPlaylistReceiver();
        // Clears any intent parked earlier, so only this PLAY proceeds.
        pendingPlay = null;
        pendingTitle = null;
        // Reached with an empty or missing list only when no load was needed, such as a PLAY
        // without a playlist id.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: with no TRACK_INDEX (-1) and the list's current index 3 valid, track 3 plays;
        // if the current index is also invalid, track 0 plays.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // -1 means no seek, so the saved position is used.
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // The same track is still loaded, so it is never restarted: a given seek is applied, and
        // only a paused track resumes. A track paused while preparing goes back to Preparing so
        // that onPrepared starts it.
        if (player != null && index == trackIndex && playlist.getItem(index).matches(currentItem)) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlayerState.Paused) {
                if (prepared) {
                    start();
                } else {
                    setState(PlayerState.Preparing);
                }
            }
            return;
        }
        startTrack(index, seekTo);
    }

    /**
     * Fires the PLAY's PLAYLIST_LOAD_INTENT and keeps the PLAY until the manager reports the list
     * as loaded (PLAYLIST_LOADED, after it has handed the list to onPlaylistLoaded).
     */
    private void loadPlaylist(Intent intent, String playlistId) {
        // The latest intent always replaces the waiting one, even when its load is already
        // running.
        pendingPlay = intent;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        // Lets the screens show pendingTitle while the list loads.
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        // A load for this id is already waiting, so only the kept intent and title change.
        if (playlistId.equals(pendingPlaylistId)) {
            return;
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without both the request and the prefix, the list cannot be asked for or awaited.
        if (loadIntent == null || prefix == null) {
            dropPendingPlay();
            return;
        }
        // Drops a receiver waiting for another list; this also clears pendingPlaylistId, so the id
        // is set after it.
        unregisterPlaylistReceiver();
        pendingPlaylistId = playlistId;
        // The manager's reply actions are built from its prefix, such as prefix +
        // "broadcast.PLAYLIST_LOADED".
        final String loadedAction = prefix + "broadcast.PLAYLIST_LOADED";
        IntentFilter filter = new IntentFilter(loadedAction);
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                Playlist loaded = loadedPlaylist;
                // Succeeds only when the action is LOADED and both the shared list and the reply's
                // id equal the awaited id. A NOT_LOADED reply or a reply for another list drops
                // the PLAY.
                if (loadedAction.equals(result.getAction()) && loaded != null
                        && pendingPlaylistId.equals(loaded.id)
                        && pendingPlaylistId.equals(result.getStringExtra(MANAGER_PLAYLIST_ID))) {
                    unregisterPlaylistReceiver();
                    // After this the held list's id matches, so the resumed play gets past list
                    // resolution.
                    setPlaylist(loaded);
                    resumePendingPlay();
                } else {
                    dropPendingPlay();
                }
            }
        };
        // Registered before the request is sent, so a fast reply is not missed.
        broadcaster.registerReceiver(playlistReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            dropPendingPlay();
        }
    }

    private void resumePendingPlay() {
        Intent intent = pendingPlay;
        if (intent != null) {
            // Cleared before play, which parks the intent again if it still has to wait.
            pendingPlay = null;
            play(intent);
        }
    }

    /** Gives up a PLAY whose list cannot be had. */
    private void dropPendingPlay() {
        unregisterPlaylistReceiver();
        pendingPlay = null;
        pendingTitle = null;
        broadcastError(getString(R.string.error_no_playlist));
    }

    private void unregisterPlaylistReceiver() {
        if (playlistReceiver != null) {
            broadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Also ends any wait for a list, so a later PLAY for that id starts a new load.
        pendingPlaylistId = null;
    }

    /** The list, with the player's track made its current one, so a move starts from that track. */
    private Playlist fromCurrentTrack() {
        // An invalid trackIndex, such as -1 after a list swap, leaves the list's own current
        // index.
        if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
        }
        return playlist;
    }

    /** Prepares the track at the index in a new player; it starts once prepared. */
    private void startTrack(int index, int seekTo) {
        // The old track is saved and marked stopped before release; both calls need its prepared
        // player and currentItem.
        if (player != null) {
            savePosition();
            setCacheState(CacheItem.CacheState.STOPPED);
            releasePlayer();
        }
        AudioItem item = playlist.getItem(index);
        // Example: the same index in a swapped list holding a different item still counts as
        // changed and is broadcast.
        boolean changed = index != trackIndex || !item.matches(currentItem);
        trackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = item;
        if (changed) {
            Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
            trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
            broadcast(trackChanged);
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
        player = new MediaPlayer();
        // Keeps the CPU awake during playback with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // AudioAttributes exist from Lollipop on; older versions use the music stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
            // Set after the data source; an explicit seek wins over the position saved in the
            // cache.
            startPosition = seekTo >= 0 ? seekTo : savedPosition(item);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            stopWithError(item);
            return;
        }
        // The listeners fire later; onPrepared starts the track only while the state is still
        // Preparing.
        setState(PlayerState.Preparing);
    }

    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            // Example: folder "ep" and uri "one.mp3" open the asset "ep/one.mp3".
            String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // The descriptor is closed whether or not setDataSource throws.
                descriptor.close();
            }
        } else if (item.isRawResource() && !item.uri.contains(":")) {
            // A raw resource named by its resource name.
            int id = getResources().getIdentifier(item.uri, "raw", getPackageName());
            // getIdentifier yields 0 for a name it does not find.
            player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + id));
        } else if (item.isRawResource() || item.isLocalFile()) {
            player.setDataSource(this, Uri.parse(item.uri));
        } else {
            // Remote items play from their downloaded file when one exists, and otherwise stream
            // from the uri.
            String cached = cachedFile(item);
            fromCache = cached != null;
            streaming = !fromCache;
            player.setDataSource(fromCache ? cached : item.uri);
        }
    }

    /** The path of the item's downloaded file, or null when it has none. */
    private String cachedFile(AudioItem item) {
        // The file must also exist on disk; an item marked downloaded without its file is
        // streamed.
        if (cacheAvailable && cacheService != null && cacheService.isDownloaded(item.uri)) {
            File file = new File(cacheService.getFilePath(item.uri));
            if (file.isFile()) {
                return file.getPath();
            }
        }
        return null;
    }

    /** The position saved in the cache for the item, 0 when none. */
    private int savedPosition(AudioItem item) {
        if (cacheAvailable && cacheService != null && !item.isLiveStream()) {
            // The cache's item size holds the saved play position (see savePosition); a negative
            // value becomes 0.
            return Math.max(cacheService.getItemSize(item.uri), 0);
        }
        return 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already released and replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        int duration = mp.getDuration();
        // Example: a saved 300000 ms on a 250000 ms track is skipped and play starts at 0. An
        // unknown duration (0 or less) still seeks.
        if (startPosition > 0 && !currentItem.isLiveStream() && (duration <= 0 || startPosition < duration)) {
            mp.seekTo(startPosition);
        }
        // Reset so that the next prepare does not reuse this offset.
        startPosition = 0;
        // A PAUSE while preparing leaves the prepared track paused.
        if (state == PlayerState.Preparing) {
            start();
        }
    }

    private void start() {
        // Must follow onPrepared; callers check prepared first.
        player.start();
        setState(PlayerState.Playing);
        setCacheState(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        // Removing before posting keeps a single ticker chain, and the first position goes out at
        // once.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    private void pause() {
        // From Playing the position is saved; from Preparing only the state changes, so onPrepared
        // leaves the track paused; in any other state nothing happens.
        if (state == PlayerState.Playing) {
            player.pause();
            savePosition();
        } else if (state != PlayerState.Preparing) {
            return;
        }
        handler.removeCallbacks(positionTicker);
        setState(PlayerState.Paused);
        setCacheState(CacheItem.CacheState.PAUSED);
    }

    /** Stops playback, keeping the track's position in the cache. */
    private void stop() {
        // Also cancels a PLAY waiting for its list or the cache.
        unregisterPlaylistReceiver();
        pendingPlay = null;
        pendingTitle = null;
        if (player != null) {
            savePosition();
            releasePlayer();
        }
        setState(PlayerState.Stopped);
        // Works after release because currentItem is kept.
        setCacheState(CacheItem.CacheState.STOPPED);
        // Ends the service once no client is bound.
        stopSelf();
    }

    /**
     * At the end of a track the next one plays by the list's repeat and order modes; repeating one
     * track plays it again. The ended track starts from its beginning next time.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The ticker stops with the release, so no position is sent for the ended track.
        releasePlayer();
        if (cacheAvailable && cacheService != null) {
            cacheService.setItemSize(currentItem.uri, 0);
        }
        setCacheState(CacheItem.CacheState.STOPPED);
        // fromCurrentTrack makes the ended track current, so when advance reports no move, a
        // ONE_TRACK repeat restarts that same track.
        if (autoPlay && playlist != null && playlist.size() > 0
                && (fromCurrentTrack().advance(Playlist.AdvanceMode.AUTOMATIC) || playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK)) {
            startTrack(playlist.getCurrentIndex(), -1);
        } else {
            setState(PlayerState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors from a released earlier player are ignored.
        if (mp == player) {
            stopWithError(currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void stopWithError(AudioItem item) {
        // The service keeps running after an error; only stop calls stopSelf.
        releasePlayer();
        setCacheState(CacheItem.CacheState.ERROR);
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.error_playing_track, TextUtils.isEmpty(item.title) ? item.uri : item.title));
    }

    private void releasePlayer() {
        // Stops position broadcasts before the player goes away, since broadcastPosition reads it.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
        fromCache = false;
    }

    /** Keeps the current track's position in the cache. */
    private void savePosition() {
        // getCurrentPosition needs a prepared player, and live streams keep no position.
        if (prepared && cacheAvailable && cacheService != null && !currentItem.isLiveStream()) {
            cacheService.setItemSize(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void setCacheState(CacheItem.CacheState cacheState) {
        if (currentItem != null && cacheAvailable && cacheService != null) {
            cacheService.setItemStatus(currentItem.uri, cacheState);
        }
    }

    /** Records the state in the list, shows or drops the notification, and broadcasts it. */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The list carries the state, so screens holding the list see it without a broadcast.
            playlist.playerState = newState;
        }
        // Foreground with the notification only while Playing or Preparing; pausing or stopping
        // removes it.
        if (newState == PlayerState.Playing || newState == PlayerState.Preparing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // Sent as the enum name, so receivers can turn it back with PlayerState.valueOf.
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcast(intent);
    }

    /** The ongoing notification; a tap opens the list's detail screen on the current track. */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // The album is preferred, then the list's title; with neither, the notification has no
        // second line.
        if (currentItem != null && !TextUtils.isEmpty(currentItem.album)) {
            builder.setContentText(currentItem.album);
        } else if (playlist != null && !TextUtils.isEmpty(playlist.title)) {
            builder.setContentText(playlist.title);
        }
        if (playlist != null && !TextUtils.isEmpty(playlist.className)) {
            Intent open = new Intent().setClassName(this, playlist.className);
            // The extra key is the plain "TRACK_INDEX", not EXTRA_TRACK_INDEX.
            open.putExtra("TRACK_INDEX", trackIndex);
            open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // UPDATE_CURRENT refreshes the extras of the one request code 0; FLAG_IMMUTABLE is
            // added from Android M, where it exists.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        // Called only by the ticker while Playing, when currentItem is set.
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, as the receivers' filters require, such as the
        // one built in loadPlaylist.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the player a list; the current track keeps playing and is looked up in it. */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // trackIndex follows the current item into the new list, or is -1 when there is no list or
        // no item.
        trackIndex = newPlaylist != null && currentItem != null ? newPlaylist.indexOf(currentItem) : -1;
        if (newPlaylist != null) {
            newPlaylist.playerState = state;
        }
    }

    /** Whether the player may play downloaded files from the audio cache and keep positions there. */
    public void setCacheAvailable(boolean available) {
        cacheAvailable = available;
    }

    /** Whether the player moves on to the next track when one ends. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Moves the current track to the position in ms, and keeps it in the cache. */
    public void seekTo(int position) {
        // Before preparation the seek is kept in startPosition and applied by onPrepared.
        if (player != null && prepared) {
            player.seekTo(position);
        } else {
            startPosition = position;
        }
        if (currentItem != null && cacheAvailable && cacheService != null) {
            // Written even when not prepared, so a later start reads it back as the saved
            // position.
            cacheService.setItemSize(currentItem.uri, position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.OrderMode getOrderMode() {
        // SEQUENTIAL when there is no list.
        return playlist != null ? playlist.orderMode : Playlist.OrderMode.SEQUENTIAL;
    }

    /** The position of the prepared track in ms; -1 when none is prepared. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration of the prepared track in ms; 0 when none is prepared. */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True once the current track is prepared, so its position and duration are known. */
    public boolean isReady() {
        return player != null && prepared;
    }

    /** True when the current track plays from its remote address. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True when the current track plays from its downloaded file in the cache. */
    public boolean isPlayingFromCache() {
        return fromCache;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /** The current track; an empty item, which matches none, when there is none. */
    public AudioItem getCurrentItem() {
        // Callers never get null, so no null check is needed.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** The current track's title, or the string no_track. */
    public String getNowPlayingText() {
        if (currentItem != null && !TextUtils.isEmpty(currentItem.title)) {
            return currentItem.title;
        }
        // The pending PLAY's title fills the gap while its list loads.
        return !TextUtils.isEmpty(pendingTitle) ? pendingTitle : getString(R.string.no_track);
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
