/*
 * Background service that loads a playlist file, expands the current playlist with tracks from
 * string-array resources, and saves it back, one request at a time on the IntentService worker
 * thread. Each outcome goes out as a local broadcast, and every status change is written to
 * private SharedPreferences so other components can query it through readStatus and the is…
 * helpers. LOAD stores its result in the static currentPlaylist, which EXPAND and SAVE then read,
 * so those need a prior LOAD or setCurrentPlaylist. CANCEL is caught in onStartCommand on the main
 * thread, where it can flag a loader or builder the worker is still using.
 */
package rene.descartes.quotes.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
 * thread; the volatile fields are what the two sides share.
 */
public class Podcast34657_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the loader of the latest load or save; savePlaylist replaces it, so a CANCEL reaches
     * whichever one is current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private static final String ACTION_PREFIX = "rene.descartes.quotes.dubapps.Podcast34657.PlaylistManager" + ".";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "rene.descartes.quotes.dubapps.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "rene.descartes.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "rene.descartes.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "rene.descartes.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCR_RES_ID = "rene.descartes.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RES_ID = "rene.descartes.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_ID = "rene.descartes.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "rene.descartes.quotes.dubapps.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "rene.descartes.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String PREFS_NAME = "rene.descartes.quotes.dubapps.Podcast34657.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Used only when a LOAD intent carries no EXTRA_MAX_AGE; createLoadIntent always sets that
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;
    /**
     * In-memory copy of the last status, read when building broadcast extras; setStatus keeps it
     * and the stored copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never reset here, so after a CANCEL every later load or
     * expand handled by this service instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Podcast34657_PlaylistManager() {
        super("Podcast34657_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast34657_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or hit an I/O error. Only a
     * fresh load notifies AudioService. A failure that throws nothing sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Taken before the load so that time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAgeMillis of one day (86,400,000) and a timestamp
                    // 90,000,000 ms before now, age exceeds the limit, the status becomes STALE
                    // and null is returned; a timestamp in the future gives a negative age and is
                    // also stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes both the field and the stored copy, so readStatus in another component sees the
     * change as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a LocalBroadcastManager instance to broadcast notifications.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a bad request passes
                // through it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLIS);
                // A missing or empty filename gets the generic error broadcast rather than
                // PLAYLIST_NOT_LOADED.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Three sources count as cancellation: the service-wide flag, the loader, or a
                    // builder kept from an earlier expand.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers learn the reason from this: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            errorIntent.putExtra(EXTRA_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            if (playlist != null) {
                                Intent doneIntent = new Intent();
                                doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so a receiver that calls getCurrentPlaylist
                                // sees the new playlist.
                                currentPlaylist = playlist;
                                doneIntent.putExtra(EXTRA_FILENAME, filename);
                                doneIntent.putExtra(EXTRA_ID, playlist.id);
                                broadcastManager.sendBroadcast(doneIntent);
                            }
                        }
                    }
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Reads the shared playlist once so the rest of this branch works on one
                    // reference even if setCurrentPlaylist runs meanwhile.
                    Playlist playlist = currentPlaylist;
                    Playlist expanded = null;
                    if (playlist != null) {
                        String playlistId = playlist.id;
                        // The caller must supply all four resource ids; each defaults to 0 when
                        // absent.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCR_RES_ID, 0);
                        int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID,0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving needs both the flag and a filename that is not empty; a null
                        // filename passes this test and is then rejected by savePlaylist with
                        // ERROR_SAVING.
                        boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        // A cancel that arrives before building returns early without reading any
                        // resources.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        } else {
                            if (playlist != null) {
                                Resources resources = getResources();
                                if (resources != null) {
                                    // The builder starts from the current playlist's id and title
                                    // and copies its album, image, description and thumbnail
                                    // before the tracks are added.
                                    playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                    if (playlistBuilder != null) {
                                        String[] files = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] types = resources.getStringArray(typesResId);
                                        playlistBuilder.album = playlist.album;
                                        playlistBuilder.image = playlist.image;
                                        playlistBuilder.description = playlist.description;
                                        playlistBuilder.thumbnail = playlist.thumbnail;
                                        expanded = playlistBuilder.addTracks(files, titles, descriptions, types).build();
                                    }
                                }
                            }
                        }
                        // A builder cancelled mid-build takes precedence over any result it
                        // returned.
                        if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (!cancelled) {
                            if (expanded != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                // Order after a successful expand: AudioService is told,
                                // currentPlaylist is replaced and EXPANDED broadcast, then the
                                // optional save runs, so its SAVED or error broadcast comes after
                                // EXPANDED.
                                AudioService.onPlaylistExpanded(expanded);
                                if (expanded != null) {
                                    Intent doneIntent = new Intent();
                                    doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    currentPlaylist = expanded;
                                    doneIntent.putExtra(EXTRA_ID, expanded.id);
                                    broadcastManager.sendBroadcast(doneIntent);
                                }
                                if (savePlaylist) {
                                    savePlaylist(expanded, filename);
                                }
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        }
                    } else {
                        // No current playlist: the error carries neither filename nor id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else {
                    if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saves whatever currentPlaylist holds; a null playlist or filename ends
                        // as ERROR_SAVING.
                        savePlaylist(currentPlaylist, filename);
                    } else {
                        if (ACTION_CANCEL.equals(action)) {
                            // Cancelling is handled in onStartCommand.
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the status current at call time, so callers set the status first; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent doneIntent = new Intent();
        doneIntent.setAction(BROADCAST_ERROR);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            doneIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            doneIntent.putExtra(EXTRA_ID, id);
        }
        broadcastManager.sendBroadcast(doneIntent);
    }

    /**
     * Replaces playlistLoader with one wrapping the playlist, so a CANCEL during the write targets
     * the save; SAVED is set only after save returns without an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent doneIntent = new Intent();
        doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(doneIntent);
    }

    /**
     * commit writes synchronously; every caller here runs on the worker thread.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Static so any activity or service can read the stored status; UNKNOWN when nothing has been
     * stored yet, and a stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            return status;
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * These read the stored status, which keeps its last value after the service stops; a process
     * killed during a load leaves LOADING stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a file write in progress is not cut off; the
        // builder is checked and cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Lets other code provide the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is busy; the intent still goes to super and reaches onHandleIntent, which does nothing with
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels a loader or builder still
                // running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
