/*
 * Shows a podcast's episodes in a RecyclerView, drives playback through a bound AudioService and
 * drives downloads through a bound AudioCacheService, using both direct calls and local
 * broadcasts. The playlist is either built at once from resource arrays or, when it is expandable,
 * loaded and expanded by a PlaylistManager service. That service's PLAYLIST_LOADED,
 * PLAYLIST_EXPANDED or ERROR broadcasts then replace the shared playlist field. onStart binds both
 * services and registers four receivers, and onStop undoes each of those steps, so the two must
 * stay balanced. After each bind or cache load a background CacheSyncTask reconciles cache entries
 * with the file system and the player, while long-press menu choices route to playback, download,
 * delete, sharing, a track info dialog and ringtone setting behind permission flows.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The three interfaces let the activity handle the transport button clicks and receive
 * PlaylistRowAdapter's row callbacks, onEpisodeClick and onCreateContextMenu, each with the tapped
 * row's index.
 */
public class Podcast_1587056680_2ce6f5c689
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistRowAdapter.EpisodeClickListener,
        PlaylistRowAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs. showDialog with TRACK_INFO_PROGRESS_DIALOG_ID makes
     * onPrepareDialog start a metadata fetch, and the fetch's result later opens
     * TRACK_INFO_DIALOG_ID through showTrackInfo.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Gates the download entries in the context menu; being static, its value is shared by every
     * instance of the activity.
     */
    private static boolean downloadAllowed;
    /**
     * Shared by all instances; isParentReachable passes it this activity and the string material.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Last message passed to setStatusText. It is saved in onSaveInstanceState and reapplied in
     * onCreate, so an error line survives recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True once cacheConnection has connected. cacheConnecting is true from the bind request on,
     * so onStop can unbind even before the connection has arrived.
     */
    private boolean cacheBound;
    private boolean cacheConnecting;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers one only when
     * its field is null, and onStop unregisters it and sets it back to null, so a receiver is
     * never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept: startCacheSync cancels the old one before replacing it, and
     * onStop cancels whatever is left.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog and reused; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. applyTrackInfo writes it, onSaveInstanceState saves it
     * and onCreate reads it back, so a reopened dialog shows the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null means the progress dialog is waiting. It is saved
     * as a parcelable, which makes onCreate treat the fetch as cut off by recreation.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask pendingInfoTask;
    /**
     * Uri of a stream whose info fetch failed; isNewBadHtml compares against it. Being volatile, a
     * write made on another thread is seen by later reads on the main thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter call plays track 0; onCreate starts
     * it at false.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner should show before the refresh menu item exists.
     * startProgress clears it once the item is there, and onCreateOptionsMenu replays it.
     */
    private boolean progressActive;
    /**
     * Keeps the refresh action in the options menu; it is set when the playlist is expandable.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is open; its OK button and cancel both clear it. onCreate
     * uses a saved true value to reload the playlist with a maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. onServiceConnected may replace it with the service's own instance,
     * after which the list and the player share one object.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int swatchColor;
    /**
     * -1 until onCreate fills it from ActivityUtils.getTitleResId; both share paths pass it to
     * ActivityUtils.getTitle for the fallback share text.
     */
    int toolbarColor = -1;
    /**
     * Ringtone action (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
     * answer; -1 means nothing is waiting. Every finished or refused permission path puts both
     * back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayMode sourceMode = PlayMode.STREAM;
    /**
     * Made once and reused, so a quick series of repeat-mode taps replaces the shown text instead
     * of queueing one toast per tap.
     */
    private Toast toast = null;
    private int noTrackId = -536870913;
    private int noPosition = -536870913;
    /**
     * audioConnecting is set when bindService is called and audioBound when the connection
     * arrives; onStop unbinds if either is set.
     */
    private boolean audioBound = false;
    private boolean audioConnecting = false;
    /**
     * Flags that gate the ringtone, notification, alarm and share context-menu actions;
     * onContextItemSelected checks each one before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action, pinned to the action bar, or
     * removes it.
     */
    private boolean showShareAction = false;
    /**
     * Flipped by each blinkTask run so the time label alternates.
     */
    private boolean blinkVisible = false;
    /**
     * Built with no looper argument, so it belongs to the thread that creates the activity, the
     * main thread. Runnables posted through it therefore touch dialogs on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read at the end of onCreate; it stays -1 if the display was null.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is used once,
     * by onServiceConnected or refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection the service is unwrapped from ServiceBinder. If the service already holds a
     * non-empty playlist that matches ours, that instance is adopted so list and player share
     * state; if it holds none or an empty one, ours is handed over. A cache sync and any pending
     * auto-play follow.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The audioService null check below covers the case where serviceRef yields null.
            audioService = ((AudioService) ((ServiceBinder) service).serviceRef.get());
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                // When the service holds a non-empty playlist that does not match ours, neither
                // branch runs and the service keeps its own list.
                if (service_playlist != null && service_playlist.size() != 0) {
                    if (playlist.matches(service_playlist)) {
                        // Reuse the playlist the service already holds
                        playlist = service_playlist;
                        audioService.playerType = 2;
                        audioService.setCacheAvailable(true);

                        PlaylistRowAdapter play_list_adapter = (PlaylistRowAdapter) recyclerView.getAdapter();
                        if (play_list_adapter != null) {
                            play_list_adapter.setPlaylist(service_playlist);
                        }
                    }
                } else {
                    // Service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheAvailable(true);
                }

                // Run here because the sync's per-track branch needs the player's state, which
                // only a bound audioService gives.
                startCacheSync();

                // A track from the intent wins over autoPlayPending. Both are cleared once used,
                // so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Makes onPrepareOptionsMenu recompute whether goto_current_track is visible, now that
            // the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connection it points the service at the shared cache file and makes sure this screen's
     * cache file is loaded. It then lets the player use the cache when it plays this playlist,
     * gives the cache to the adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = ((AudioCacheService) ((ServiceBinder) service).serviceRef.get());
            cacheBound = true;
            // Same two calls, in the same order, as onStart makes when the service is already
            // bound.
            cacheService.switchTo("audio_cache.dat");
            cacheService.ensureLoaded("Podcast_1587056680_2ce6f5c689_cache.dat");

            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setCacheAvailable(true);
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                PlaylistRowAdapter play_list_adapter = (PlaylistRowAdapter) adapter;

                play_list_adapter.setCache(cacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the flag, cacheApi and the adapter's cache are dropped here; cacheService
            // itself is set to null in onStop.
            cacheApi = null;

            PlaylistRowAdapter play_list_adapter = (PlaylistRowAdapter) recyclerView.getAdapter();
            if (play_list_adapter != null) {
                play_list_adapter.setCache(null);
            }
        }
    };

    // Toggles the current time label on and off
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkVisible starts false, so the first run hides the label, the second shows it,
            // and later runs keep alternating. Nothing happens while the label has not been found
            // yet.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then reads 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself only while playing, so the loop ends by itself
                    // once playback stops or pauses.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1587056680_2ce6f5c689.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Gives the order mode for newly built playlists. refreshPlaylist, the direct build in
     * onCreate and both replacing branches of PlaylistManagerReceiver read it.
     */
    private Playlist.OrderMode currentOrderMode() {
        Playlist.OrderMode order_mode = Playlist.OrderMode.SEQUENTIAL;
        if (order_mode == null) {
            if (playlist != null) {
                order_mode = playlist.orderMode;
            } else if (audioService != null) {
                order_mode = audioService.getOrderMode();
            } else {
                order_mode = Playlist.OrderMode.SEQUENTIAL;
            }
        }
        return (order_mode);
    }

    /**
     * PlaylistManagerReceiver reads this before it swaps playlists, so every loaded or expanded
     * playlist starts with repeat set to OFF.
     */
    private static Playlist.RepeatMode currentRepeatMode() {
        return (Playlist.RepeatMode.OFF);
    }

    /**
     * Returns podcast_event: the word Podcast lowercased with _event appended.
     */
    private static String eventName() {
        return ("Podcast".toLowerCase() + "_event");
    }

    /**
     * Sends a LOAD request for the playlist JSON file to the PlaylistManager service, with max_age
     * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter falls back to refreshPlaylist.
     */
    private void loadPlaylist(long max_age) {
        Intent intent = new Intent("rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.action.LOAD", null, this, Podcast_1587056680_2ce6f5c689_PlaylistManager.class);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1587056680_2ce6f5c689_playlist.json");
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(intent);
    }

    /**
     * Reads back the listIndex that saveScrollState stores in the activity's private preferences,
     * defaulting to 0, and scrolls there. It does nothing before the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int list_index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(list_index);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The findViewById calls below need the layout to be set by the time super.onCreate
        // returns.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1587056680_2ce6f5c689_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not alter its own
        // size, so it can skip a full relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarColor == -1) {
            toolbarColor = ActivityUtils.getTitleResId(this);
        }

        // retry becomes true when the dialog was showing or a fetch was cut off by recreation; the
        // expandable path then uses a maximum age of zero.
        boolean retry;

        if (savedInstanceState != null) {
            // These keys must stay equal to those written in onSaveInstanceState, or the values
            // come back as null, false or 0.
            retry = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = retry;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                retry = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Reapplied through setStatusText so the label shows the old message again.
                setStatusText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            retry = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // If no load or expansion is running, the playlist source is decided now. Otherwise the
        // running job's broadcast will deliver the playlist, and only the menu flags are restored
        // here.
        if (!Podcast_1587056680_2ce6f5c689_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1587056680_2ce6f5c689_track_types, R.array.Podcast_1587056680_2ce6f5c689_track_files);

            if (playlistExpandable) {
                // Playlist will be expanded, so show the refresh symbol
                needsRefresh = true;
                // Zero is passed when track info was being shown or fetched before recreation.
                // Otherwise one day.
                long max_age = (showingTrackInfo || retry) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(max_age);
            } else {
                // Non-expandable playlists are built at once from four resource arrays, with the
                // same name, expand mode, repeat mode and detail class as refreshPlaylist's
                // builder.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast_1587056680_2ce6f5c689/podcast_playlist_6";
                Playlist.PlaylistBuilder track_builder = builder.addTracks(this, R.array.Podcast_1587056680_2ce6f5c689_track_files, R.array.Podcast_1587056680_2ce6f5c689_track_titles, R.array.Podcast_1587056680_2ce6f5c689_track_descriptions, R.array.Podcast_1587056680_2ce6f5c689_track_types);
                track_builder.expandMode = Playlist.ExpandMode.MANUAL;
                track_builder.orderMode = currentOrderMode();
                track_builder.repeatMode = Playlist.RepeatMode.OFF;
                track_builder.detailClassName = "rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689_Episode";
                playlist = track_builder.build();

                // The adapter gets cacheService, which may still be null here; cacheConnection
                // attaches the cache when it connects.
                refreshAdapter();
            }
        } else {
            // Playlist load or expand is pending

            if (savedInstanceState == null) {
                // Not retained instance, so read to see whether playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1587056680_2ce6f5c689_track_types, R.array.Podcast_1587056680_2ce6f5c689_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Podcast_1587056680_2ce6f5c689_PlaylistManager.isExpanding(this)) {
                // Update is in progress, so make sure that menu action shows animation
                startProgress();
            }
        }

        // While this activity is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout manualLayout = findViewById(R.id.contentAdLayout);

        // onDelayedAdLoad loads a banner into the same layout again.
        AdLoader.loadBanner(this, manualLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share action is kept only when showShareAction is set, and the refresh action only when
     * needsRefresh is set. refreshItem is remembered so startProgress and stopProgress can swap
     * its action view, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu_arg) {

        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu_arg);

        if (showShareAction) {
            MenuItem share_item = menu_arg.findItem(R.id.share);
            if (share_item != null) {
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share_item != null) {
                    share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu_arg.removeItem(R.id.share);
        }

        // progressActive may have been set earlier, for example by onCreate when an expansion was
        // already running.
        if (needsRefresh) {
            refreshItem = menu_arg.findItem(R.id.refresh);
            if (progressActive) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu_arg.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu_arg, true));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible only when the service plays this playlist and the playlist has a current index
        // other than -1, the same test the menu handler applies.
        MenuItem goto_item = menu.findItem(R.id.goto_current_track);
        if (goto_item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playlist_active = playlist.matches(audioService.getPlaylist());
                int current_track = playlist.getCurrentIndex();
                if (playlist_active && current_track != -1) {
                    visible = true;
                }
            }
            goto_item.setVisible(visible);
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Handles the transport buttons. Play hands over the playlist and starts the service, while
     * pause and stop send the service's own actions. Previous and next go to the service when it
     * plays this playlist; otherwise they move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always replaces the service's playlist with this one, even if the
                    // service was playing another.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is told to start at index 0.
                    intent.putExtra(AudioService.EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1587056680_2ce6f5c689");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {

                // isPlayingPlaylist also guarantees that audioService is not null for the next
                // line.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Only the local current index moves; no service call is made.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentOrderMode() == Playlist.OrderMode.SEQUENTIAL) {
                    Playlist.OrderMode order_mode = Playlist.OrderMode.SHUFFLE;
                    String label_string = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.OrderMode order_mode = Playlist.OrderMode.SEQUENTIAL;
                    String label_string = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, with a toast. With no playlist the mode counts as OFF, so the first tap
                // chooses ONE_TRACK.
                Playlist.RepeatMode repeat_mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat_mode) {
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = false;
        Intent intent;

        // Returns true for handled items; the repeat items count as handled only when there is a
        // playlist. Anything not handled goes to the base class.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                intent = null;

                // Same test as onPrepareOptionsMenu. The playlist is stored with
                // setCurrentPlaylist before the episode screen starts, as onEpisodeClick does.
                if (playlist != null && audioService != null) {
                    boolean playlist_active = playlist.matches(audioService.getPlaylist());
                    int current_track = playlist.getCurrentIndex();
                    if (playlist_active && current_track != -1) {
                        intent = new Intent(this, Podcast_1587056680_2ce6f5c689_Episode.class);
                        // FLAG_ACTIVITY_CLEAR_TOP brings back an episode screen already in the
                        // task and closes the screens above it, instead of stacking a second one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", current_track);
                        Podcast_1587056680_2ce6f5c689_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.shuffle_mode_on: {
                Playlist.OrderMode order_mode = Playlist.OrderMode.SHUFFLE;
            }
            break;

            case R.id.shuffle_mode_off: {
                Playlist.OrderMode order_mode = Playlist.OrderMode.SEQUENTIAL;
            }
            break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                consumed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so restoreScrollPosition returns to the same
                // row when the expanded playlist arrives.
                saveScrollState();
                refreshPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast",
                        "Refresh",
                        "Podcast_1587056680_2ce6f5c689");
                Analytics.trackDetail("Podcast", "Refresh", null);
                consumed = true;
                break;

            case R.id.share: {
                // The text comes from the service's now-playing text plus the item uri when a
                // track is loaded, else from describeTrack for the list's current item. Example:
                // now-playing text Ep 3 and uri ep3.mp3 give listening_to formatted with Ep 3,
                // then a space and ep3.mp3.
                String status = "";
                Intent send_intent;

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is left out so it is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem audio_item = audioService.getCurrentItem();
                    if (audio_item != null) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + audio_item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = describeTrack(playlist.getCurrentItem());
                }

                String shareSubject;
                // An empty status falls back to listening_to formatted with the activity title.
                if (status.length() == 0) {
                    shareSubject = getString(R.string.listening_to, ActivityUtils.getTitle(this, toolbarColor));
                } else {
                    shareSubject = status;
                }

                send_intent = new Intent(Intent.ACTION_SEND);
                send_intent.setType("text/plain");
                send_intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(send_intent);
                consumed = true;
            }
            break;

            default:
                break;
        }
        return (consumed || super.onOptionsItemSelected(item));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return ((getResources().getStringArray(R.array.activity_000_classes)));
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the string material to the shared themeChecker.
        return (themeChecker.isReachable(this, "material"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Empty, and super is not called, so the base class's handling of this callback is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the earlier swatch in place.
        if (color != -1) {
            swatchColor = color;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Podcast_1587056680_2ce6f5c689_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Podcast");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Tears down what onStart set up, in an order that matters. The playlist is saved unless the
     * manager is already saving or expanding, the sync task is cancelled and the audio service
     * unbound. The adapter's cache reference is dropped and the cache saved while cacheService is
     * still set; then the cache service is unbound and all four receivers unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast_1587056680_2ce6f5c689_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the sync loop at its next isCancelled check, and a cancelled task's
        // onPostExecute does not run.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound || audioConnecting) {
            unbindService(audioConnection);
            audioBound = false;
            audioConnecting = false;
        }

        PlaylistRowAdapter play_list_adapter = (PlaylistRowAdapter) recyclerView.getAdapter();
        if (play_list_adapter != null) {
            play_list_adapter.setCache(null);
        }

        // Must come before cacheService is set to null below, since it is handed the service
        // reference.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound || cacheConnecting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheConnecting = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // setStatusText finds the title view again, lazily, after the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressActive, so a restart shows no spinner unless something asks for it
        // again.
        stopProgress();
    }

    // Brings the cache states in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        /**
         * Returns a Boolean that tells onPostExecute whether to redraw. With the player bound,
         * each track gets its downloaded flag repaired, queued downloads started, stale playing
         * states stopped and the current track's state copied from the player; without the player,
         * only the downloaded flags are repaired. Example: an entry marked downloaded whose file
         * is gone is unpinned, and changed becomes true.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist current_playlist = playlist;
            // Read once: onStop and onDestroy null these fields on the main thread while this runs.
            AudioCacheService cacheService = Podcast_1587056680_2ce6f5c689.this.cacheService;
            AudioService audioService = Podcast_1587056680_2ce6f5c689.this.audioService;
            boolean changed = false;

            if (current_playlist != null && cacheService != null) {
                // Both values are read once per run. on_mobile holds NetworkState.canDownload()
                // and, when true, lets queued entries start downloading.
                boolean storage_mounted = NetworkState.isStorageAvailable();
                boolean on_mobile = NetworkState.canDownload();

                if (audioService != null) {
                    boolean playlist_active = playlist.matches(audioService.getPlaylist());
                    // When this playlist is not the service's, AudioItem.empty() is compared
                    // instead, so no row counts as current.
                    AudioItem current_item = playlist_active ? audioService.getCurrentItem() : AudioItem.empty();
                    int track_count = playlist.size();
                    changed = false;

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < track_count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current_track = item.matches(current_item);

                            if (cacheService.isCached(uri)) {
                                CacheItem cache_item = cacheService.getCacheItem(uri);

                                // A downloaded entry stays marked only while the storage is mounted
                                // and its file exists. Otherwise the downloaded flag is cleared.
                                if (cache_item.downloaded) {
                                    if (!(storage_mounted && isCachedFileAvailable(cache_item.fileName))) {
                                        cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storage_mounted && isCachedFileAvailable(cache_item.fileName)) {
                                        cacheService.setItemPinned(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cache_item.state;
                                // While downloads are allowed a queued entry starts downloading, but
                                // only for downloadable tracks that are not live streams.
                                if (on_mobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlist_active || !current_track)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state follows the player: playing gives
                            // STREAMING or PLAYING by isStreaming, paused gives PAUSED, and a
                            // stopped player skips the track without writing. This runs whether or
                            // not the uri was cached.
                            if (playlist_active && current_track) {
                                CacheItem.CacheState cache_state;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache_state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cache_state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cache_state = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, cache_state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded-flag repair runs. Entries that need no
                    // change are skipped with continue, so they leave changed false.
                    int track_count = playlist.size();
                    changed = false;
                    for (int i = 0; i < track_count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cacheService.isCached(uri)) {
                            CacheItem cache_item = cacheService.getCacheItem(uri);
                            if (cache_item.downloaded) {
                                if (storage_mounted && isCachedFileAvailable(cache_item.fileName)) {
                                    continue;
                                }
                                cacheService.setItemPinned(uri, false);
                            } else {
                                if (cache_item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storage_mounted && isCachedFileAvailable(cache_item.fileName)) {
                                    cacheService.setItemPinned(uri, true);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return (changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean is doInBackground's boxed changed value.
            Boolean dataset_changed = (Boolean) result;
            if (!isCancelled() && dataset_changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored on every pause, so restoreScrollPosition finds it after
        // any return.
        saveScrollState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout manualLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, manualLayout);
    }

    /**
     * A running info fetch is cancelled and its item dropped before the activity goes;
     * audioService is released before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the default play mode, then binds the audio service if no bind is live or pending.
        // It starts and binds the cache service, or re-selects its files when already bound, and
        // registers each receiver whose field is null.
        sourceMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioConnecting) {
            // Bind to AudioService
            audioConnecting = true;
            Intent bind_intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
            bind_intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
            bindService(bind_intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheConnecting) {
            // Bind to AudioCacheService
            cacheConnecting = true;
            Intent cache_intent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // A started service is not destroyed when onStop unbinds, unlike one that exists only
            // through BIND_AUTO_CREATE. BIND_IMPORTANT raises the bound service's priority.
            startService(cache_intent);
            bindService(cache_intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.switchTo("audio_cache.dat");
                cacheService.ensureLoaded("Podcast_1587056680_2ce6f5c689_cache.dat");
            }
        }

        if (cacheReceiver == null) {
            // DOWNLOADED, STATUS_CHANGE, ALREADY_IN_CACHE, DELETED, LOADED, CANCELLED and ERROR
            // from the cache service all reach AudioCacheServiceReceiver.
            IntentFilter intent_filter = new IntentFilter("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            intent_filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            intent_filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent_filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.DELETED");
            intent_filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.LOADED");
            intent_filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            intent_filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intent_filter);
            }
        }

        if (audioReceiver == null) {
            // AudioServiceReceiver ignores these broadcasts unless the service plays this
            // playlist.
            IntentFilter intent_filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            intent_filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent_filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            intent_filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
            intent_filter.addAction(AudioService.BROADCAST_ERROR);
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intent_filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intent_filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
            intent_filter.addAction(SetRingtoneService.ACTION_ERROR);
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intent_filter);
            }
        }

        if (playlistReceiver == null) {
            // Answers to loadPlaylist, savePlaylist and refreshPlaylist arrive through these
            // actions.
            IntentFilter intent_filter = new IntentFilter("rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent_filter.addAction("rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent_filter.addAction("rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent_filter.addAction("rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent_filter.addAction("rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intent_filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // This applies to expandable playlists only. The ad loader is reset and the manager's
        // saved status decides the rest: EXPANDED expands again through refreshPlaylist, SAVED
        // reloads with a maximum age of one day, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast_1587056680_2ce6f5c689_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Same one-day age as in onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * For the info dialog, each of the artist, album, year, shoutcast and description sections
     * shows its heading, line and text when its value is non-empty, and sets all three to GONE
     * otherwise. For the progress dialog the fetch for pendingInfoItem starts. Since this runs
     * whenever the managed dialog is shown, including when the framework restores it, a saved
     * pendingInfoItem lets the fetch start again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows track_has_no_title instead.
                    tv.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                }
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                View text = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        tv = (TextView) text;
                        tv.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        tv = (TextView) text;
                        tv.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        tv = (TextView) text;
                        tv.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        tv = (TextView) text;
                        tv.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        tv = (TextView) text;
                        tv.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // Live streams get listener stats through InfoFetchTask unless this uri already
                // failed. In that case the dialog opens at once with empty stats.
                if (item.trackType.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingInfoItem = item;
                        // A failed fetch records this uri in lastBadHtml, so later requests
                        // for the same stream skip the network.
                        InfoFetchTask fetch_task = new InfoFetchTask(new InfoFetchListener(this, item));
                        pendingInfoTask = fetch_task;
                        fetch_task.execute(new String[]{item.uri});
                    } else {
                        // Empty stats make applyTrackInfo use only the title and the description.
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    MetadataListener callback = new MetadataListener(this, item);
                    // Assets are read through a file descriptor; other items go to HtmlInfoTask
                    // with their uri. Both report back through the same MetadataListener.
                    if (item.isAsset()) {
                        AssetInfoTask asset_task = new AssetInfoTask(callback);
                        pendingInfoTask = asset_task;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // The asset path takes the playlist folder as prefix: folder audio and
                            // uri ep1.mp3 give audio/ep1.mp3, while a null or empty folder leaves
                            // ep1.mp3.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;

                            asset_task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and
                            // FallbackInfoRunnable is posted to the main thread instead.
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new FallbackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        HtmlInfoTask html_task = new HtmlInfoTask(callback);
                        pendingInfoTask = html_task;
                        html_task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to describe, the progress dialog is dismissed through a posted
                // runnable and the error goes to analytics.
                if (mainHandler != null) {
                    mainHandler.post(new DismissProgressRunnable(this));
                }
                Analytics.trackDetail("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // The info dialog's view is inflated once here. OK and cancel both clear showingTrackInfo,
        // so a saved state does not reopen the dialog. The progress dialog's cancel stops the
        // fetch and removes the dialog, so the next request builds a fresh one.
        if (id == TRACK_INFO_DIALOG_ID) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingInfoTask != null) {
                        pendingInfoTask.cancel(true);
                        pendingInfoTask = null;
                        pendingInfoItem = null;
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return (dialog);
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml equal
     * to uri A, uri A gives false and uri B gives true.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * False with no cache service or with an empty or null name; otherwise the file at the
     * service's path for that name must exist. The field is read once into a local because the
     * sync task calls this off the main thread while onStop may set it to null.
     */
    private boolean isCachedFileAvailable(String file_name) {
        AudioCacheService cache_service = cacheService;
        return (cache_service != null && file_name != null && file_name.length() > 0
                && new File(cache_service.getFilePath(file_name)).exists());
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reapply the repeat and order
     * modes, sync the playlist with the service and rebuild the list; LOADED also saves it and
     * EXPANDED stops the spinner. NOT_LOADED falls back to a fresh expansion, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean auto_play = true;

                // && binds tighter than ||, so auto_play ends false when there is no service, or
                // when the service holds a playlist that does not match. A service with no
                // playlist, or with this one, keeps it true.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    auto_play = false;
                }

                // Read before the playlist field is replaced, so the new list takes its modes from
                // these calls rather than from what it was loaded with.
                Playlist.RepeatMode old_repeat_mode = currentRepeatMode();
                Playlist.OrderMode old_order_mode = currentOrderMode();

                Playlist loaded_playlist = Podcast_1587056680_2ce6f5c689_PlaylistManager.getCurrentPlaylist();
                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.repeatMode = old_repeat_mode;
                    playlist.orderMode = old_order_mode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the loaded playlist back to its file through the manager.
                    savePlaylist();

                    if (auto_play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean auto_play = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    auto_play = false;
                }

                Playlist.RepeatMode old_repeat_mode = currentRepeatMode();
                Playlist.OrderMode old_order_mode = currentOrderMode();

                Playlist expanded_playlist = Podcast_1587056680_2ce6f5c689_PlaylistManager.getCurrentPlaylist();
                if (expanded_playlist != null) {
                    playlist = expanded_playlist;
                    playlist.repeatMode = old_repeat_mode;
                    playlist.orderMode = old_order_mode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (auto_play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Runs even when the manager had no playlist to give.
                stopProgress();
            } else if ("rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status_string = intent.getStringExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.STATUS");
                if (status_string != null) {
                    // valueOf throws IllegalArgumentException for a name that is not in
                    // PlaylistStatus.
                    PlaylistStatus status_value = PlaylistStatus.valueOf(status_string);
                    switch (status_value) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist new_playlist) {
        // When the service holds a different but matching playlist, its current track is carried
        // over. The service's index is kept if its item is still the playing item; otherwise the
        // new list is searched by item and then by uri, and an invalid result leaves the new
        // list's own index. The player state is copied and the new list handed over; a
        // non-matching service list returns early and stays in place.
        if (audioService != null && new_playlist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.ensureInitialized();
                if (!service_playlist.isSame(playlist)) {
                    if (!service_playlist.matches(new_playlist)) {
                        return;
                    }
                    int index = service_playlist.getCurrentIndex();
                    // Example: a service index of 4 whose item is the playing one stays 4.
                    // Otherwise, if the new list holds the playing item at 6, the index becomes 6;
                    // if neither search finds it, -1 is not valid and setCurrentIndex is skipped.
                    if (index == -1 || !AudioItem.isSameTrack(service_playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current_item = audioService.getCurrentItem();
                        if (current_item != null) {
                            index = new_playlist.indexOf(current_item);
                            if (index == -1) {
                                index = new_playlist.indexOfUri(current_item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (new_playlist.isValidIndex(index)) {
                        new_playlist.setCurrentIndex(index);
                    }
                }
                // Copied only when the service had a playlist, so the rows draw the player's real
                // state.
                new_playlist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(new_playlist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The dialog's scroll offset is read from the live view only while the dialog is open.
        // Otherwise the key is absent and onCreate reads 0.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when a fetch finishes, and the pending fields are cleared at once. On the main thread
     * the progress dialog is removed, the text built, the scroll offset reset to the top and the
     * info dialog shown. The analytics label depends on isNewBadHtml for the item's uri.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats info) {
        pendingInfoTask = null;
        pendingInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    applyTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    Analytics.trackDetail("Podcast",
                            "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * With real stats, the title becomes the item title, two line separators and the current song.
     * The stats block lists, one per line, online or offline (a status other than 0 means online),
     * current and unique listeners, peak, maximum and bitrate. Example: item Radio and song Song A
     * give Radio, a blank line, then Song A. Artist, album and year are always emptied, so those
     * sections stay hidden.
     */
    private void applyTrackInfo(AudioItem item, ListenerStats info) {
        String shoutcast;
        if (info != null && info != ListenerStats.empty()) {
            String endl = System.getProperty("line.separator");
            trackTitle = (info.getSongTitle().length() > 0) ? item.title + endl + endl + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder().append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(endl).append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).append(endl).append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})).append(endl).append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})).append(endl).append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)})).toString();
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            // A state change redraws every row, a position change moves the seek bar and the time
            // label, and an error message becomes the status text.
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                intent.getStringExtra(AudioService.EXTRA_STATE);
                intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                }
            } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
            } else if (AudioService.BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (AudioService.BROADCAST_ERROR.equals(action)) {
                String message = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        /**
         * A status change redraws the list, and a deleted file from this playlist gives a toast. A
         * load of either cache file starts a sync and redraws, and an error message gives a toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "rene.descartes.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from_uri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(from_uri);
                    }
                }

            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                String from_uri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 &&
                        playlist != null && playlist.indexOfUri(from_uri) != -1) {
                    Toast.makeText(Podcast_1587056680_2ce6f5c689.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }

            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FILENAME");
                // Both the shared cache file and this screen's own file count, matching the two
                // files named in cacheConnection.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") || filename.equals("Podcast_1587056680_2ce6f5c689_cache.dat"))) {

                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1587056680_2ce6f5c689.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SetRingtoneService.ACTION_RINGTONE_SET.equals(action)) {
            } else if (SetRingtoneService.ACTION_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Builds the title, then artist, album and date in parentheses, then the uri, and wraps the
     * result in listening_to. Parts appear in that fixed order, with commas only between present
     * parts; with no title only the uri is used, and a null item gives listening_to with an empty
     * string. Example: title Ep 1, artist Host, no album, a pubDate and uri ep1.mp3 give Ep 1
     * (Host, formatted date) ep1.mp3.
     */
    private String describeTrack(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.pubDate;

                boolean has_artist = (artist != null && artist.length() > 0);
                boolean has_album = (album != null && album.length() > 0);
                boolean has_year = (year != null && year.length() > 0);

                if (has_artist || has_album || has_year) {
                    status = title + " (";
                    if (has_artist) {
                        status = status + artist;
                        if (has_album) {
                            status = status + ", " + album;
                        }
                        if (has_year) {
                            // pubDate is parsed by DateParser and shown by DateUtils as an
                            // abbreviated date.
                            status = status + ", " + DateUtils.formatDateTime(Podcast_1587056680_2ce6f5c689.this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (has_album) {
                        status = status + album;
                        if (has_year) {
                            status = status + ", " + DateUtils.formatDateTime(Podcast_1587056680_2ce6f5c689.this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (has_year) {
                        status = status + DateUtils.formatDateTime(Podcast_1587056680_2ce6f5c689.this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title = status + ")";
                }

                // A space separates the title part from the uri only when the title is non-empty.
                status = ((title.length() > 0) ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    status = item.uri;
                }
            }
        }
        status = getString(R.string.listening_to, new Object[]{status});

        return (status);
    }

    /**
     * Items are told apart by their group offset from Menu.FIRST, while the item id carries the
     * row index for onContextItemSelected. The offsets are 3 share, 10 download and play, 11
     * download, 12 cancel, 13 stream, 14 play, 15 pause, 16 stop, 17 rewind and 18 delete. Remote
     * downloadable items not yet downloaded get the download branch; all others get play and
     * delete.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean is_playing;

                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {

                    if (downloadAllowed) {
                        // Add download and play menu item if appropriate
                        CacheItem.CacheState state = cacheService.getItemStatus(item.uri);
                        // A download is offered unless one is queued, running or done, or the
                        // track is playing. STREAMING still allows a plain download but not
                        // download and play.
                        boolean can_download = state != CacheItem.CacheState.QUEUED &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING;

                        if (can_download) {
                            if (cacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(Menu.FIRST + 10, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(Menu.FIRST + 11, index, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    // Add cancel download menu item if appropriate
                    boolean can_cancel = cacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (can_cancel) {
                        menu.add(Menu.FIRST + 12, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState stream_state = cacheService.getItemStatus(item.uri);
                    boolean can_stream = stream_state != CacheItem.CacheState.STREAMING &&
                            stream_state != CacheItem.CacheState.DOWNLOADING &&
                            stream_state != CacheItem.CacheState.DOWNLOADED &&
                            stream_state != CacheItem.CacheState.PLAYING;
                    if (can_stream) {
                        menu.add(Menu.FIRST + 13, index, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // True only when this row is the current track of the playlist the service
                    // plays.
                    is_playing = (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

                    if (is_playing && audioService.isPlaying()) {
                        menu.add(Menu.FIRST + 15, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }

                    // Add stop and rewind menu items if appropriate
                    if (is_playing && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(Menu.FIRST + 16, index, Menu.NONE, R.string.audio_context_menu_stop);

                        if ((audioService != null && audioService.getPosition() > 0)) {
                            menu.add(Menu.FIRST + 17, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // The cached item size doubles as the stored resume position. playTrack
                        // passes it as EXTRA_SEEK_TO and rewind sets it to 0, so rewind is offered
                        // when it is above 0.
                        if (cacheService.getItemSize(item.uri) > 0) {
                            menu.add(Menu.FIRST + 17, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Add play menu item if appropriate
                    is_playing = (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    // This branch reads the state copied into the playlist rather than asking the
                    // service.
                    AudioService.PlayerState player_state = playlist.playerState;

                    // Play is offered unless this row is the current track and is already playing.
                    if (!is_playing || player_state != AudioService.PlayerState.Playing) {
                        menu.add(Menu.FIRST + 14, index, Menu.NONE, R.string.audio_context_menu_play);
                    }

                    if (is_playing) {
                        if (player_state == AudioService.PlayerState.Playing
                                || player_state == AudioService.PlayerState.Preparing) {
                            menu.add(Menu.FIRST + 15, index, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (player_state != AudioService.PlayerState.Stopped) {
                            menu.add(Menu.FIRST + 16, index, Menu.NONE, R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null && audioService.getPosition() > 0)) {
                            menu.add(Menu.FIRST + 17, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getItemSize(item.uri) > 0) {
                            menu.add(Menu.FIRST + 17, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Add delete item if appropriate
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(Menu.FIRST + 18, index, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Handle selection of item on long-press context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index given in onCreateContextMenu; -1 goes to the base class.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups FIRST, FIRST+1 and FIRST+2 set a ringtone, notification or alarm sound under
            // request codes 1, 2 and 3. With write-settings access the storage permission is
            // checked next; otherwise the user is sent to grant that access first.
            case Menu.FIRST:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, menuItemIndex);
                    } else {
                        requestWriteSettings(1, menuItemIndex);
                    }
                }
                break;

            case Menu.FIRST + 1:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, menuItemIndex);
                    } else {
                        requestWriteSettings(2, menuItemIndex);
                    }
                }
                break;

            case Menu.FIRST + 2:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, menuItemIndex);
                    } else {
                        requestWriteSettings(3, menuItemIndex);
                    }
                }
                break;

            case Menu.FIRST + 3: {
                if (shareEnabled) {
                    Intent send_intent = null;

                    if (playlist == null) {
                        Toast.makeText(Podcast_1587056680_2ce6f5c689.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audio_item = playlist.getItem(menuItemIndex);
                        if (audio_item == null) {
                            Toast.makeText(Podcast_1587056680_2ce6f5c689.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String status = describeTrack(audio_item);

                            String shareText;
                            if (status.length() == 0) {
                                shareText = getString(R.string.listening_to, ActivityUtils.getTitle(this, toolbarColor));
                            } else {
                                shareText = status;
                            }

                            send_intent = new Intent(Intent.ACTION_SEND);
                            send_intent.setType("text/plain");
                            send_intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                    }
                    if (send_intent != null) {
                        startActivity(send_intent);
                    }
                }
            }
            break;

            // For download and play, a PendingIntent that starts playback is handed to the cache
            // service along with the download. It goes directly, or inside a DOWNLOAD intent when
            // the service is not bound; live streams and non-downloadable items are skipped.
            case Menu.FIRST + 10: {
                if (playlist != null) {
                    AudioItem audio_item = playlist.getItem(menuItemIndex);

                    if (audio_item != null && audio_item.isDownloadable() && !audio_item.trackType.isLiveStream()) {
                        String content = audio_item.uri;
                        String name = audio_item.title;

                        // A new request code from IdGenerator keeps this PendingIntent from being
                        // matched to, and reused as, an earlier one with an equal intent.
                        int request_code = IdGenerator.nextId();
                        PendingIntent play_pending_intent = createPlayPendingIntent(this, playlist, menuItemIndex, name, request_code);
                        if (play_pending_intent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                        } else {

                            if (cacheService != null) {
                                cacheService.startDownload(content, false, true, play_pending_intent);
                            } else {
                                Intent cache_intent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cache_intent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", content);
                                cache_intent.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY", true);
                                cache_intent.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY_INTENT", play_pending_intent);
                                startService(cache_intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast",
                                    "Play",
                                    "Podcast_1587056680_2ce6f5c689");
                        }
                    }
                }
            }
            break;

            // Same guards as download and play, without autoplay.
            case Menu.FIRST + 11: {
                if (playlist != null) {
                    AudioItem audio_item = playlist.getItem(menuItemIndex);

                    if (audio_item != null && audio_item.isDownloadable() && !audio_item.trackType.isLiveStream()) {
                        String content = audio_item.uri;

                        if (cacheService != null) {
                            cacheService.download(content, false);
                        } else {
                            Intent cache_intent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cache_intent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", content);
                            cache_intent.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY", false);
                            startService(cache_intent);
                        }
                    }
                }
            }
            break;

            case Menu.FIRST + 12: {
                if (playlist != null && cacheService != null) {
                    AudioItem audio_item = playlist.getItem(menuItemIndex);
                    if (audio_item != null) {
                        cacheService.cancelDownload(audio_item.uri);
                    }
                }
            }
            break;

            // Stream and play both go through playTrack, which resumes from the stored item size.
            case Menu.FIRST + 13:
            case Menu.FIRST + 14: {
                playTrack(menuItemIndex);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast",
                        "Play",
                        "Podcast_1587056680_2ce6f5c689");
            }
            break;

            case Menu.FIRST + 15:
                // Pause and stop act only on the row that is the service's current track.
                if (audioService != null && playlist != null) {
                    boolean is_current_track = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));
                    if (is_current_track) {
                        audioService.playerType = 2;
                        audioService.setCacheAvailable(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case Menu.FIRST + 16:
                if (audioService != null && playlist != null) {
                    boolean is_current_track = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));
                    if (is_current_track) {
                        audioService.playerType = 2;
                        audioService.setCacheAvailable(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current track the player seeks to 0. For any row the stored item size, which
            // acts as its resume position, is reset to 0 and the list redrawn.
            case Menu.FIRST + 17: {
                if (audioService != null && playlist != null) {
                    boolean is_current_track = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));

                    boolean available = false;
                    if (is_current_track) {
                        audioService.playerType = 2;
                        audioService.setCacheAvailable(true);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                        }
                        available = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                        available = true;
                    }
                    if (available) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case Menu.FIRST + 18: {
                if (playlist != null) {
                    AudioItem audio_item = playlist.getItem(menuItemIndex);
                    if (audio_item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audio_item.uri);
                        } else {
                            Intent cache_intent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cache_intent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", audio_item.uri);
                            startService(cache_intent);
                        }
                    }
                }
            }
            break;

            // For track info, the item becomes pendingInfoItem and the progress dialog opens; its
            // onPrepareDialog starts the fetch.
            case Menu.FIRST + 5:
                if (playlist != null) {
                    AudioItem audio_item = playlist.getItem(menuItemIndex);
                    if (audio_item != null) {
                        pendingInfoItem = audio_item;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings. If access is now
        // granted and an action is waiting, the storage permission step follows; otherwise the
        // waiting values are cleared. The base class always sees the result.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        handleStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Request codes 1, 2 and 3 map to RingtoneManager types TYPE_RINGTONE,
            // TYPE_NOTIFICATION and TYPE_ALARM.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared whatever the outcome, including for codes handled by the base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void saveScrollState() {
        if (layoutManager != null) {
            SharedPreferences.Editor editor;
            // -1 means no row is fully visible and is stored as 0. The player state name and the
            // current track are stored too, and commit writes synchronously.
            int list_index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (list_index == -1) {
                list_index = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", list_index);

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
     * The playlist is set as the manager's current one before the SAVE request is sent; the answer
     * arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.action.SAVE", null, this, Podcast_1587056680_2ce6f5c689_PlaylistManager.class);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1587056680_2ce6f5c689_playlist.json");
        Podcast_1587056680_2ce6f5c689_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startCacheSync() {
        // An earlier sync still queued or running is cancelled, so onStop has only this one to cancel.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            // The task ignores its arguments, so an empty array is passed.
            cacheTask.execute(new Void[0]);
        }
    }

    /**
     * The text is stored even when the view cannot be found, so onSaveInstanceState still keeps
     * it. The view is looked up lazily because onStop and playTrack drop it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Updates the service and the playlist and stores the mode's name as REPEAT_MODE in a shared
     * preferences file. It shows a toast only for a non-empty message, so the options-menu path,
     * which passes null, shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat_mode, String status_string) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat_mode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat_mode;
        }

        SharedPreferences settings = getSharedPreferences("rene.descartes.quotes.dubapps.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat_mode.name());
                editor.commit();
            }
        }

        if (status_string != null && status_string.length() > 0) {
            if (status_string != null && status_string.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(status_string);
                    toast.show();
                }
            }
        }
    }

    private void setAsRingtone(int track_index, int ringtone_type) {

        // Checked in order: storage mounted, playlist present, valid index, not a live stream, and
        // a phone radio for TYPE_RINGTONE.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audio_item = null;
            if (playlist.isValidIndex(track_index)) {
                audio_item = playlist.getItem(track_index);
            }
            if (audio_item != null) {
                if (audio_item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneRadio() && ringtone_type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // SetRingtoneService gets the item, the playlist folder and the ringtone type;
                    // its result comes back as ACTION_RINGTONE_SET or ACTION_ERROR.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, audio_item);
                    intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
                    intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, ringtone_type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings, and any other value throws
     * IllegalArgumentException. setAsRingtone passes only those three types.
     */
    private String ringtoneTypeName(int ringtone_type) {
        int type_string = 0;
        switch (ringtone_type) {
            case RingtoneManager.TYPE_RINGTONE:
                type_string = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type_string = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                type_string = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtone_type);
        }
        return (getString(type_string));
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * A null TelephonyManager counts as having a radio; only PHONE_TYPE_NONE, as on a device
     * without telephony, counts as none.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager phone_manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (phone_manager == null || phone_manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With flags 0, an existing PendingIntent with the same request code and an equal intent is
     * returned unchanged; callers pass a fresh code from IdGenerator.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track_index, String track_name, int request_code) {
        return (PendingIntent.getService(context,
                request_code,
                createPlayIntent(context, playlist, track_index, track_name),
                0));
    }

    /**
     * Builds an ACTION_PLAY intent with the track index, player type 2, the playlist id when there
     * is a playlist, the manager's action prefix and the title when non-empty. It also carries a
     * PendingIntent for the manager's load of the playlist JSON file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int track_index, String track_name) {
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, track_index);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);

        if (playlist != null) {
            intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        }

        intent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast_1587056680_2ce6f5c689_PlaylistManager.getActionPrefix());
        if (track_name != null && !track_name.isEmpty()) {
            intent.putExtra(AudioService.EXTRA_TITLE, track_name);
        }

        Intent playlist_intent = Podcast_1587056680_2ce6f5c689_PlaylistManager.createLoadIntent(context, "Podcast_1587056680_2ce6f5c689_playlist.json");
        // Its own IdGenerator code keeps this PendingIntent apart from others made for the same
        // load intent.
        PendingIntent playlist_pending_intent = PendingIntent.getService(context, IdGenerator.nextId(), playlist_intent, 0);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, playlist_pending_intent);

        return (intent);
    }

    /**
     * True only when both exist and the service's playlist matches this one.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no runtime check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean can_write = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can_write = Settings.System.canWrite(this);
        }
        return (can_write);
    }

    /**
     * The waiting action is recorded first. OK opens the system write-settings screen for this
     * package with request code 50, handled in onActivityResult; Cancel or dismissal clears the
     * waiting values.
     */
    private void requestWriteSettings(final int request_code, final int track_index) {
        this.pendingRequestCode = request_code;
        this.pendingItemIndex = track_index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:rene.descartes.quotes.dubapps"));
                                startActivityForResult(intent, 50);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Records the waiting action first. Without the storage permission, a rationale dialog comes
     * first when the system asks for one and its OK requests the permission; otherwise the
     * permission is requested at once. Either way the answer reaches onRequestPermissionsResult
     * under the same code.
     */
    private void handleStoragePermission(int request_code, int track_index) {
        this.pendingRequestCode = request_code;
        this.pendingItemIndex = track_index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1587056680_2ce6f5c689.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request_code);
        } else {
            // With permission already held, the action runs at once with the same type mapping,
            // and the pending values are cleared.
            switch (request_code) {
                case 1:
                    setAsRingtone(track_index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(track_index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(track_index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * One handler serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      android.content.DialogInterface.OnClickListener handler,
                                      android.content.DialogInterface.OnCancelListener cancel_handler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancel_handler)
                .create()
                .show();
    }

    /**
     * The manager gets a fresh playlist with this screen's name and modes as its current one, then
     * an EXPAND request with the four resource arrays and SAVE_AFTER_EXPANDING set. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1587056680_2ce6f5c689_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast_1587056680_2ce6f5c689/podcast_playlist_6";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.orderMode = currentOrderMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailClassName = "rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689_Episode";

        Podcast_1587056680_2ce6f5c689_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1587056680_2ce6f5c689_track_files);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1587056680_2ce6f5c689_track_titles);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1587056680_2ce6f5c689_track_descriptions);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1587056680_2ce6f5c689_track_types);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1587056680_2ce6f5c689_playlist.json");
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * The adapter is made on the first call; later calls only give it the new playlist and, when
     * bound, the cache. The scroll position is then restored and any pending auto-play handled.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            // Too early to refresh adapter
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistRowAdapter play_list_adapter = new PlaylistRowAdapter(this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast_1587056680_2ce6f5c689);

            recyclerView.setAdapter(play_list_adapter);
        } else {
            PlaylistRowAdapter play_list_adapter = (PlaylistRowAdapter) recyclerView.getAdapter();
            if (play_list_adapter != null) {
                play_list_adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    play_list_adapter.setCache(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean active = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on another playlist. Example: when it is paused on this playlist nothing
                // starts, but autoPlayTrack is still reset.
                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean active = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * With the menu item present, the spinner shows at once and the flag is cleared; otherwise the
     * flag waits for onCreateOptionsMenu.
     */
    private void startProgress() {
        progressActive = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressActive = false;
        }
    }

    private void stopProgress() {

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressActive = false;
    }

    @Override
    public void onEpisodeClick(int track_index) {
        // Negative indexes are ignored. The playlist is stored with setCurrentPlaylist, and the
        // launch is handed to AdLoader.showInterstitial wrapped in an ActivityLauncher.
        if (track_index >= 0) {
            Intent intent = new Intent(this, Podcast_1587056680_2ce6f5c689_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", track_index);
            Podcast_1587056680_2ce6f5c689_PlaylistManager.setCurrentPlaylist(playlist);

            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * The index is set on the playlist and the item is taken from the adapter. With an item and a
     * service, the playlist is handed over and a play intent started, with the stored item size as
     * the seek position.
     */
    private void playTrack(int track_index) {
        if (playlist != null) {
            playlist.setCurrentIndex(track_index);
        }
        AudioItem item = null;

        PlaylistRowAdapter play_list_adapter = (PlaylistRowAdapter) recyclerView.getAdapter();
        if (play_list_adapter != null) {
            item = play_list_adapter.getItem(track_index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheAvailable(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, track_index);

            if (cacheService != null) {
                int seek_to = cacheService.getItemSize(item.uri);
                // Example: after a rewind the size is 0, so the track starts from the beginning.
                if (seek_to >= 0) {
                    intent.putExtra(AudioService.EXTRA_SEEK_TO, seek_to);
                }
            }

            startService(intent);
            // The view reference is dropped so setStatusText looks it up again.
            trackTitleView = null;
            // If the audio service is not bound yet, this binds with the same play intent.
            if (!audioBound) {
                audioConnecting = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }
}
