/*
 * Shows one podcast's episode list and drives playback, downloads, ringtone export and a track
 * info dialog for it. onStart binds an audio service and a cache service, and onStop unbinds them.
 * When a service connects, its callback reconciles the playlist with it, starts a background cache
 * sync and may auto-play a track. The playlist is built from resource arrays or requested from a
 * playlist manager service, whose answers arrive as local broadcasts that replace the list and
 * redraw it. Context menu groups and toolbar buttons become intents or direct calls to the two
 * services. pendingPermissionRequest and pendingTrackIndex carry a ringtone request across the
 * permission dialogs.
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
import android.support.v4.content.LocalBroadcastManager;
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
import java.util.Date;

/**
 * The row adapter calls back into this activity through onEpisodeClick and onCreateContextMenu
 * with the row's playlist index. The index then travels as the context menu item id, so every
 * handler in onContextItemSelected reads it back with getItemId.
 */
public class Podcast34657 extends AndromoActivity implements View.OnClickListener,
        PlaylistRowAdapter.EpisodeClickListener, PlaylistRowAdapter.ContextMenuListener {

    /**
     * Created once in the constructor. The same object goes to bindService in onStart and
     * playTrack and to unbindService in onStop, and unbinding needs the very instance that was
     * bound.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Each receiver is registered on the local broadcast manager in onStart only while its field
     * is null, then unregistered and nulled in onStop, so it is registered at most once per start.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by the connection callbacks. onStop nulls cacheService and onDestroy nulls audioService.
     * Many methods test these for null, because the services may not be connected yet.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Holds only the most recent sync task, so that startCacheSync and onStop can cancel it.
     */
    private Podcast34657.CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheItemList;

    private PlayMode playerMode = PlayMode.STREAM;

    // Track Info Dialog
    private static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_ASYNC = 3;
    private View trackInfoView;
    /**
     * The track info fields are written to the instance state bundle in onSaveInstanceState and
     * read back in onCreate, so an open info dialog comes back with the same text and scroll
     * offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose info is being fetched and pendingTask the running fetch. Both
     * are cleared as soon as showTrackInfo runs, or when the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri of the last stream whose stats fetch reported an error. It is written in the fetch error
     * callback and read by isNewBadHtml, and it is kept in the saved state under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Both use -1 for no request. The request code is 1, 2 or 3, matching the ringtone,
     * notification and alarm branches of saveWithPermission and onRequestPermissionsResult.
     */
    private int pendingTrackIndex = -1;
    private int pendingPermissionRequest = -1;

    private String statusText;
    /**
     * -1 until onCreate fills it from ActivityUtils.getTitleResId. The share actions pass it to
     * ActivityUtils.getTitle for their fallback text.
     */
    int defaultColor = -1;
    private int titleColor = -536870913;
    private int subtitleColor = -536870913;
    /**
     * The bound flag becomes true in onServiceConnected. The requested flag is set just before
     * bindService, so a second onStart before the callback arrives does not bind again. onStop
     * unbinds when either flag is set and then clears both.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra, with -1 for none. Whichever runs
     * first, the audio connection callback or refreshList, consumes it and resets it, so it plays
     * at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean retaining;
    /**
     * All five are set to false in the constructor. They gate the ringtone, notification, alarm,
     * per-item share and toolbar share actions.
     */
    private boolean allowRingtone;
    private boolean allowNotification;
    private boolean allowAlarm;
    private boolean allowShareItem;
    private boolean allowShareAction;
    /**
     * True when the track resources describe a list that the playlist manager loads and expands.
     * It decides whether onCreate loads in the background, whether onRestart reloads, and whether
     * onStop saves the list.
     */
    private boolean playlistExpandable;

    /**
     * refreshSpinning marks that the refresh progress should show but the menu item does not exist
     * yet. needsRefresh keeps the refresh action in the options menu. Both survive recreation
     * through the saved state.
     */
    private boolean refreshSpinning;
    private boolean needsRefresh;
    private MenuItem refreshItem;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private boolean blinkVisible;
    private BlinkTimer blinkRunner;
    /**
     * A Handler built with no arguments binds to the looper of the constructing thread. Posts
     * through it are how showTrackInfo and the asset fetch failure reach the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private Toast toast;

    private int lastRotation = -1;
    private int toolbarColor;

    /**
     * Static, so one value is shared by every instance of this activity. It gates the two download
     * entries in the context menu.
     */
    private static boolean downloadsAllowed;

    // Overrides for AndromoActivity
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int detailsPage) {
        // -1 means that no swatch colour came back, so the earlier toolbar colour stays.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so every instance shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the service connections and runnables once per activity instance. Bind and unbind
     * must see the same connection objects, and the seek updater must be one object so it can
     * repost itself.
     */
    public Podcast34657() {
        super();
        allowRingtone = false;
        allowNotification = false;
        allowAlarm = false;
        allowShareItem = false;
        allowShareAction = false;
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is expected to be the app's ServiceBinder; the service object is
                // taken from its serviceRef.
                Podcast34657.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Podcast34657.this.audioBound = true;
                // Reconciles the two lists. If the service already holds a non-empty list that
                // matches this one, the activity adopts the service's instance, keeping its cursor
                // and state, and hands it to the adapter. If the service holds nothing or an empty
                // list, it gets this list. A different non-empty list in the service is left
                // untouched.
                if (Podcast34657.this.playlist != null && Podcast34657.this.audioService != null) {
                    Playlist svc = Podcast34657.this.audioService.getPlaylist();
                    if (svc != null && svc.size() != 0) {
                        if (Podcast34657.this.playlist.matches(svc)) {
                            Podcast34657.this.playlist = svc;
                            Podcast34657.this.audioService.playerType = 2;
                            Podcast34657.this.audioService.setCacheAvailable(true);
                            PlaylistRowAdapter adapter = (PlaylistRowAdapter) Podcast34657.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svc);
                            }
                        }
                    } else {
                        Podcast34657.this.audioService.setPlaylist(Podcast34657.this.playlist);
                        Podcast34657.this.audioService.playerType = 2;
                        Podcast34657.this.audioService.setCacheAvailable(true);
                    }
                    // Run now that the playback state is known, so the cache entries reflect the
                    // current item.
                    Podcast34657.this.startCacheSync();
                    // A specific auto-play track wins over the generic request for track 0. Both
                    // flags are cleared afterwards, so a reconnect does not start playback again.
                    if (Podcast34657.this.autoPlayTrack >= 0) {
                        Podcast34657.this.playTrack(Podcast34657.this.autoPlayTrack);
                        Podcast34657.this.autoPlayTrack = -1;
                        Podcast34657.this.autoPlayPending = false;
                    } else if (Podcast34657.this.autoPlayPending) {
                        Podcast34657.this.playTrack(0);
                        Podcast34657.this.autoPlayPending = false;
                    }
                }
                // Rebuilds the options menu so that the go to current track item reflects the
                // newly bound service.
                Podcast34657.this.supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared. The audioService reference stays until onDestroy, so
                // code that checks only for null may still reach a disconnected service.
                Podcast34657.this.audioBound = false;
            }
        };
        cacheBound = false;
        cacheBindRequested = false;
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Podcast34657.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Podcast34657.this.cacheBound = true;
                // Selects the shared cache file first and then makes sure this list's own cache
                // file is loaded. onStart repeats the same pair of calls when the service is
                // already bound.
                Podcast34657.this.cacheService.switchTo("audio_cache.dat");
                Podcast34657.this.cacheService.ensureLoaded("Podcast34657_cache.dat");
                if (Podcast34657.this.audioService != null && Podcast34657.this.playlist != null
                        && Podcast34657.this.playlist.matches(Podcast34657.this.audioService.getPlaylist())) {
                    Podcast34657.this.audioService.setCacheAvailable(true);
                }
                // The adapter reads each row's download state from the cache, so it gets the
                // service as soon as it is available.
                PlaylistRowAdapter adapter = (PlaylistRowAdapter) Podcast34657.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCache(Podcast34657.this.cacheService);
                }
                Podcast34657.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Detaches the cache from the adapter so that rows stop reading from a service
                // that has gone away.
                Podcast34657.this.cacheBound = false;
                Podcast34657.this.cacheItemList = null;
                PlaylistRowAdapter adapter = (PlaylistRowAdapter) Podcast34657.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCache(null);
                }
            }
        };
        blinkVisible = false;
        // Each tick flips the current time view between VISIBLE and INVISIBLE. INVISIBLE
        // keeps the view's layout space, so the controls do not shift while it blinks.
        blinkRunner = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Podcast34657.this.currentTimeView != null) {
                    if (Podcast34657.this.blinkVisible) {
                        Podcast34657.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Podcast34657.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Podcast34657.this.blinkVisible = !Podcast34657.this.blinkVisible;
                }
            }
        });
        toast = null;
        // Reads the player position, moves the seek bar and shows the formatted time. It reposts
        // itself every 1000 ms only while the service reports playing, so the updates stop on
        // their own after a pause or stop. A position of -1 shows 0:00.
        seekUpdater = new Runnable() {
            @Override
            public final void run() {
                int currPos;
                if (Podcast34657.this.audioService == null || Podcast34657.this.seekBar == null) {
                    return;
                }
                if ((currPos = Podcast34657.this.audioService.getPosition()) != -1) {
                    Podcast34657.this.seekBar.setProgress(currPos);
                    Podcast34657.this.setCurrentTime(TimeFormatter.formatTime(currPos));
                } else {
                    Podcast34657.this.seekBar.setProgress(currPos);
                    Podcast34657.this.setCurrentTime("0:00");
                }
                if (Podcast34657.this.audioService.isPlaying()) {
                    Podcast34657.this.seekBar.postDelayed(Podcast34657.this.seekUpdater, 1000L);
                }
            }
        };
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34657_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Builds a PendingIntent that later starts playback of trackIndex in the audio service. Group
     * 11 passes it with a download so the cache service can start playback when the file is ready.
     * Callers pass a fresh request code from IdGenerator: PendingIntents with equal intents and
     * the same code are shared, so separate codes keep each track's extras apart.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The play intent carries what the service needs to rebuild the list without this activity:
     * the track index, the playlist id, the manager's action prefix, an optional title, and a
     * nested PendingIntent that asks the manager to load the playlist JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        if (playlist != null) {
            intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        }
        intent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast34657_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra(AudioService.EXTRA_TITLE, title);
        }
        Intent loadIntent = Podcast34657_PlaylistManager.createLoadIntent(context, "Podcast34657_playlist.json");
        // The nested load intent also gets its own id, so it does not collide with other
        // PendingIntents for the same service.
        intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text for one item. With a title, artist, album and pub date are added in
     * brackets when present. A pub date that DateParser can read is shown as an abbreviated date;
     * otherwise the raw text is kept. The uri follows after a space. Example: title "Ep 1", artist
     * "Host", album "S2" and no date give "Ep 1 (Host, S2) " plus the uri. Without a title only
     * the uri is used. The result is always wrapped in the listening_to string.
     */
    private String formatTrackLabel(AudioItem item) {
        String result = "";
        if (item != null) {
            String c = item.title;
            if (c == null || c.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            } else {
                String author = item.artist;
                String season = item.album;
                String episode = item.pubDate;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasSeason = season != null && season.length() > 0;
                boolean hasEpisode = episode != null && episode.length() > 0;
                if (hasAuthor || hasSeason || hasEpisode) {
                    c += " (";
                    if (hasAuthor) {
                        c += author;
                        if (hasSeason) {
                            c += ", " + season;
                        }
                        if (hasEpisode) {
                            Date date = DateParser.parse(episode);
                            c += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : episode);
                        }
                    } else if (hasSeason) {
                        c += season;
                        if (hasEpisode) {
                            Date date = DateParser.parse(episode);
                            c += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : episode);
                        }
                    } else if (hasEpisode) {
                        Date date = DateParser.parse(episode);
                        c += date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : episode;
                    }
                    c += ")";
                }
                result = c.length() > 0 ? c + " " : c;
                result += item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the request code and track index before anything else. The rationale dialog and
     * onRequestPermissionsResult continue from these fields, not from the arguments. Codes 1, 2
     * and 3 map to the ringtone, notification and alarm types.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        int checkSelfPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        // Granted: act at once and clear the pending request.
        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            String message = getString(R.string.file_save_permission_request);
            // The user has declined before, so the reason is explained first. Only the positive
            // button goes on to request the permission, reusing the stored request code. The
            // negative button, any other button and cancelling all drop the pending request.
            showPermissionDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast34657.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast34657.this.pendingPermissionRequest);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            Podcast34657.this.pendingPermissionRequest = -1;
                            Podcast34657.this.pendingTrackIndex = -1;
                            break;
                        default:
                            Podcast34657.this.pendingPermissionRequest = -1;
                            Podcast34657.this.pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dlg) {
                    Podcast34657.this.pendingPermissionRequest = -1;
                    Podcast34657.this.pendingTrackIndex = -1;
                }
            });
        } else {
            // The ringtone request code doubles as the permission request code, so
            // onRequestPermissionsResult knows which sound type to set once the answer arrives.
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * maxAge goes to the manager as MAX_AGE_MILLISECS. Callers pass one day or 0. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("rene.descartes.quotes.dubapps.Podcast34657.PlaylistManager.action.LOAD", null, this, Podcast34657_PlaylistManager.class);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast34657_playlist.json");
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * One click listener serves both the OK and Cancel buttons and tells them apart by the which
     * argument. Dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Every info fetch ends here. The pending task and item are cleared first; then, on the UI
     * handler, the progress dialog closes and the info dialog opens. Stream stats appear only when
     * real stats arrived, and the empty stats leave that section blank. Artist, album and year are
     * always cleared here, and the scroll offset is reset so a new item starts at the top.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats info) {
        // Cleared at once, before the posted work runs. From here on onSaveInstanceState stores no
        // pending item, and cancelling the progress dialog finds no task to stop.
        pendingTask = null;
        pendingItem = null;
        final Handler handler = uiHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast34657.this.removeDialog(DIALOG_TRACK_INFO_ASYNC);
                    String newline = System.getProperty("line.separator");
                    String shoutcast;
                    // ListenerStats.empty() is compared by identity, so only that shared instance
                    // means there are no stats. When stats exist, the stream's current song is
                    // added after a blank line below the item title. The stats text lists online
                    // status, current and unique listeners, peak, maximum and bitrate, one per
                    // line.
                    if (info != null && info != ListenerStats.empty()) {
                        Podcast34657.this.trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + newline + newline + info.getSongTitle() : item.title;
                        shoutcast = (Podcast34657.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                Podcast34657.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + newline +
                                Podcast34657.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + newline +
                                Podcast34657.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + newline) +
                                Podcast34657.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Podcast34657.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    Podcast34657.this.trackInfoShoutcast = shoutcast;
                    Podcast34657.this.trackInfoArtist = "";
                    Podcast34657.this.trackInfoAlbum = "";
                    Podcast34657.this.trackInfoYear = "";
                    Podcast34657.this.trackInfoDescription = item.description;
                    Podcast34657.this.trackInfoScrollY = 0;
                    Podcast34657.this.showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the fields set above into the
                    // dialog's views.
                    Podcast34657.this.showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the item's uri differs from the last
                    // stream whose stats fetch failed.
                    boolean valid = Podcast34657.this.isNewBadHtml(item.uri);
                    Analytics.trackDetail("Podcast", "Show Track Info", valid ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null uri or for the stream that failed last time. onPrepareDialog uses this to
     * skip a fetch that already failed for that stream.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * False when there is no cache service or the name is null or empty. Otherwise it checks that
     * the file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Keeps the text in statusText so it is saved and restored across recreation. The title view
     * is looked up lazily, because playTrack and onStop null the field so that the next call finds
     * the current view.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the user to allow changing system settings before a ringtone can be set. OK opens the
     * system screen for this package with request code 50. onActivityResult checks the permission
     * again and, if it is now granted, continues with saveWithPermission using the stored code and
     * index. Any other answer clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:rene.descartes.quotes.dubapps"));
                        Podcast34657.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast34657.this.pendingPermissionRequest = -1;
                        Podcast34657.this.pendingTrackIndex = -1;
                        break;
                    default:
                        Podcast34657.this.pendingPermissionRequest = -1;
                        Podcast34657.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg) {
                Podcast34657.this.pendingPermissionRequest = -1;
                Podcast34657.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Moves this list's cursor to index first, so the list handed to the service already points at
     * the chosen track. The item comes from the adapter; without an item or a service nothing is
     * started. A stored value from cacheService.getItemSize of 0 or more becomes EXTRA_SEEK_TO.
     * Rewinding sets that value to 0, so the next play starts from the beginning.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistRowAdapter adapter = (PlaylistRowAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheAvailable(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
            if (cacheService != null) {
                int position = cacheService.getItemSize(item.uri);
                if (position >= 0) {
                    intent.putExtra(AudioService.EXTRA_SEEK_TO, position);
                }
            }
            // The service is started before it is bound, so it keeps running after this activity
            // unbinds. It is bound here only when onStart has not bound it already.
            startService(intent);
            // Forces showStatusText to look up the title view again.
            trackTitleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index names an item
     * and that item is not a live stream, and shows a toast for the first check that fails.
     * SetRingtoneService then receives the item, the playlist folder and the sound type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Live streams cannot be used as a ringtone
                        String typeName = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!(!this.hasTelephony()) || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
                        serviceIntent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
                        serviceIntent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            String errStr = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, errStr, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every caller in this class passes one of the three RingtoneManager types; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int res = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Applies the mode to the bound service and to this list, and stores its enum name under
     * REPEAT_MODE with a synchronous commit. The menu paths pass a null message and get no toast.
     * The toolbar button reuses one Toast, so quick taps replace the text instead of queueing
     * messages.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("rene.descartes.quotes.dubapps.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds an empty playlist with the same name and modes that onCreate uses for a static list
     * and parks it in the manager through setCurrentPlaylist. The intent then hands over the
     * resource array ids so the manager fills and saves that list. The PLAYLIST_EXPANDED broadcast
     * picks it up again through getCurrentPlaylist. The spinner started here stops on EXPANDED or
     * on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("rene.descartes.quotes.dubapps.Podcast34657.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast34657_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast34657/podcast_playlist_2";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.orderMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailClassName = "rene.descartes.quotes.dubapps.Podcast34657_Episode";
        Playlist pending = builder.build();
        Podcast34657_PlaylistManager.setCurrentPlaylist(pending);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34657_track_files);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34657_track_titles);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast34657_track_descriptions);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34657_track_types);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast34657_playlist.json");
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only passes it the new list and cache,
     * then restores the saved scroll position. Auto-play starts only when the service is stopped,
     * or paused on a different list, so playback in progress is never interrupted. Example:
     * autoPlayTrack 3 while the service plays this list leaves playback alone but still resets
     * autoPlayTrack to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistRowAdapter adapter = new PlaylistRowAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast34657);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistRowAdapter adapter = (PlaylistRowAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Gives the order mode for every playlist this activity builds or adopts; as written it
     * returns SEQUENTIAL.
     */
    private Playlist.OrderMode getShuffleMode() {
        Playlist.OrderMode mode = Playlist.OrderMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.orderMode;
            } else if (audioService != null) {
                mode = audioService.getOrderMode();
            } else {
                mode = Playlist.OrderMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the first fully visible row that saveListState stored in onPause and before a refresh,
     * defaulting to the top row.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track if it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist active = audioService.getPlaylist();
            if (active != null) {
                Playlist.ensureInitialized();
                if (!active.isSame(playlist)) {
                    if (!active.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = active.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(active.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * A new task is started on every call, and an earlier one still queued or running is
     * cancelled. AsyncTask.execute runs tasks one after another on a shared background thread from
     * API 11 on, so calls queue rather than overlap. The field keeps the latest task, which onStop
     * cancels.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Redraws the rows on status changes. When either cache file this activity uses finishes
     * loading, it restarts the sync and redraws. A deletion toast appears only for a uri in this
     * playlist, and an error toast only for a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "rene.descartes.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast34657.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FILENAME");
                // These are the two files that the connection callback and onStart select with
                // switchTo and ensureLoaded.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast34657_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.ERROR_MESSAGE");
                if (errMsg != null && errMsg.length() > 0) {
                    Toast.makeText(Podcast34657.this, errMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Everything is ignored unless the service is playing this activity's list. Position
     * broadcasts move the seek bar and time label, state changes redraw the rows, and error
     * messages go to the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean matches = isPlayingThisPlaylist();
            if (matches) {
                if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                    intent.getStringExtra(AudioService.EXTRA_STATE);
                    intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                } else if (AudioService.BROADCAST_TRACK_CHANGED.equals(action)) {
                } else if (AudioService.BROADCAST_ERROR.equals(action)) {
                    String errorMessage = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null) {
                        showStatusText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SetRingtoneService.ACTION_RINGTONE_SET.equals(action)) {
            } else if (SetRingtoneService.ACTION_ERROR.equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current list, force repeat OFF, apply
     * getShuffleMode, sync the service and redraw. LOADED also saves the list back right away.
     * NOT_LOADED falls back to expanding the list from the resources. An ERROR whose status is
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("rene.descartes.quotes.dubapps.Podcast34657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares against the old list. It
                // is true only when a service is bound and holds no list or a matching one; the
                // later setPlaylist call relies on audioService being non-null in that case.
                boolean wasPlayingList = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getShuffleMode();
                Playlist pending = Podcast34657_PlaylistManager.getCurrentPlaylist();
                if (pending != null) {
                    playlist = pending;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (wasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("rene.descartes.quotes.dubapps.Podcast34657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("rene.descartes.quotes.dubapps.Podcast34657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingList = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getShuffleMode();
                Playlist pending = Podcast34657_PlaylistManager.getCurrentPlaylist();
                if (pending != null) {
                    playlist = pending;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (wasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if ("rene.descartes.quotes.dubapps.Podcast34657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("rene.descartes.quotes.dubapps.Podcast34657.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra carries a PlaylistStatus enum name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Brings the cache entry of every playlist item in line with the storage and the player, off
     * the UI thread. It returns true when any entry changed, so onPostExecute can redraw. It does
     * nothing unless there is both a playlist and a bound cache service. The loops check
     * isCancelled, so the cancel in onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Read once: onStop and onDestroy null these fields on the main thread while this runs.
            AudioCacheService cacheService = Podcast34657.this.cacheService;
            AudioService audioService = Podcast34657.this.audioService;
            boolean updated = false;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean confirmDownloads = NetworkState.canDownload();
                if (audioService != null) {
                    boolean isPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service is on another list, currentItem is the empty item, so
                    // matchesCurrent is false for every row and only the storage checks and stale
                    // playing states are handled.
                    AudioItem currentItem = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesCurrent = item.matches(currentItem);
                            if (cacheService.isCached(uri)) {
                                CacheItem cached = cacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only while the storage is mounted
                                // and its file exists. An unpinned DOWNLOADED entry becomes pinned
                                // under the same conditions and otherwise falls back to NONE.
                                if (cached.downloaded) {
                                    if (!(storageAvailable && cachedFileExists(cached.fileName))) {
                                        cacheService.setItemPinned(uri, false);
                                        updated = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cached.fileName)) {
                                        cacheService.setItemPinned(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // QUEUED entries start downloading only when NetworkState allows
                                // downloads now, and only for downloadable items that are not live
                                // streams. A row still marked PLAYING or STREAMING but no longer
                                // the service's current item is reset to STOPPED.
                                CacheItem.CacheState state = cached.state;
                                if (confirmDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !matchesCurrent)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item's entry follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            // Any other player state leaves the entry unchanged.
                            if (isPlaylist && matchesCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pinned and downloaded entries are
                    // checked against storage; no playback state is touched.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cached = cacheService.getCacheItem(uri);
                                if (cached.downloaded) {
                                    if (storageAvailable && cachedFileExists(cached.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cached.fileName)) {
                                        cacheService.setItemPinned(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // No redraw after a cancel or when nothing changed, and none once the view is gone.
            if (!isCancelled() && updated.booleanValue() && recyclerView != null) {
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

    /**
     * Assigned in the constructor. It holds a single Runnable so that postDelayed reposts the same
     * object.
     */
    private Runnable seekUpdater;

    /**
     * Negative positions are ignored. Only the index travels in the intent, so the episode screen
     * reads the list that setCurrentPlaylist leaves in the manager. CLEAR_TOP brings an existing
     * episode screen forward instead of stacking another. The launch goes to
     * AdLoader.showInterstitial wrapped in an ActivityLauncher.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent episodeIntent = new Intent(this, Podcast34657_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);
        Podcast34657_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, episodeIntent));
    }

    /**
     * The group ids added here are the ones onContextItemSelected switches on, and each item id is
     * the playlist index. The first branch covers downloadable remote items not yet downloaded:
     * download, cancel and stream entries. The second covers local or downloaded items: play,
     * pause, stop and delete. Without a cache service only the header and the optional share entry
     * appear.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        AudioItem item;
        boolean current;
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    if (downloadsAllowed) {
                        String uri = item.uri;
                        CacheItem.CacheState cacheState;
                        // Download entries appear only when the item is not queued, downloading,
                        // downloaded or playing. Download-and-play is also left out while the item
                        // is streaming.
                        boolean cacheCriteria = cacheService != null
                                && (cacheState = cacheService.getItemStatus(uri)) != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;
                        if (cacheCriteria) {
                            if (cacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    boolean downloading = cacheService != null && cacheService.getItemStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (downloading) {
                        menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamingUri = item.uri;
                    CacheItem.CacheState streamState;
                    // Stream appears unless the item is already streaming, downloading, downloaded
                    // or playing.
                    boolean streamCriteria = cacheService != null
                            && (streamState = cacheService.getItemStatus(streamingUri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (streamCriteria) {
                        menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // An item is current only when the service holds a list matching this one and
                    // the index is that list's cursor.
                    current = (audioService != null && playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(itemIndex);
                    if (current && audioService.isPlaying()) {
                        menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (current && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For a row that is not current, rewind appears only when its stored value
                        // from getItemSize is above 0.
                        if (cacheService.getItemSize(item.uri) > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    current = (audioService != null && playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(itemIndex);
                    // Uses the player state stored on the playlist, which syncServicePlaylist
                    // copies from the service, rather than asking the service.
                    AudioService.PlayerState state = playlist.playerState;
                    if (!current || state != AudioService.PlayerState.Playing) {
                        menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (current) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getItemSize(item.uri) > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for items the cache reports as downloaded.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (allowShareItem) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 comes from requestWriteSettings. If the permission is now granted and a
     * request is pending, the flow continues with the storage permission; otherwise the pending
     * request is dropped. The result is always passed on to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the list's current index, or 0 without a list, to the service. Pause and stop go
     * straight to the service. Previous and next go through the service when it plays this list;
     * otherwise they only move this list's cursor and redraw. Play does nothing while no service
     * is bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                Intent service;
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    service.putExtra(AudioService.EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
                    startService(service);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast34657");
                    return;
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The order mode is fixed; the toggle only looks up its message
                if (getShuffleMode() == Playlist.OrderMode.SEQUENTIAL) {
                    Playlist.OrderMode orderMode = Playlist.OrderMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                    return;
                }
                Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF, each with its own toast.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * An item id of -1 is not a playlist index, so that item goes to the base class. Group 6 opens
     * track info, groups 1 to 3 set sounds, group 4 shares, and groups 11 to 19 are the playback
     * and cache entries built in onCreateContextMenu. Every handled group returns true, even when
     * its flag blocks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // Setting a sound takes two steps: the write settings permission first,
                        // which is always true before API 23, and then the storage permission in
                        // saveWithPermission.
                        if (allowRingtone) {
                            if (canWriteSettings()) {
                                saveWithPermission(1, index);
                            } else {
                                requestWriteSettings(1, index);
                            }
                        }
                        break;
                    case 2:
                        if (allowNotification) {
                            if (canWriteSettings()) {
                                saveWithPermission(2, index);
                            } else {
                                requestWriteSettings(2, index);
                            }
                        }
                        break;
                    case 3:
                        if (allowAlarm) {
                            if (canWriteSettings()) {
                                saveWithPermission(3, index);
                            } else {
                                requestWriteSettings(3, index);
                            }
                        }
                        break;
                    case 4:
                        if (allowShareItem) {
                            Intent shareIntent = null;
                            AudioItem audioItem = null;
                            if (playlist != null) {
                                audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String label = formatTrackLabel(audioItem);
                                    if (label.length() == 0) {
                                        label = getString(R.string.listening_to, ActivityUtils.getTitle(this, defaultColor));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, label);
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
                    default:
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem dlItem = playlist.getItem(index);
                                    if (dlItem != null && dlItem.isDownloadable() && !dlItem.trackType.isLiveStream()) {
                                        // A fresh request code keeps this play PendingIntent apart
                                        // from those made for other tracks.
                                        int requestCode = IdGenerator.nextId();
                                        PendingIntent playIntent = getPlayPendingIntent(this, playlist, index, dlItem.title, requestCode);
                                        if (playIntent != null) {
                                            // With a bound cache service the download starts
                                            // directly. Otherwise the service is started with an
                                            // intent carrying the uri, the autoplay flag and the
                                            // play intent to fire when done.
                                            if (cacheService != null) {
                                                cacheService.startDownload(dlItem.uri, false, true, playIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", dlItem.uri);
                                                downloadIntent.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY_INTENT", playIntent);
                                                startService(downloadIntent);
                                            }
                                            getEventPrefix();
                                            getActivityTitleForAnalytics();
                                            Analytics.trackEvent("Podcast", "Play", "Podcast34657");
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case 12:
                                if (playlist != null) {
                                    AudioItem dlItem = playlist.getItem(index);
                                    if (dlItem != null && dlItem.isDownloadable() && !dlItem.trackType.isLiveStream()) {
                                        if (cacheService == null) {
                                            Intent downloadIntent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", dlItem.uri);
                                            downloadIntent.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                        } else {
                                            cacheService.download(dlItem.uri, false);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem cancelItem = playlist.getItem(index);
                                    if (cancelItem != null) {
                                        cacheService.cancelDownload(cancelItem.uri);
                                    }
                                }
                                break;
                            case 14:
                            case 15:
                                playTrack(index);
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast34657");
                                break;
                            case 16:
                                // Pause and stop act only when the index is the current item of
                                // the service's matching list, so an entry from an outdated menu
                                // does nothing.
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 2;
                                    audioService.setCacheAvailable(true);
                                    Intent pauseSvc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseSvc);
                                }
                                break;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 2;
                                    audioService.setCacheAvailable(true);
                                    Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopService);
                                }
                                break;
                            case 18:
                                // For the current item the service seeks to 0 and the stored value
                                // is reset. For any other item only the stored value is reset, so
                                // the next playTrack sends a seek to 0. Rows are redrawn only when
                                // something was reset.
                                if (audioService != null && playlist != null) {
                                    boolean rewound = false;
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                        audioService.playerType = 2;
                                        audioService.setCacheAvailable(true);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            String key = playlist.getUri(index);
                                            cacheService.setItemSize(key, 0);
                                        }
                                        rewound = true;
                                    } else if (cacheService != null) {
                                        String key = playlist.getUri(index);
                                        cacheService.setItemSize(key, 0);
                                        rewound = true;
                                    }
                                    if (rewound) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            // Deletes the cached file through the bound service, or through an
                            // intent to it when not bound.
                            case 19:
                                if (playlist != null) {
                                    AudioItem delItem = playlist.getItem(index);
                                    if (delItem != null) {
                                        if (cacheService == null) {
                                            Intent delIntent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            delIntent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", delItem.uri);
                                            startService(delIntent);
                                        } else {
                                            cacheService.deleteItem(delItem.uri);
                                        }
                                    }
                                }
                                break;
                            default:
                                // Unknown groups go to the base class, and its result is returned.
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (playlist != null) {
                // Group 6 keeps the item in pendingItem and shows the progress dialog; its
                // onPrepareDialog then starts fetching the info.
                AudioItem infoItem = playlist.getItem(index);
                if (infoItem != null) {
                    pendingItem = infoItem;
                    showDialog(DIALOG_TRACK_INFO_ASYNC);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list view, restores saved dialog and refresh state, reads the auto-play extra,
     * picks the playlist source, then loads the banner ad and records the display rotation.
     * Services and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean playlistSaved = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast34657_activity_title);
        recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = ActivityUtils.getTitleResId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running at save time. Together with
            // showingTrackInfo it makes the playlist load below use a maximum age of 0.
            if (pendingItem != null) {
                playlistSaved = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            // Restored so that onCreateOptionsMenu starts the spinner again once the refresh item
            // exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Unless the manager is already loading or expanding it, an expandable list is loaded in
        // the background and gets a refresh action. Any other list is built straight from the
        // resource arrays.
        if (!Podcast34657_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34657_track_types, R.array.Podcast34657_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // One day on a normal start; 0 when the info dialog was open or
                // being fetched.
                loadPlaylist(!showingTrackInfo && !playlistSaved ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast34657/podcast_playlist_2";
                builder = builder.addTracks(this, R.array.Podcast34657_track_files, R.array.Podcast34657_track_titles, R.array.Podcast34657_track_descriptions, R.array.Podcast34657_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.orderMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailClassName = "rene.descartes.quotes.dubapps.Podcast34657_Episode";
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation the saved expandable and refresh flags are kept; only a fresh start
            // works them out again from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34657_track_types, R.array.Podcast34657_track_files);
                needsRefresh = playlistExpandable;
            }
            // Shows the spinner while the manager is still expanding the list from an earlier
            // request.
            if (Podcast34657_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout ad = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ad);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs: DIALOG_TRACK_INFO is the track info view and DIALOG_TRACK_INFO_ASYNC the
     * progress shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int dialogType) {
        // The activity keeps managed dialogs after creating them until removeDialog is called, and
        // onPrepareDialog runs before each show. OK and cancel both clear showingTrackInfo, so the
        // info dialog is not shown again after recreation.
        if (dialogType == DIALOG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            Dialog dlg = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dlg1) {
                    showingTrackInfo = false;
                }
            }).create();
            return dlg;
        } else if (dialogType == DIALOG_TRACK_INFO_ASYNC) {
            ProgressDialog progressDlg = new ProgressDialog(this);
            progressDlg.setMessage(getString(R.string.getting_track_info));
            progressDlg.setIndeterminate(true);
            // Cancelling stops the running fetch and removes the dialog, so the next showDialog
            // builds it again and onPrepareDialog starts a new fetch.
            progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dlg2) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_TRACK_INFO_ASYNC);
                    }
                }
            });
            return progressDlg;
        } else {
            return super.onCreateDialog(dialogType);
        }
    }

    /**
     * The share action is pinned to the toolbar when allowed and removed otherwise. The refresh
     * item is kept only while needsRefresh is set, and a spinner requested before the menu existed
     * starts now. The base class overload gets the inflater and menu as well.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (allowShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ad);
    }

    /**
     * Cancels any running info fetch and drops the pending item. audioService is nulled here
     * rather than in onStop, which only unbinds.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share text comes first from the service's now playing text plus the current item's uri,
     * leaving out the no_track text. Otherwise it uses the label of this list's current item, and
     * as a last resort the listening_to string with the activity title. Example: now playing "Ep
     * 1" gives the listening_to text for "Ep 1", a space and the uri.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatTrackLabel(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityUtils.getTitle(this, defaultColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                break;
            case R.id.goto_current_track:
                // Opens the episode screen only when the service plays this list and the list has
                // a current index; otherwise a toast says there is no current track.
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    int idx = playlist.getCurrentIndex();
                    if (isPlaying && idx != -1) {
                        Intent episodeIntent = new Intent(this, Podcast34657_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", idx);
                        Podcast34657_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Repeat menu items count as handled only while there is a playlist; otherwise they go
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                Playlist.OrderMode orderMode2 = Playlist.OrderMode.SHUFFLE;
                processed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                    break;
                }
                break;
            // Saves the scroll position before the list is rebuilt, so restoreScrollPosition can
            // return to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast34657");
                Analytics.trackDetail("Podcast", "Refresh", null);
                break;
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;
            default:
                processed = false;
                break;
        }
        // Items not handled here go to the base class.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Lowercases the literal and adds a suffix, giving "podcast_event".
     */
    private static String getEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Stores the list position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retaining = false;
    }

    /**
     * For the info dialog, copies the track info fields into the view. For the progress dialog,
     * starts the fetch that suits the pending item: stats for a live stream, asset metadata for a
     * bundled file, or a uri fetch otherwise. Every path ends in showTrackInfo or, without an
     * item, in an error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each section (artist, album, year, stream stats, description) shows only when
                // its text is non-empty. Otherwise its heading, divider and text are set to GONE
                // so no empty heading remains.
                if (!(trackInfoArtist == null || trackInfoArtist.length() <= 0)) {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = trackInfoView.findViewById(R.id.description_text);
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(this.trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The scroll is posted instead of applied at once, so the new text is laid
                        // out first. trackInfoScrollY is 0 for fresh info and the saved offset
                        // after recreation.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                View heading = trackInfoView.findViewById(R.id.description_heading);
                View line = trackInfoView.findViewById(R.id.description_line);
                TextView descText = trackInfoView.findViewById(R.id.description_text);
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            return;
        } else if (id != DIALOG_TRACK_INFO_ASYNC) {
            return;
        } else {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A stream whose last fetch failed skips the network and shows at once with no
                    // stats.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        InfoFetchTask.PlayerListener streamListener = new InfoFetchTask.PlayerListener() {
                            @Override
                            public void onStatsLoaded(ListenerStats info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String streamUri, int errorCode) {
                                // Remember the stream whose status page could not be read
                                lastBadHtml = item.uri;
                                showTrackInfo(item, ListenerStats.empty());
                            }
                        };
                        InfoFetchTask fetchTask = new InfoFetchTask(streamListener);
                        pendingTask = fetchTask;
                        // The stats task runs with the stream uri, and its listener reports back
                        // through onStatsLoaded or onError.
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                pendingItem = item;
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public void onMetadataLoaded(MediaMetadata metadata) {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                };
                // The asset path joins the playlist folder and the item uri. Example: folder
                // "audio" and uri "ep1.mp3" give "audio/ep1.mp3", while a null or empty folder
                // gives the uri alone. If openFd throws IOException, the pending state is cleared
                // and the dialog still opens without metadata.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String assetTitle = item.uri;
                        String assetFolder = playlist.folder;
                        String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetTitle : assetTitle;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ListenerStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                HtmlInfoTask htmlTask = new HtmlInfoTask(listener);
                pendingTask = htmlTask;
                htmlTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item: the progress dialog is removed, a toast reports the missing item
            // and the failure is recorded in analytics.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_ASYNC);
                        Toast.makeText(Podcast34657.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.trackDetail("Podcast", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Go to current track is visible only when the service holds a list matching this one and that
     * list has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackMenuItem != null) {
            boolean bISameList = false;
            if (!(playlist == null || audioService == null)) {
                bISameList = playlist.matches(audioService.getPlaylist());
                int idx = playlist.getCurrentIndex();
                if (bISameList && idx != -1) {
                    bISameList = true;
                } else {
                    bISameList = false;
                }
            }

            gotoCurrentTrackMenuItem.setVisible(bISameList);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from saveWithPermission, and a grant sets the sound for the stored track
     * index. A denial or an empty result array does nothing more. The pending request is cleared
     * in every case, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable list is refreshed on return. An EXPANDED status expands it again from the
     * resources, and a SAVED status reloads the file when it is older than one day. Other statuses
     * leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast34657_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Set when the activity hands over state for a configuration change; onPause clears it
        // again.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate. The scroll offset is read from the live view and
     * stored only while the info dialog is open; otherwise the key is absent and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View scrollView = trackInfoView;
        if (showingTrackInfo && scrollView != null && (scrollView = scrollView.findViewById(R.id.scrollview)) != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds the audio service and starts and binds the cache service,
     * then registers the four receivers. The cache service is started as well as bound, so it
     * keeps running after onStop unbinds. If it is already bound, the two cache files are selected
     * again instead.
     */
    @Override
    public void onStart() {
        IntentFilter filter;
        super.onStart();
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent audioServiceIntent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
            audioServiceIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound && cacheService != null) {
                cacheService.switchTo("audio_cache.dat");
                cacheService.ensureLoaded("Podcast34657_cache.dat");
            }
        }
        if (cacheServiceReceiver == null) {
            filter = new IntentFilter("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioCacheServiceReceiver cacheServiceReceiver = new AudioCacheServiceReceiver();
            this.cacheServiceReceiver = cacheServiceReceiver;
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
            filter.addAction(AudioService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioServiceReceiver audioReceiver = new AudioServiceReceiver();
            this.audioServiceReceiver = audioReceiver;
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
            ringtoneFilter.addAction(SetRingtoneService.ACTION_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("rene.descartes.quotes.dubapps.Podcast34657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("rene.descartes.quotes.dubapps.Podcast34657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("rene.descartes.quotes.dubapps.Podcast34657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("rene.descartes.quotes.dubapps.Podcast34657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("rene.descartes.quotes.dubapps.Podcast34657.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves the list unless the manager is busy, cancels the sync task, unbinds the audio service,
     * detaches the cache from the adapter, asks for the cache to be saved, unbinds the cache
     * service, unregisters all receivers, drops the cached views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast34657_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        PlaylistRowAdapter adapter = (PlaylistRowAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // Called while cacheService still holds the service, because the next block nulls it.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Before API 23 no runtime check exists, so this returns true; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a reported phone type of
     * PHONE_TYPE_NONE means there is none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Without a refresh item yet, the progress is started once the menu is created
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        // True only while the progress is still waiting for the refresh item.
        refreshSpinning = pending;
    }

    /**
     * Removes the spinner from the refresh item and drops any pending request for one.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * The manager reads the list from its static current playlist, so the list is parked there
     * before the save intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("rene.descartes.quotes.dubapps.Podcast34657.PlaylistManager.action.SAVE", null, this, Podcast34657_PlaylistManager.class);
        intent.putExtra("rene.descartes.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast34657_playlist.json");
        Podcast34657_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, along with the
     * player state name and current index. commit writes synchronously before returning.
     */
    private void saveListState() {
        SharedPreferences.Editor editor;
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (!(prefs == null || (editor = prefs.edit()) == null)) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Looks up the time view on first use and keeps it for later calls.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * True only when a service and a playlist both exist and the service's list matches this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist())) ? false : true;
    }

}
