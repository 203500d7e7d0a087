/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. A loaded or expanded playlist is kept in the
 * static currentPlaylist. The expand and save requests read it from there, so they need an earlier
 * successful load or a setCurrentPlaylist call. Every stage change goes through setStatus, which
 * keeps the value in a volatile field for the broadcasts and also commits it to SharedPreferences,
 * so the static readStatus checks work without a service instance. Cancel requests are caught in
 * onStartCommand on the main thread, before the queue, and flag the loader or builder so the
 * worker drops its result at the next check.
 */
package rene.descartes.quotes.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Podcast_1587056680_2ce6f5c689_PlaylistManager extends IntentService {

    // Actions this service handles
    private static final String ACTION_LOAD = "rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.action.CANCEL";

    // Parameters
    private static final String EXTRA_FILENAME = "rene.descartes.quotes.dubapps.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "rene.descartes.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "rene.descartes.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "rene.descartes.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "rene.descartes.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "rene.descartes.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "rene.descartes.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "rene.descartes.quotes.dubapps.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "rene.descartes.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcast action parameters
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = "rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.broadcast.ERROR";
	
    private static final String SHARED_PREFERENCES_GROUP = "rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager";
	private static final String STATUS_KEY_NAME = "STATUS";
    /**
     * Static, so it outlives each service instance and stays readable through getCurrentPlaylist.
     * It is written on the worker thread after a successful load or expand, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
     * Nothing in this class sets it back to false, so it stays true for every later request this
     * instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Shared by load and save: loadPlaylist and savePlaylist each replace it with a new
     * PlaylistLoader. onStartCommand and onDestroy cancel through it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
    // Local broadcast.
    private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Broadcasts read this value's name, so setStatus must run before broadcastError or the
	 * NOT_LOADED broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared prefix of the ACTION_ and BROADCAST_ constants above. The EXTRA_ keys use a different
     * prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.";
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no limit, so the saved playlist loads
     * however old it is. An intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String playListName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1587056680_2ce6f5c689_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playListName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    public Podcast_1587056680_2ce6f5c689_PlaylistManager() {
        super("Podcast_1587056680_2ce6f5c689_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist stores its save task in loadTask too. So while the status is SAVING that
        // store is left alone, and only a load is cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }

		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}

        super.onDestroy();
    }

    /**
     * Intercepts a cancel request before it is queued and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel takes effect while an
        // earlier load or expand is still running on the worker. The intent is still handed to
        // super afterwards.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)){
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles a service request in a background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		
        if (intent == null) {
            return;
        }

		String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the max age is one day.
            final long allowed_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// A missing or empty filename fails before any loader is created. It is reported as
			// ERROR_LOADING, with no filename extra when the name is null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist sets the outcome status itself, except on cancellation, which is caught
			// by the next check.
			Playlist loaded = loadPlaylist(filename, allowed_age);

			// Checked after the load so that a cancel arriving mid-load wins over its result: even
			// a loaded playlist is dropped and not made current. A cancelled expand builder also
			// ends this load here.
			if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (loaded != null) {
				// .. Broadcast success.
                final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist becomes current only on success; after a failure the previous
                // currentPlaylist stays in place.
                currentPlaylist = loaded;
				broadcastIntent.putExtra(  EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(  EXTRA_PLAYLIST_ID, loaded.id);
				broadcaster.sendBroadcast(broadcastIntent);
			} else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}

        } else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			//noinspection ConstantConditions
			final Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so the cancel and error broadcasts below still carry the id of the playlist
			// being expanded.
			final String playlistId = oldPlaylist.id;
			Resources res = null;
			Playlist expandedPlaylist = null;

            // Each resource id defaults to 0 when its extra is missing. The four string arrays
            // read from them are passed to addTracks together.
            final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only when the flag is set and the filename is not empty. A null
            // filename still passes this test and is then refused by savePlaylist, which reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// A cancel that arrived before the builder is created stops here, without reading any
			// resources.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else if (oldPlaylist != null) {
				res = getResources();

				if (res != null) {
					// The builder keeps the old playlist's id and title, so the expanded playlist
					// is broadcast and stored under the same id.
					expandTask = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

					if (expandTask != null) {
						String[] files = res.getStringArray(resIdFiles);
						String[] titles = res.getStringArray(resIdTitles);
						String[] descriptions = res.getStringArray(resIdDescriptions);
						String[] trackTypes = res.getStringArray(resIdTrackTypes);
						// The album, image, description and thumbnail are carried over to
						// the expanded list.
						expandTask.album = oldPlaylist.album;
						expandTask.image = oldPlaylist.image;
                        expandTask.description = oldPlaylist.description;
						expandTask.thumbnail = oldPlaylist.thumbnail;
						// The result is checked against the builder's cancel flag below before it
						// is used.
						expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

            // A cancel during addTracks or build is reported as CANCELLED_EXPANDING even if a
            // playlist was built, and that playlist is never made current.
            if (expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist, before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(  EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
                }

                // Saving comes after the EXPANDED broadcast, so listeners see the expansion first.
                // savePlaylist then moves the status to SAVING, then to SAVED or ERROR_SAVING, and
                // sends its own broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
			} else if (!cancelled) {
				// A null result with the cancelled flag set sends no error broadcast here.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

        } else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			//noinspection ConstantConditions
            final Playlist playlistToSave = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current at this moment; if there is none, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(playlistToSave, filename);

        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

	/**
	 Load the specified playlist.
	 Call this only as a result of onHandleIntent() processing an Intent that specifies ACTION_LOAD.
	 @param filename The location where the playlist is saved.
	 @param maxAgeMiliSec The time after which the saved playlist is considered stale and not loaded.
	 @return The loaded Playlist or null if failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMiliSec) {
		Playlist playlist;
		Playlist loaded = null;

		// A newly constructed PlaylistLoader.
		loadTask = new Playlist.PlaylistLoader();

		if (loadTask != null) {
			// Try to load an existing playlist.
			try {
				// The time is taken before load() runs, so the age below is measured from when the
				// load began.
				final long now = System.currentTimeMillis();
				loadTask.load(this, filename);

                // load() can leave the store cancelled (from the main thread) or failed without
                // throwing; a failure is reported as ERROR_LOADING.
                if (loadTask.isCancelled() || loadTask.isFailed()) {
                    if (loadTask.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

				final long age = now - loadTask.timestamp;

				// A positive max age enables the staleness test. Example with the one-day default
				// of 86,400,000 ms: a file stamped 25 hours ago gives an age of 90,000,000 and is
				// STALE. A timestamp later than now gives a negative age and is STALE too. A max
				// age of 0 skips the test.
				if (maxAgeMiliSec > 0 && (age < 0 || age > maxAgeMiliSec)) {
                    setStatus(PlaylistStatus.STALE);
					return null;
				}

				// FRESH is set only after createPlaylist() returns. If it throws IOException, the status
				// becomes ERROR_LOADING instead.
				playlist = loadTask.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

				// AudioService is told before the caller makes the playlist current or broadcasts
				// it.
				AudioService.onPlaylistLoaded(playlist);
				loaded = playlist;

			} catch (FileNotFoundException e) {
					// FileNotFoundException is a subclass of IOException, so it must be caught
					// first to report NOT_FOUND rather than ERROR_LOADING.
					setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded;
	}

    /**
     Save the specified Playlist and broadcast the result.

     @param playlist The playlist.
     @param filename The location where the playlist is saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, a null filename and an empty filename are all refused before any store
		// is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

        // Set again here because the expand path calls this method while the status is EXPANDED.
        setStatus(PlaylistStatus.SAVING);

		// Replaces any load task in the shared field. onDestroy's SAVING check keeps this store
		// from being cancelled.
		loadTask = new Playlist.PlaylistLoader(playlist);

		if (loadTask != null) {
			try {
				loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached only when save() throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status name is always included so receivers can tell which stage failed. The filename
     * and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status, so they work without a running service. They report
     * the last stage written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_GROUP, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Returns UNKNOWN when nothing was ever stored. A stored string that is not a
		// PlaylistStatus name makes valueOf throw IllegalArgumentException.
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY_NAME)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY_NAME, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Updates the in-memory field first, for the broadcasts, then persists the same value for
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY_NAME, newStatus);
	}

	private void saveStatus(String keyName, PlaylistStatus enumStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_GROUP, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(keyName, enumStatus.name());
				// commit() applies the change synchronously, so a readStatus call made after
				// setStatus returns sees the new value.
				editor.commit();
			}
		}
	}
}
