/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A load reads a
 * stored playlist file and checks its age, an expand rebuilds the current playlist with tracks
 * from string-array resources and may save it, and a save writes the current playlist to a file.
 * Each step records a PlaylistStatus in private shared preferences, which the static helpers read,
 * and results go out as local broadcasts. Cancel intents are handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after loading or building.
 */
package rene.descartes.quotes.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import rene.descartes.quotes.dubapps.Playlist.PlaylistBuilder;
import rene.descartes.quotes.dubapps.Playlist.PlaylistLoader;

/**
 * An {@link IntentService} subclass for loading, expanding and saving the audio playlist.
 */
public class Podcast_1585843490_2524644097_PlaylistManager extends IntentService {
    /**
     * Result actions go out through LocalBroadcastManager, so only receivers in this process that
     * register for these actions get them; every send adds the default category.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Request actions for onHandleIntent; CANCEL takes effect in onStartCommand, and its queued
     * copy does nothing when it reaches the worker.
     */
    private static final String ACTION_LOAD = "rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys; EXTRA_FILENAME is used both in request intents and in every result broadcast
     * that names a file.
     */
    private static final String EXTRA_FILENAME = "rene.descartes.quotes.dubapps.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "rene.descartes.quotes.dubapps.PlaylistManager.extra" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" +
            "" + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "rene.descartes.quotes.dubapps.PlaylistManager.extra" + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "rene.descartes.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "rene.descartes.quotes.dubapps.PlaylistManager.extra" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" +
            ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "rene.descartes.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "rene.descartes.quotes.dubapps.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "rene.descartes.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "rene.descartes.quotes.dubapps.PlaylistManager.extra" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" +
            "" + ".SAVE_AFTER_EXPANDING";
    /**
     * The preferences file holds a single entry, the status under PREFS_KEY_STATUS.
     */
    private static final String SHARED_PREFS_NAME = "rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097" + "" + "" + "." + "" + "" +
            "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "" + "PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Used as the default maximum age when a load intent has no age extra; createLoadIntent always
     * supplies 0, so its loads skip the age check.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;
    /**
     * Shared by every instance in the process; set by successful loads and expands and by
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker assigns it while onStartCommand and onDestroy on the main thread
     * read it to cancel; saving reuses this same field.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * In-memory copy of the last setStatus value, read when building error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Saved in prefs
    /**
     * Set only by a cancel intent and never cleared, so later loads and expands handled by this
     * same instance also report cancellation.
     */
    private volatile boolean cancelled;


    public Podcast_1585843490_2524644097_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast_1585843490_2524644097_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service; the caller still has to start the service
     * with it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Podcast_1585843490_2524644097_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means that the data won't be considered stale.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Every action and broadcast constant in this class begins with this prefix, but the extra
     * keys do not.
     */
    public static String getIntentPrefix() {
        return "rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.";
    }

    /**
     * Loads the playlist stored under the given file name. Returns null if it is
     * missing, stale or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        loader = new PlaylistLoader();
        if (loader == null) return null;
        try {
            // The time is taken before reading, so time spent loading does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns without touching status, leaving the caller to report it; a
            // failed one sets ERROR_LOADING.
            if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isFailed()) return null;
            long then = loader.timestamp;
            long age = now - then;
            // The check runs only when the limit is positive. For example, with a one-day limit
            // (86400000) and a timestamp 90000000 ms old, the age is over the limit and the result
            // is STALE. A timestamp in the future gives a negative age and is also STALE.
            if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return p;
            }
            // The status becomes FRESH only after the playlist is built; this method does not set
            // currentPlaylist, because onHandleIntent does that when it broadcasts success.
            p = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Reads the status other components see; it is UNKNOWN when the key is absent, and a stored
     * string that is not an enum constant name makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
            String statusString = settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name tells receivers which step failed; the filename and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String statusFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (statusFilename != null) intent.putExtra(EXTRA_FILENAME, statusFilename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller's next step and
     * any readStatus call after that sees it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor prefsEditor = settings.edit();
        if (prefsEditor == null) return;
        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
        return;
    }

    /**
     * Lets other code in the process supply the playlist that later expand and save intents work
     * on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private void savePlaylist(Playlist p, String statusFilename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, without touching the loader.
        if (p == null || statusFilename == null || "".equals(statusFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(statusFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Putting the saving loader in the shared field lets onStartCommand reach it, while
        // onDestroy leaves it alone as long as the status is SAVING.
        loader = new PlaylistLoader(p);
        if (loader == null) return;
        try {
            loader.save(this, statusFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(statusFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(statusFilename, null);
        }
    }

    /**
     * Every status change goes through here, so the in-memory field and the stored preference stay
     * equal.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    /**
     * This is only good for the local process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status rather than the field, so they work from any component
     * with a context, even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs the service context, so it is set here rather than in the constructor; every
        // broadcast depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; other unfinished work is cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Cancelling the loader only sets its state, which loader code and onHandleIntent then
            // check.
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
                loader.state = PlaylistLoader.StoreState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * @param intent the intent object used to start this service.  All the parameters to the service
     *               function are packaged in this intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns before any status change.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist p = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation takes priority over the load result: the cancel flag or a cancelled
            // loader or expander gives CANCELLED_LOADING even when a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null &&
                    expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (p != null) {
                if (p != null) {
                    final Intent successIntent = new Intent();
                    successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = p;
                    successIntent.putExtra(EXTRA_FILENAME, filename);
                    successIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(successIntent);
                }
                return;
            }
            // Load failed
            final Intent failIntent = new Intent();
            // loadPlaylist has already stored the reason, and the broadcast carries it as the
            // status extra.
            failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            failIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells listeners why: STALE, NOT_FOUND or ERROR_LOADING.
            failIntent.putExtra(EXTRA_STATUS, status.name());
            failIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(failIntent);
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding needs a playlist from an earlier successful load or from
            // setCurrentPlaylist; without one the status is ERROR_EXPANDING.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = basePlaylist.id;

            // The four resource ids default to 0 when absent, so the intent must carry real
            // string-array ids for the lookups below.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String statusFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so with the save extra set, savePlaylist later
            // rejects it with ERROR_SAVING; an empty filename turns saving off.
            final boolean shouldSaveAfterExpanding = (!"".equals(statusFilename) && intent.getBooleanExtra
                    (EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist p = null;
            // A cancel that arrived before building starts skips the resource reads entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else if (basePlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                    if (expander != null) {
                        // The tracks are built from the string arrays named in the intent.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = basePlaylist.description;
                        expander.author = basePlaylist.author;
                        expander.category = basePlaylist.category;
                        expander.copyright = basePlaylist.copyright;
                        p = expander.addTracks(files, titles, descriptions, trackTypes).build();

                    }
                }
            }
            // A cancel sent while building wins over any result, so the built playlist is dropped
            // and never becomes current.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (p != null) {
                // Order on success: store EXPANDED, notify AudioService, publish and broadcast,
                // then save if asked, which moves the status on to SAVING and then SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(p);
                if (p != null) {
                    final Intent successIntent = new Intent();
                    successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    successIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(successIntent);
                }
                if (shouldSaveAfterExpanding) {
                    savePlaylist(p, statusFilename);
                }
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current at this moment; if none is set, savePlaylist
            // stores ERROR_SAVING and broadcasts an error.
            setStatus(PlaylistStatus.SAVING);
            final String statusFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, statusFilename);
            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread while the worker may be busy, so it can stop a running
        // load, save or expand directly instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = PlaylistLoader.StoreState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf ends the service, which leads to onDestroy.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
