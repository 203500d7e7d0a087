/*
 * Shows one podcast's episode list in a RecyclerView and connects it to a bound playback service
 * (AudioService) and a bound download-cache service (AudioCacheService), so rows can be played,
 * paused, rewound, downloaded, deleted, shared or set as a ringtone. onCreate either asks the
 * playlist manager service to load or expand the playlist, or builds it directly from array
 * resources. onStart binds both services and registers four local broadcast receivers; onStop
 * unbinds, unregisters and saves the playlist. Results come back through those receivers: a loaded
 * or expanded playlist replaces the playlist field, is handed to the player and pushed into the
 * adapter. The playlist, audioService and cacheService fields are the shared state every handler
 * checks, and each may be null until its connection or broadcast arrives. After each service
 * connection or cache load, a background CacheUpdateTask compares every row's cache state with the
 * player and with the files on storage.
 */
package rene.descartes.quotes.dubapps;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons. It is also the adapter's
 * episode-click and context-menu listener, so the adapter passes row indices straight into
 * onEpisodeClick and onCreateContextMenu.
 */
public class Podcast_1585843490_2524644097 extends AndromoActivity implements View.OnClickListener,
        PlaylistRowAdapter.EpisodeClickListener, PlaylistRowAdapter.ContextMenuListener {
    /**
     * Gates the download and download-and-play entries in onCreateContextMenu. As a static boolean
     * it starts false, and while it is false those two entries are left out of every row menu.
     */
    private static boolean cacheDownloadsEnabled;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * These request codes are used for the runtime storage-permission request. They are also
     * stored in pendingRingtoneType, and setRingtoneWithPermission maps each one back to a
     * RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_SAVE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SAVE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SAVE_ALARM = 3;

    /**
     * Dialog ids for showDialog and onCreateDialog: the filled track-info dialog, and the
     * indeterminate progress dialog shown while that info is being fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Last error or status message written to the title view. It is saved in onSaveInstanceState
     * and put back in onCreate, so the message survives recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheConnected becomes true when the cache connection fires. cacheBinding is true from the
     * bind call onward, so onStart never binds twice and onStop still unbinds a connection that
     * has not arrived yet.
     */
    private boolean cacheConnected;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The one cache check in flight. startCacheUpdate cancels it before replacing it, and onStop
     * cancels it and sets it to null.
     */
    private Podcast_1585843490_2524644097.CacheUpdateTask cacheUpdateTask;
    private View trackInfoView;

    /**
     * Track-info dialog content and scroll offset. All of it is written in onSaveInstanceState and
     * read back in onCreate, so onPrepareDialog can refill a rebuilt dialog with the same text at
     * the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context-menu choice until the
     * fetch ends, is cancelled or fails, and a non-null value is saved so recreation knows a fetch
     * was pending.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI in isNewInvalidHtml; while they are equal, the network
     * fetch is skipped and empty stats are shown. Being volatile, a write from any thread is seen
     * by the next read.
     */
    volatile String lastInvalidHtml;

    /**
     * True when the track resources describe a playlist that the playlist manager must expand
     * rather than one built locally. It turns on the refresh action, the reload in onRestart and
     * the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played as soon as both the playlist and the player are ready.
     * onCreate sets it to false, and it is cleared once acted on.
     */
    private boolean autoStartPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null before the menu is built or when refresh was removed from it.
     * startRefreshProgress needs it to show the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed. onCreateOptionsMenu starts the
     * spinner once it finds the item, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be on screen. The dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It is replaced by load and expand broadcasts, or adopted from
     * the player when the player already holds the same tracks.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheApi cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * -1 means not looked up yet; onCreate fills it in from ActivityUtils, and the share fallbacks
     * use it for the screen title.
     */
    int themeId = -1;
    /**
     * A ringtone request waiting for permission. -1 in either field means none is pending; both
     * are set before asking and reset once the answer arrives or the dialog is dismissed.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart with the default play mode from the podcast preferences.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One Toast kept for showToast, so repeated messages replace the text instead of queuing new
     * toasts.
     */
    private Toast toast = null;
    private int savedSeekPosition = -536870913;
    private int savedProgressPosition = -536870913;
    /**
     * Same bound and binding pair as the cache service, for the playback connection. playTrack and
     * onStart check it before binding again.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Feature switches for the ringtone, notification, alarm and share context entries and the
     * share menu item. Each starts false, and the matching entry is offered or acted on only when
     * its switch is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    /**
     * Flipped by blinkTimer on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so runnables posted to it run on the thread that built
     * the activity, which is where dialogs must be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then or when there is no display.
     */
    private int rotation = -1;
    /**
     * Row to auto-play, taken from the AutoPlayTrack intent extra; -1 means none. The playback
     * connection or updateAdapter uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects the activity's playlist to the playback service when the bind completes, then
     * starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Reads the service object out of the binder's serviceRef; the rest of the activity
            // calls it directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            isSeekBarSupported();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already has a non-empty playlist with this one's tracks, the
                // activity adopts the service's instance, so both share the current index and
                // player state. The adapter is switched to that instance too.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheAvailable(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistRowAdapter adapter = (PlaylistRowAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheAvailable(isCacheEnabled());
                }
                isCacheEnabled();
                // Recomputed now that the player is known, so rows can show playing, streaming or
                // paused states.
                startCacheUpdate();
                // An explicit track from the intent wins over autoStartPending. Both are cleared
                // here, so the connection starts playback at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
            // Rebuilds the options menu so the go-to-current-track item reflects the newly bound
            // player.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            audioBound = false;
        }
    };

    /**
     * When the cache service connects, it loads this podcast's cache data, hands the service to
     * the adapter and starts a cache check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected = true;
            // Selects the shared cache file, then makes sure this podcast's own cache file is
            // loaded. onStart repeats both calls when the connection already exists.
            cacheService.switchTo("audio_cache.dat");
            cacheService.ensureLoaded("Podcast_1585843490_2524644097_cache.dat");
            isCacheEnabled();
            // The player is told the cache is available only when it is on a playlist with this
            // one's tracks.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setCacheAvailable(true);
            }
            // Rows read download and pause state through the cache held by the adapter, so the
            // adapter gets the newly connected service.
            PlaylistRowAdapter adapter = (PlaylistRowAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            // Runs a fresh check now that cache data can be read.
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            // The adapter is detached from the cache as well, so no row reads state from a service
            // that is gone.
            cacheSnapshot = null;
            isCacheEnabled();
            PlaylistRowAdapter adapter = (PlaylistRowAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    // toggles the current time label on and off
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the label when blinkVisible is true and hides it otherwise, then
            // flips the flag, so two ticks make one full blink.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player and moves the seek bar and time label. It reposts itself on the seek bar
     * every 1000 ms only while playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the player reports no position. The bar is still given -1, which
                    // ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // keep updating only while the player is running
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // With no seek bar, nothing is updated and the runnable is not rescheduled.
                isSeekBarSupported();
            }
        }
    };

    /**
     * Returns the lowercased type followed by _event, for example "podcast_event".
     */
    private static String getAnalyticsActivityType() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Wraps the play intent in a service PendingIntent. Callers pass a fresh request code from
     * IdGenerator, because PendingIntents that differ only in extras and share a code are treated
     * as the same one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                 String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds a play action for the audio service. It carries the track index, player type 2, the
     * playlist id when there is one, the manager's intent prefix and an optional title.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
                                           String trackTitle) {
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        if (playlist != null)
            intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX,
                Podcast_1585843490_2524644097_PlaylistManager.getIntentPrefix());
        // A null or empty title is left out, not sent as an empty extra.
        if (trackTitle != null && !trackTitle.isEmpty())
            intent.putExtra(AudioService.EXTRA_TITLE, trackTitle);
        // A PendingIntent that asks the playlist manager to load this podcast's saved playlist
        // JSON file travels inside the play intent, under its own IdGenerator request code.
        Intent loadIntent = Podcast_1585843490_2524644097_PlaylistManager.createLoadIntent(context,
                "Podcast_1585843490_2524644097_playlist.json");
        intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text: the title, then in parentheses whichever of artist, album and
     * abbreviated publication date exist, comma-separated, then the URI, all passed into the
     * listening_to string. Example: title T, artist A, no album, date D and URI U give "T (A, D)
     * U"; a title alone gives "T U"; no title gives only U; a null item passes an empty
     * description.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parentheses are added only when at least one detail exists, so a bare title
                // never gets "()".
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            details = details + ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        details = details + DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = details + ")";
                }
                // title is non-empty at this point, so a space always separates it from the URI.
                description = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Reacts to player broadcasts only while the player is on a playlist with this activity's
     * tracks. Playback of some other list therefore leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            // Handle each intent
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intentAction)) {
                intent.getStringExtra(AudioService.EXTRA_STATE);
                intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
                // redraw visible views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(intentAction)) {
                // A position broadcast moves the seek bar and time label; with no seek bar, the
                // position is dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isSeekBarSupported();
            } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(intentAction)) {
                isNowPlayingTextShown();
            } else if (!AudioService.BROADCAST_TRACK_CHANGED.equals(intentAction)
                    && AudioService.BROADCAST_ERROR.equals(intentAction)) {
                String message = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Every action it is registered for comes from the cache service. Each one either redraws
     * rows, shows a toast or starts a new cache check.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();
            // Handle each intent
            if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // redraw visible views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "rene.descartes.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast_1585843490_2524644097.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FILENAME");
                // Only a load of the shared cache file or of this podcast's own file starts a new
                // check and redraw. Loads for other files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast_1585843490_2524644097_cache.dat"))) {
                    startCacheUpdate();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if (!"rene.descartes.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)
                    && "rene.descartes.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1585843490_2524644097.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Checks the cache state of every playlist item against the player and the downloaded files
    private final class CacheUpdateTask extends AsyncTask {
        /**
         * Returns Boolean true when any row's cache state was changed, which onPostExecute turns
         * into a redraw. With the player bound it also syncs playing, streaming and paused states;
         * without it, it only checks downloaded files against storage.
         */
        @Override
        protected Object doInBackground(Object... params) {
            // Read once: onStop and onDestroy null these fields on the main thread while this runs.
            AudioCacheService cacheService = Podcast_1585843490_2524644097.this.cacheService;
            AudioService audioService = Podcast_1585843490_2524644097.this.audioService;
            boolean redraw = false;
            // Until both the playlist and the cache service exist nothing is checked, and the
            // result is false.
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.canDownload();
                if (audioService != null) {
                    boolean usingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the player is on another playlist, items are compared against an empty
                    // item, so no row of this list counts as playing.
                    AudioItem nowPlayingItem = usingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    // isCancelled is checked on every item, so a newer startCacheUpdate or onStop
                    // can stop a long pass early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean itemIsPlaying = item.matches(nowPlayingItem);
                        if (cacheService.isCached(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            // A downloaded entry whose file is missing, or whose storage is
                            // unavailable, is unpinned and the row redrawn.
                            if (cacheItem.downloaded) {
                                // sanity check: can find downloaded file?
                                if (!(storageAvailable && cacheFileExists(cacheItem.fileName))) {
                                    cacheService.setItemPinned(uri, false);
                                    redraw = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && cacheFileExists(cacheItem.fileName)) {
                                    cacheService.setItemPinned(uri, true);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                redraw = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued item starts downloading only when downloads are allowed now
                            // and the item is downloadable and not a live stream.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    cacheService.download(item.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!usingThisPlaylist || !itemIsPlaying)) {
                                cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                redraw = true;
                            }
                        }
                        // Runs whether or not the item is cached, so the player's current row
                        // always gets a live state. A stopped player leaves that row's state
                        // unchanged.
                        if (usingThisPlaylist && itemIsPlaying) {
                            if (audioService.isPlaying()) {
                                cacheService.setItemStatus(uri, audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                redraw = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                redraw = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run. Each entry that passes its check
                    // is skipped, and each that fails is corrected and sets redraw.
                    final int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (cacheService.isCached(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (storageAvailable && cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setItemPinned(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && cacheFileExists(cacheItem.fileName)) {
                                    cacheService.setItemPinned(uri, true);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            redraw = true;
                        }
                    }
                }
            }
            return redraw;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (isCancelled())
                return;
            // A null result counts as no change, and no redraw happens without a list view.
            boolean redraw = result != null && (Boolean) result;
            if (redraw && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives the playlist manager's load, expand, save and error broadcasts. On load or expand
     * it swaps in the manager's new playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Handle each intent
            if ("rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                // Decided before the playlist field is replaced. The player is switched only if it
                // has no playlist or one with the old playlist's tracks, so a different list
                // playing in the service keeps its queue.
                boolean startPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // Repeat and order modes come from this screen's defaults, not from the loaded
                // data.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.OrderMode orderMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1585843490_2524644097_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    // The player gets the new list with its current index carried over, then the
                    // adapter shows it, then the manager is asked to save it.
                    syncPlayerPlaylist(playlist);
                    updateAdapter();
                    savePlaylist();

                    if (startPlaying) {
                        // keep player using latest playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isAutoPlayOnLoadEnabled();
                    isSeekBarSupported();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                // When no saved playlist could be loaded, a fresh expansion is requested;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                boolean startPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.OrderMode orderMode = getShuffleMode();
                // Same replacement as for a load, minus the save, because the expand request
                // already asked the manager to save after expanding. The spinner is stopped
                // afterwards in every case.
                Playlist newPlaylist = Podcast_1585843490_2524644097_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    syncPlayerPlaylist(playlist);
                    updateAdapter();

                    if (startPlaying) {
                        // keep player using latest playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                stopRefreshProgress();
            } else if (!"rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)
                    && "rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                // A saved broadcast takes no action. An ERROR broadcast stops the spinner only for
                // ERROR_EXPANDING, and valueOf throws IllegalArgumentException for a status string
                // that names no constant.
                String statusString = intent.getStringExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!SetRingtoneService.ACTION_RINGTONE_SET.equals(action)) {
                SetRingtoneService.ACTION_ERROR.equals(action);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Fixed default order used by getShuffleMode, which the playlist builders and receivers call.
     */
    private static Playlist.OrderMode getDefaultShuffleMode() {
        return Playlist.OrderMode.SEQUENTIAL;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The four fixed switches below turn off seek-bar support, now-playing text and auto-play on
     * load, and turn the cache on.
     */
    private static boolean isSeekBarSupported() {
        return false;
    }

    private static boolean isNowPlayingTextShown() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static boolean isAutoPlayOnLoadEnabled() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean currentTrackEnabled = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentTrack != -1) {
                    currentTrackEnabled = true;
                }
            }
            gotoCurrentTrackItem.setVisible(currentTrackEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Intent intent = null;
                // Opens the episode screen at the player's current track. The manager's current
                // playlist is set to this one first, as onEpisodeClick also does; with no current
                // track, a toast is shown instead.
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentTrack != -1) {
                        intent = new Intent(this, Podcast_1585843490_2524644097_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1585843490_2524644097_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.refresh:
                // The scroll position and player state are saved before the expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsActivityType();
                getActivityTitleForAnalytics();
                // Records the refresh as an analytics event and detail.
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1585843490_2524644097");
                Analytics.trackDetail("Podcast", "Refresh", null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Each repeat item applies its mode with no toast, and only when a playlist
                    // exists.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // Prefers the player's now-playing text (skipping the no_track placeholder) plus
                // the current URI. If the player has no track, it describes the playlist's current
                // item, and if both give nothing it falls back to the screen title. Example:
                // now-playing "Ep 3" with URI U gives listening_to("Ep 3") followed by a space and
                // U.
                String shareMessage = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ActivityUtils.getTitle(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.OrderMode orderMode = Playlist.OrderMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // Sends the service its own stop action as a started-service intent rather
                    // than calling it directly.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1585843490_2524644097_activity_title);
        this.recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        if (themeId == -1) {
            themeId = ActivityUtils.getTitleResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress when the state was saved also counts as restoring track
            // info.
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status message is shown again in the title view.
            if (statusText != null)
                setStatusText(statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The row to play once the player and playlist are ready, or -1 for none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoStartPending = false;
        if (!Podcast_1585843490_2524644097_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1585843490_2524644097_track_types,
                    R.array.Podcast_1585843490_2524644097_track_files);
            // An expandable playlist needs the refresh action and is loaded through the manager
            // service.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A cached playlist up to one day old is accepted on a plain start. When a
                // track-info dialog is shown or being restored, a max age of 0 is passed instead.
                long maxCacheAge = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                startPlaylistLoad(maxCacheAge);
            } else {
                // A non-expandable list is built at once from the four array resources, in manual
                // expand mode with repeat off. Its detail class is set to the episode screen.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Podcast_1585843490_2524644097/podcast_playlist_3";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this,
                        R.array.Podcast_1585843490_2524644097_track_files,
                        R.array.Podcast_1585843490_2524644097_track_titles,
                        R.array.Podcast_1585843490_2524644097_track_descriptions,
                        R.array.Podcast_1585843490_2524644097_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                tracksBuilder.orderMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailClassName = "rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097_Episode";
                this.playlist = tracksBuilder.build();
                updateAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is recomputed here;
            // after recreation, the saved values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1585843490_2524644097_track_types,
                        R.array.Podcast_1585843490_2524644097_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            // The spinner shows while an expansion already started elsewhere is still running.
            if (Podcast_1585843490_2524644097_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Starts from the fixed default order. The fallbacks to the playlist's, then the player's,
     * order apply only when that default is null.
     */
    private Playlist.OrderMode getShuffleMode() {
        Playlist.OrderMode shuffleMode = getDefaultShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.orderMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getOrderMode();
            } else {
                shuffleMode = Podcast_1585843490_2524644097.getDefaultShuffleMode();
            }
        }
        return shuffleMode;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast_1585843490_2524644097_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onEpisodeClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1585843490_2524644097_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1585843490_2524644097_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is handed to AdLoader.showInterstitial, wrapped in an ActivityLauncher,
        // rather than started directly.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Entries that depend on the cache are added only while the cache service is bound.
            // Share can still appear without it.
            if (cacheService != null) {
                boolean isCurrentTrack = true;
                // The first branch handles downloadable remote items not yet in the cache. The
                // else branch handles cached items, local files and items that cannot be
                // downloaded.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                    if (cacheDownloadsEnabled) {
                        CacheItem.CacheState state;
                        // Download is offered unless the item is already queued, downloading,
                        // downloaded or playing. Download-and-play is also hidden while the item
                        // is streaming.
                        boolean canDownload = cacheService != null
                                && (state = cacheService.getItemStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null && cacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing.
                    boolean canStream = cacheService != null
                            && (streamState = cacheService.getItemStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is current only when the player holds a playlist with these tracks and
                    // this row is that playlist's current index.
                    if (!(audioService != null && playlist.matches(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getItemSize(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.matches(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }
                    // This branch reads the player state stored on the playlist, which
                    // syncPlayerPlaylist copies from the player.
                    AudioService.PlayerState state = playlist.playerState;
                    // Play is offered unless this row is current and already playing.
                    if (!isCurrentTrack || state != AudioService.PlayerState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered for the current row in any state except Stopped.
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getItemSize(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items the cache knows about.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Menu items with id -1 are not row entries and go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The group id selects the action and the item id carries the track index, as set in
        // onCreateContextMenu.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    // showDialog makes onPrepareDialog run, and that method starts the fetch for
                    // trackInfoItem.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // Set only by the play actions, so the Play event is logged once after the switch.
        boolean logPlayEvent = false;
        switch (groupId) {
            // Groups 1 to 3 set a ringtone, notification sound or alarm. On API 23 and later,
            // write-settings access is asked for first through the system screen; storage
            // permission follows in setRingtoneWithPermission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_SAVE_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_SAVE_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_SAVE_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_ALARM, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareMessage = describeTrack(audioItem);
                            // Falls back to the screen title when the description comes out empty.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        ActivityUtils.getTitle(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from being merged with an
                        // earlier download's.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId,
                                audioItem.title, requestCode);
                        if (playIntent != null) {
                            // With the cache bound, the download starts directly. Otherwise the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY set and the
                            // play PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            // The Play event is logged only once a download request was actually
                            // made.
                            logPlayEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // The same download without autoplay. It uses a DOWNLOAD intent when the
                        // cache is unbound and a direct call otherwise.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // stream / play
                playTrack(itemId);
                logPlayEvent = true;
                break;
            case 16:
                // pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setCacheAvailable(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setCacheAvailable(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // rewind
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setCacheAvailable(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Deletion goes to the cache service directly when bound, and as a DELETE
                    // intent to the service otherwise.
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logPlayEvent) {
            getAnalyticsActivityType();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast_1585843490_2524644097");
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Installs this playlist in the player and plays its current index, or index 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(AudioService.EXTRA_TRACK_INDEX,
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
                startService(intent);
                getAnalyticsActivityType();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1585843490_2524644097");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the player holds this playlist's tracks, the service moves to the previous
            // track. Otherwise only the playlist's index moves and the rows redraw, so the next
            // play starts there.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Next works like previous: the service moves when it holds this list, otherwise the
            // playlist index advances in MANUAL mode.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.OrderMode.SEQUENTIAL) {
                Playlist.OrderMode orderMode = Playlist.OrderMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step; no
            // playlist counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept for onPrepareDialog to fill and for
                // onSaveInstanceState to read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so the saved state matches
                                // what is on screen.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel stops the running fetch and removes the dialog, so the next showDialog
                // builds a new one. With no task running, cancel leaves the state alone.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is filled from its saved field. A section whose text is null or empty is
        // hidden together with its heading and divider line.
        if (id == DIALOG_TRACK_INFO && this.showingTrackInfo && this.trackInfoView != null) {
            {
                final TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A missing title shows the track_has_no_title string rather than a blank.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
            }
            {
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
            {
                View heading = trackInfoView.findViewById(R.id.album_heading);
                View line = trackInfoView.findViewById(R.id.album_line);
                TextView text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
            {
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View line = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
            }
            {
                View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
            {
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View line = trackInfoView.findViewById(R.id.description_line);
                TextView description = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out,
                            // restoring the offset saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch depends on the item type: a network status fetch for live streams, an
            // asset metadata read for bundled files, and an HTTP metadata fetch otherwise. Each
            // task's callback ends the wait.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // A stream whose URI equals lastInvalidHtml skips the fetch and shows empty
                    // stats at once.
                    if (isNewInvalidHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        TrackInfoListener callback = new TrackInfoListener(this, audioItem);
                        InfoFetchTask shoutcastTask = new InfoFetchTask(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ListenerStats.empty());
                    return;
                }
                trackInfoItem = audioItem;
                MetadataFetchCallback callback = new MetadataFetchCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String filename = audioItem.uri;
                        String folder = playlist.folder;
                        // Example: folder "audio" and file "ep1.mp3" open "audio/ep1.mp3"; a null
                        // or empty folder opens "ep1.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // An asset that cannot be opened ends in the fallback: the progress
                        // dialog is removed and only the item's title and description are shown.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallback(this, audioItem));
                        }
                    }
                    return;
                }
                HtmlInfoTask httpTask = new HtmlInfoTask(callback);
                trackInfoTask = httpTask;
                httpTask.execute(new String[]{audioItem.uri});
                return;
            }
            // A null item posts an error toast and logs the failure.
            if (handler != null) {
                handler.post(new ShowTrackInfoErrorToast(this));
            }
            Analytics.trackDetail("Podcast", "Show Track Info", "Error (AudioItem null)");
        }
    }

    private boolean isNewInvalidHtml(String uri) {
        // True for a non-null URI that differs from lastInvalidHtml; a null URI gives false.
        return uri != null && !uri.equals(lastInvalidHtml);
    }

    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        // Clears the pending fetch at once, then on the handler's thread swaps the progress dialog
        // for the info dialog with the scroll reset to the top. The UI work is posted, so a fetch
        // callback running off the main thread can call it.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label records whether the URI differs from lastInvalidHtml at
                    // the time the dialog opens.
                    String label = isNewInvalidHtml(audioItem.uri) ?
                            "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackDetail("Podcast", "Show Track Info", label);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        // With real stats, the title gets the stream's song title after a blank line, and the info
        // text lists online status, listener counts and bitrate, one per line. With null or empty
        // stats, only title and description are set, and artist, album and year are blanked in
        // every case.
        String informationString;
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "Radio" with song title "Tune" gives "Radio", two line separators,
            // then "Tune". An empty song title leaves just "Radio".
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            // A status of 0 is reported as offline and anything else as online.
            informationString = getString(stats.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + lineSeparator +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + lineSeparator +
                    getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
        } else {
            trackInfoTitle = item.title;
            informationString = "";
        }
        trackInfoShoutcast = informationString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean cacheFileExists(String fileName) {
        // Reads cacheService once, because CacheUpdateTask calls this off the main thread while
        // onStop may set the field to null. Returns false for a missing service or an empty file
        // name.
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached; nothing happens if the layout has no such view.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Hands a newly loaded playlist to the player, keeping its current track position
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // The playlist is handed over only when the player is bound.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When the player already holds the activity's playlist object, its index is left
                // as it is.
                if (!currentPlaylist.isSame(playlist)) {
                    // the other playlist must have the same tracks
                    if (!currentPlaylist.matches(newPlaylist)) {
                        // A player on different tracks is left alone: neither the index nor the
                        // player's playlist changes.
                        return;
                    }
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    // The old playlist's index is kept when it still points at the player's
                    // current item. Otherwise the player's item is searched for in the new list,
                    // first as an item, then by URI, and -1 means not found.
                    if (currentTrack == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that is -1 or out of range is not applied, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the player's state, which the context menu reads later.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached when the player had no playlist or held matching tracks, so the player then
            // uses the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private static boolean isExternalStorageMounted() {
        // Ringtones need external storage mounted; setRingtone checks this first.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startPlaylistLoad(long maxCacheAge) {
        // Asks the playlist manager to load this podcast's saved JSON file, passing maxCacheAge as
        // the maximum age in milliseconds. The outcome arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.action.LOAD",
                null, this, Podcast_1585843490_2524644097_PlaylistManager.class);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.FILENAME",
                "Podcast_1585843490_2524644097_playlist.json");
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // Sets a playlist with only this screen's name and modes as the manager's current one. It
        // then asks the manager to expand it from the four array resources and save it to the JSON
        // file; the spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
        Intent intent = new Intent("rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1585843490_2524644097_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Podcast_1585843490_2524644097/podcast_playlist_3";
        playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
        playlistBuilder.orderMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.detailClassName = "rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097_Episode";
        Podcast_1585843490_2524644097_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1585843490_2524644097_track_files);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1585843490_2524644097_track_titles);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1585843490_2524644097_track_descriptions);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1585843490_2524644097_track_types);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.FILENAME",
                "Podcast_1585843490_2524644097_playlist.json");
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void savePlaylist() {
        // Sets this playlist as the manager's current one, then sends a SAVE request naming the
        // JSON file.
        Intent intent = new Intent("rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.action.SAVE",
                null, this, Podcast_1585843490_2524644097_PlaylistManager.class);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.FILENAME",
                "Podcast_1585843490_2524644097_playlist.json");
        Podcast_1585843490_2524644097_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateAdapter() {
        // Creates the adapter on first use; later calls point it at the new playlist and, when
        // bound, at the cache. It then scrolls to the saved position and, with a player bound,
        // handles any pending auto-play.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistRowAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast_1585843490_2524644097));
        } else {
            PlaylistRowAdapter adapter = (PlaylistRowAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean usingThisPlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play starts only when the player is stopped,
                // or paused on another playlist. A track already playing is not interrupted, but
                // autoPlayTrack is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !usingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending start the method returns, leaving autoStartPending as it is.
                if (!autoStartPending) {
                    return;
                }
                boolean usingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !usingThisPlaylist) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    private void restoreListPosition() {
        // Scrolls to the first row saved by savePlaybackState, or to row 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        // A result of -1 (no row fully visible) is stored as 0. The playlist's player-state name
        // and current index are stored as well, and commit writes them synchronously.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Each call cancels the earlier task and starts a new one in the field, so onStop cancels the
     * only task left.
     */
    private void startCacheUpdate() {
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask();
        if (cacheUpdateTask != null) {
            cacheUpdateTask.execute(new Void[0]);
        }
    }

    private boolean hasPhoneService() {
        // True when there is no telephony manager or the device reports a phone type. Only
        // PHONE_TYPE_NONE counts as no phone, which blocks setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshProgress() {
        // Without a refresh item only the request is remembered, and onCreateOptionsMenu starts
        // the spinner once the item exists.
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshProgress() {
        // Removes the spinner and drops any pending request, so a later menu rebuild does not
        // start it again.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void setStatusText(String text) {
        // The text is stored before the view is touched, so onSaveInstanceState has it even when
        // the view is missing.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String optMessage) {
        // Applies the mode to the player and the playlist and stores its name under REPEAT_MODE in
        // a named preferences file. A toast appears only for a non-empty message, as sent by the
        // repeat button.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences(
                "rene.descartes.quotes.dubapps.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (optMessage != null && optMessage.length() > 0) {
            showToast(optMessage);
        }
    }

    private void showToast(String optMessage) {
        // Reuses one Toast, so quick taps replace its text instead of stacking several toasts.
        if (optMessage != null && optMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(optMessage);
                toast.show();
            }
        }
    }

    private void playTrack(int index) {
        // Sets the playlist's index, then, if the adapter has that row and the player is bound,
        // installs the playlist and sends a play intent. A stored value of 0 or more for the item
        // becomes the start position; for example, a stored 90000 is sent as EXTRA_SEEK_TO 90000.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistRowAdapter adapter = (PlaylistRowAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheAvailable(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
            if (cacheService != null) {
                int seekPosition = cacheService.getItemSize(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra(AudioService.EXTRA_SEEK_TO, seekPosition);
                }
            }
            startService(intent);
            // Cleared so the next status write looks the view up again.
            titleView = null;
            // Binds again with the same play intent when the player connection is not live, so
            // audioConnection can take over the playlist.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the player is bound and its playlist has this playlist's tracks.
        return this.audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 write access is assumed; from API 23 on, the system's per-app setting
        // decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Remembers the request, explains it, and on OK opens the system write-settings screen for
        // this package with request code 50, which onActivityResult handles. Negative or cancel
        // clears the pending request.
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        goToSettings.setData(Uri.parse("package:rene.descartes.quotes.dubapps"));
                        startActivityForResult(goToSettings, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, buttonListener, cancelListener);
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // phone present for ringtones. Each failure shows its own toast, and only when all pass is
        // the service started.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private String getRingtoneTypeLabel(int type) {
        // Throws for anything other than the three RingtoneManager types.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SAVE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SAVE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SAVE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // ringtoneType here is one of the three request codes, not a RingtoneManager type. With
        // storage permission it sets the sound at once; otherwise it asks, with a rationale dialog
        // first when the system says one should be shown, and the answer returns through
        // onRequestPermissionsResult.
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        boolean permissionNeeded = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (permissionNeeded) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1585843490_2524644097.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case PERMISSION_REQUEST_SAVE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SAVE_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SAVE_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct set, so a later permission result cannot repeat it.
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here stores the scroll position and player state each time the screen leaves the
        // foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast_1585843490_2524644097_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The play mode comes from the preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent(AudioService.ACTION_START, null, this,
                    AudioService.class);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheConnected && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected && cacheService != null) {
            cacheService.switchTo("audio_cache.dat");
            cacheService.ensureLoaded("Podcast_1585843490_2524644097_cache.dat");
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field to null, so there is one registration per start.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
            filter.addAction(AudioService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
            filter.addAction(SetRingtoneService.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast_1585843490_2524644097_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        // The adapter lets go of the cache before the unbind, so rows stop reading the service
        // before it is released.
        PlaylistRowAdapter adapter = (PlaylistRowAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheConnected || cacheBinding) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBinding = false;
            // Cleared here; the cache check and cacheFileExists work from their own copy of the
            // reference.
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // The spinner and any pending spinner request end with the visible session.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int sampleSize) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
