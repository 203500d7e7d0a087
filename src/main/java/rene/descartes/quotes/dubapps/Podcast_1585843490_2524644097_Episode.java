/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download or delete it through buttons, a long-press context menu and the options menu.
 * Most of the work is handed to two services. An audio player service is bound with
 * audioServiceConnection and a download cache service with cacheServiceConnection, mostly in
 * onStart, and both are unbound in onStop. Until a binding completes, several actions start the
 * service with an intent that queues the work instead. Three local broadcast receivers, registered
 * in onStart, refresh the status text, seek bar, progress bar and menu items, but only for
 * broadcasts about the uri of the shown track. playlist, trackIndex and the two service references
 * are the state that nearly every helper reads.
 */
package rene.descartes.quotes.dubapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for one episode. The shown episode is item trackIndex of playlist, and
 * getCurrentFile() turns that into the uri used as the key in every cache and downloader call and
 * when filtering broadcasts.
 */
public class Podcast_1585843490_2524644097_Episode extends AndromoActivity {

    /**
     * Shared by all instances of this screen and used only by isParentReachable().
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 means the id has not been looked up yet. onCreate fills it once, and showTrack() uses it
     * to build the analytics category.
     */
    int sourceId = -1;
    /**
     * Set true only in audioServiceConnection once a live service reference arrives. It is cleared
     * in onStop and when the connection is lost.
     */
    private boolean serviceBound;
    /**
     * Set when a bind request is sent and before its callback arrives, so onStart and
     * startAudioService do not send a second bind. onStop also uses it to unbind a request that is
     * still pending.
     */
    private boolean bindingAudio;
    /**
     * Set when cacheServiceConnection gets its callback. With it true, onStart only switches and
     * loads the cache files instead of binding again.
     */
    private boolean cacheBound;
    /**
     * Set when onStart has started and bound the cache service and the callback has not yet come.
     * It prevents a second start and bind.
     */
    private boolean cacheStarting;
    /**
     * Index of the shown item in playlist, or -1 for none. Only showTrack() sets it to an index
     * that has an item, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item. When true, the item is pinned to the
     * toolbar with its share icon.
     */
    private boolean shareEnabled;
    /**
     * Current playlist from the playlist manager. audioServiceConnection replaces it with the
     * service's own instance when the two match, so the current index and player state are read
     * from one object.
     */
    private Playlist playlist;
    /**
     * Flipped on each blink tick to alternate the current time text between visible and invisible.
     */
    private boolean timeBlinkVisible;
    /**
     * The three text views are looked up lazily. statusText is cleared in onStop and found again
     * on the next status update.
     */
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Set in onCreate, so it exists before onStart registers the three receivers on it and before
     * onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Last non-default toolbar background passed to onToolbarSwatchReady, reused for the controls
     * and the header.
     */
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Looked up lazily the first time download progress is shown or hidden.
     */
    private ProgressBar downloadProgress;
    /**
     * Its progress holds the play position in the units the audio service reports, because
     * setupSeekBar copies getDuration() and getPosition() into it. onStop nulls it, and
     * getSeekBar() or setupSeekBar() look it up again.
     */
    private SeekBar seekBar;
    /**
     * The four options items are captured in onCreateOptionsMenu and stay null until that has run,
     * so every helper checks them before toggling visibility.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Created when the activity is constructed and used only to post the delayed status reset
     * after a delete broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Live player service. It is null until audioServiceConnection receives it and after onStop,
     * and most play actions check it or go through isPlaylistPlaying().
     */
    private AudioService audioService;
    /**
     * Starts as STREAM and is replaced from preferences on each onStart. Play actions pass it to
     * playCurrentTrack, while the Stream action forces STREAM.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Live cache service. It is null until cacheServiceConnection receives it and after onStop,
     * and while it is null, menu helpers report nothing downloadable.
     */
    private AudioCacheService audioCacheService;

    /**
     * Color for the play and pause icons and several texts. applyThemeColor() overwrites it with
     * the theme color or the toolbar title color.
     */
    private int statusColor = 0xDFFFFFFF;

    /**
     * While false, onPrepareOptionsMenu hides the download, cancel and delete items, and the
     * context menu leaves out Download and play and Download.
     */
    private static boolean downloadsEnabled = false;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Supplies the activity title, which the analytics code in the base activity uses.
        return getString(R.string.Podcast_1585843490_2524644097_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of screens that count as parents, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared checker with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu ids 11 to 19 that onCreateContextMenu adds. Most cases return true
     * at once. Only Stream, Play, and Download and play when an item exists break out of the
     * switch and reach the Play analytics event at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent i;

        switch (item.getItemId()) {
            case 11: // Download and play
                if (playlist != null) {
                    // The download targets the shown track, not the playlist's current item.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // find a unique value to use for ContextId
                        int autoPlayContextId = IdGenerator.nextId();
                        // get the PendingIntent that can start the audio player
                        PendingIntent autoPlayIntent = Podcast_1585843490_2524644097.createPlayPendingIntent(
                                this, playlist, trackIndex, audioItem.title, autoPlayContextId);

                        // When bound, the download starts directly with autoplay, and
                        // autoPlayIntent starts the player for this track once it finishes. The
                        // queued intent below carries the same uri, autoplay flag and
                        // PendingIntent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
                        } else {

                            // cache service must be starting, queue up the download item

                            i = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", getCurrentFile());
                            i.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY", true);
                            i.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            // Delivers the DOWNLOAD action to the cache service, which onStart has
                            // already started. The work is queued even though the binding has not
                            // completed.
                            startService(i);
                        }
                        // Breaks out of the switch so the Play analytics event is recorded.
                        // Without a playlist or item, the method returns true below without an
                        // event.
                        break;
                    }
                }
                return true;
            case 12: // Download
                // Plain download without autoplay. There is no PendingIntent, so nothing plays
                // when it completes.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {

                    // cache service must be starting, queue up the download item

                    i = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", getCurrentFile());
                    i.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case 13: // Cancel Download
                // Cancelling happens only when the cache service is bound. There is no queued
                // fallback as there is for download and delete.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14: // Stream
                // Stream ignores the preferred play mode and always streams.
                playCurrentTrack(PlayMode.STREAM);
                break;
            case 15: // Play
                // Play uses the play mode read from preferences in onStart.
                playCurrentTrack(playerMode);
                break;
            case 16: // Pause

                // only pause current file if listed as current file

                if (isCurrentTrackPlaying()) {
                    // pausePlayback() repeats the same playlist and track check before sending
                    // ACTION_PAUSE.
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                // This check accepts any track of this playlist in the service, not only the shown
                // one.
                if (isPlaylistPlaying()) {

                    // stop the running service only

                    i = new Intent(AudioService.ACTION_STOP, null,
                            getApplicationContext(), AudioService.class);
                    // The stop is sent as a service intent rather than a direct call, so the
                    // service handles it the same way as other queued actions.
                    startService(i);
                }
                return true;
            case 18: // Rewind
                if (isPlaylistPlaying()) {

                    // isPlaylistPlaying() guarantees audioService is non-null. The seek applies to
                    // whatever track the service is on within this playlist.
                    audioService.seekTo(0);

                    // update cache progress

                    if (audioCacheService != null && playlist != null) {
                        // The saved position reset applies to the playlist's current item, which
                        // is the track the service follows. That item need not be the shown track.
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null) {
                            audioCacheService.setItemSize(ai.uri, 0);
                        }
                    }

                    // if current file selected, make sure seekBar is also updated

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        // The seek bar shows the shown track, so it is reset only when that track
                        // is the one playing.
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Like Download, a delete made while the cache service is still binding is queued as a
            // DELETE intent.
            case 19: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {

                    // cache service must be starting, queue up the delete item

                    i = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;
            default:
                // Ids not added by onCreateContextMenu go to the base activity.
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        // Reached only from the break statements, so it counts Download and play, Stream and Play
        // selections.
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1585843490_2524644097");
        return true;
    }

    /**
     * Sets up views and controls, loads the source id and restores the track index. The playlist
     * is loaded and the track shown in onStart, which runs after this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base onCreate runs first and sets the content view through setContentView(), so the
        // views looked up below exist.
        super.onCreate(savedInstanceState);

        // save local broadcast manager reference

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1585843490_2524644097_activity_title);

        // inflate the episode playback controls

        ViewStub controlsStub = findViewById(R.id.music_controls);
        // The layout may lack the stub, in which case the episode controls are not inflated.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // Setting NO_ID leaves the inflated root with the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View stubbedView = controlsStub.inflate();
            if (stubbedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if no earlier lookup found them. Each one also gets a
        // long-press context menu through registerForContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);

            // A long press on the play button opens the context menu that onCreateContextMenu
            // builds.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // load the source ID

        if (sourceId == -1) {
            // Loaded only while still -1, so a later onCreate on the same instance keeps it.
            sourceId = ActivityUtils.getSourceId(this, "rene.descartes.quotes.dubapps.Podcast_1585843490_2524644097");
        }

        // restore trackIndex

        if (savedInstanceState != null) {
            // onSaveInstanceState always writes "Track", so this restores the saved value,
            // including -1. onStart then shows the restored index because it is no longer -1.
            trackIndex = savedInstanceState.getInt("Track");

            // restore local state if needed, showTrack() will indirectly call syncWithService() if trackIndex is valid

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // show the track requested by the intent if none was restored

        if (playlist != null && trackIndex == -1) {
            Intent i = getIntent();
            if (i != null) {
                int index = i.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast_1585843490_2524644097_PlaylistManager.getCurrentPlaylist();

                showTrack(index);
            }
        }

        // Places a banner ad in the content ad layout. onDelayedAdLoad repeats this when the base
        // activity asks for it.
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyThemeColor() read the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Rebuilt each time the menu opens, from the cache state of the shown file and the player
     * state. Items are added only when the cache service is bound and a playlist exists; otherwise
     * only the header title is shown.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // short circuit if menu is null

        if (menu == null)
            return;

        // The header title is set before the state checks, so even an empty menu has a title.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // if current file selected, check if it is downloadable

        if (audioCacheService != null && playlist != null) {
            // The first branch covers a downloadable remote item not yet in the cache. The else
            // branch covers items that are already downloaded, local or not downloadable.
            AudioItem ai = playlist.getItem(trackIndex);
            // For example, a downloadable item whose cache state is NONE gets Download and play,
            // Download and Stream. One in state DOWNLOADING gets Cancel Download only.
            if (ai != null && ai.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFile())) {

                // Show download only if not downloading or already in backlog
                if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                    // addMenuItemIfAbsent() keeps an id from appearing twice if it is added again.
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play); // Download and play
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download); // Download
                }
                // Cancel is offered while the file waits in the download queue as well as while it
                // downloads.
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download); // Cancel Download
                }
                // Streaming is hidden while the file is streaming, downloading, downloaded,
                // playing or paused.
                if (isStreamable(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream); // Stream
                }
                // Pause needs the service to play this playlist at the shown track and to be
                // playing. Stop also accepts the paused state.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause); // Pause
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop); // Stop
                }
            } else {

                // For new songs, we either have a service in use already or not.

                if (audioService == null) {
                    // add play menu if current track is not already playing
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        // With no audio service, isCurrentTrackPlaying() is false, so the ||
                        // short-circuits and Play is always added.
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play); // Play
                    }
                } else {
                    // add play menu if current track is not already playing
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        // Play is hidden only when the service is playing the shown track. A
                        // paused track offers both Play and Stop.
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play); // Play
                    }
                    // These two conditions are the same as in the first branch, so pausing and
                    // stopping work the same for downloaded and local items.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause); // Pause
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop); // Stop
                    }
                }
            }
            // Any saved position above 0 shown on the seek bar offers Rewind, including one
            // restored from the cache. The action itself still requires this playlist to be in the
            // service.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind); // Rewind
            }
            // Delete appears for any downloaded file, whichever branch was taken above.
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete); // Delete
            }
        }
    }

    /**
     * Inflates the menu and keeps the four items whose visibility updateDownloadMenuItems() and
     * updateGotoTrackItem() change later. The final call hands the inflater and menu to the base
     * activity's own menu setup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // findItem returns null for ids the menu lacks, and the helpers check for that.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The inner null check repeats the outer one, so its block always runs when the outer
        // block does.
        if (shareEnabled) {

            // always show the share item in the toolbar

            final MenuItem sharedItem = menu.findItem(R.id.share);
            if (sharedItem != null) {
                sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (sharedItem != null) {
                    sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharedItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With sharing off, the share item is removed from the menu entirely instead of being
            // hidden.
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The activity has no extra teardown here. Unbinding and receiver removal already happen
        // in onStop.
        super.onDestroy();
    }

    /**
     * Handles a new intent for the running instance. The stored intent is replaced so later
     * getIntent() calls in onStart see the new TRACK_INDEX.
     */
    @Override
    public void onNewIntent(Intent intent) {

        if (intent != null) {

            setIntent(intent);

            // The field is replaced only when the manager has a playlist, so a null result keeps
            // the old one.
            Playlist p = Podcast_1585843490_2524644097_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }

            // sync with new track specified (if any)
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing extra yields -1 and keeps the shown track. Any other index goes through
            // showTrack(), which ignores an index with no item.
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * Handles the options menu. Cancel, delete, download, rewind and stop match context menu ids
     * 13, 19, 12, 18 and 17, including the queued fallbacks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            // As in the context menu, a cancel made while the cache service is unbound has no
            // effect.
            case R.id.cancel_download: // Cancel Download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {

                    // cache service must be starting, queue up the delete item

                    i = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {

                    // cache service must be starting, queue up the download item

                    i = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", getCurrentFile());
                    i.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index. It shows a toast when there is no
                // playlist or no current track.
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                // After returning, onStart reads the default play mode again, so a change made
                // there applies the next time this screen starts.
                startActivity(new Intent(Podcast_1585843490_2524644097_Episode.this, PodcastPreferences.class));
                return true;
            case R.id.rewind:
                if (isPlaylistPlaying()) {

                    // isPlaylistPlaying() ensures audioService is non-null for this seek.
                    audioService.seekTo(0);

                    // update cache progress

                    if (audioCacheService != null && playlist != null) {
                        // The saved position is reset for the playlist's current item, which
                        // matches the track the service plays.
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null) {
                            audioCacheService.setItemSize(ai.uri, 0);
                        }
                    }

                    // if current file selected, make sure seekBar is also updated

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.share: {
                // The shared text comes from the shown item: its title, then a bracket with
                // whichever of artist, album and parsed date exist, then its uri. For example,
                // title "Ep 5", no artist, album "Season 2" and no date give "Ep 5 (Season 2) "
                // followed by the uri.
                String shareText = "";
                // Get details of current file for sharing
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        String itemTitle = ai.title;

                        String artist = ai.artist;
                        String album = ai.album;
                        String pubDate = ai.pubDate;

                        // An empty string counts as missing, just as null does.
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        // Commas separate parts only after the first one, so the bracket never
                        // starts with ", ".
                        if (hasArtist || hasAlbum || hasPubDate) {
                            itemTitle += " (";
                            if (hasArtist) {
                                itemTitle += artist;
                                if (hasAlbum) {
                                    itemTitle += ", " + album;
                                }
                                if (hasPubDate) {
                                    // A date that DateParser cannot read is left out, and no comma
                                    // is added for it.
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemTitle += album;
                                if (hasPubDate) {
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date d = DateParser.parse(pubDate);
                                if (d != null) {
                                    itemTitle += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }
                        // A single space separates the formatted title from the item's uri.
                        shareText = itemTitle + " " + ai.uri;
                    }
                    title = shareText;
                }

                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                // The title is inserted into the listening_to format string, and the chooser
                // receives it as plain text.
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(i);
                return true;
            }
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    // stop the running service only
                    startService(new Intent(AudioService.ACTION_STOP, null,
                            getApplicationContext(), AudioService.class));
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs before the options menu is shown and again after every supportInvalidateOptionsMenu()
     * call, so it decides the final visibility of the items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // only show the "current track" item if they are playing from a playlist

        if (gotoTrackItem != null) {
            // Needs a bound service for the playlist match, so before binding, Go to current track
            // stays hidden.
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // For example, with the service on index 3 of this playlist, the item is visible
                // while index 1 is shown and hidden while index 3 is shown.
                gotoTrackItem.setVisible(isCurrentPlaylist && index != -1 && index != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // if current file selected, check if it is downloadable

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            // Download items are considered only when downloads are enabled, the cache service is
            // bound and a playlist exists. In every other case, all three are hidden below.
            String uri = getCurrentFile();
            boolean downloadable = false;
            AudioItem ai = playlist.getItem(trackIndex);
            // downloadable means a downloadable item that is not yet in the cache. It gates
            // Download and Cancel, but not Delete.
            if (ai != null && ai.isDownloadable() && !audioCacheService.isDownloaded(uri)) {

                downloadable = true;

            }

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                // Here Cancel is shown for QUEUED as well as DOWNLOADING.
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                // Delete is shown only for downloadable items that are already downloaded.
                deleteItem.setVisible(ai != null && ai.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile()));
            }
        } else {
            // With downloads disabled or the cache unbound, no download item is offered.
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
        // Saving happens even when trackIndex is -1, so onCreate can always read "Track" back.
        super.onSaveInstanceState(outState);

        // save the track index

        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // Loads the playlist and shows a track, requests both service bindings, registers the
        // receivers and sets up the seek bar. Binding completes later in the connection callbacks,
        // so code here still sees the service references from before.
        super.onStart();

        // try to load current playlist if we don't already have one

        if (playlist == null) {
            // A playlist kept from a previous start, or set by onNewIntent, is not replaced.
            playlist = Podcast_1585843490_2524644097_PlaylistManager.getCurrentPlaylist();
        }

        // restore local state if needed, showTrack() will indirectly call syncWithService() if trackIndex is valid

        if (playlist != null) {

            int index;
            // A track already chosen, by restore, onNewIntent or an earlier start, takes priority
            // over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {

                // checks to see if a track is being requested via intent

                Intent i = getIntent();
                // The intent's TRACK_INDEX is used only when no track was chosen yet. -1 means no
                // track requested.
                if (i != null) {
                    index = i.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // identify the player mode just in case it has changed

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind to the audio service.  This will cause onServiceConnected() to get called when the audio service is bound.

        if (!serviceBound && !bindingAudio) {
            // Set before bindService, so a second onStart before the callback does not bind twice.
            bindingAudio = true;

            // ACTION_START is the action of the bind intent. With BIND_AUTO_CREATE, binding
            // creates the service if it is not running.
            Intent i = new Intent(AudioService.ACTION_START, null,
                    getApplicationContext(), AudioService.class);

            // let the audio service know of player type being used

            i.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);

            // onServiceConnected in audioServiceConnection runs later, once the service is bound,
            // and syncs the playlist and seek bar.
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to the cache service so we can manage downloads along the way

        if (!cacheBound && !cacheStarting) {
            // Marks the bind as in progress so neither branch runs again until the callback or
            // onStop.
            cacheStarting = true;

            // use startService to ensure service stays running even if no bindings
            Intent i = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the service as well as binding keeps it running after onStop unbinds.
            startService(i);

            // cacheServiceConnection then switches to the shared cache file, loads this podcast's
            // cache file and refreshes the status for the shown track.
            bindService(i, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheBound && audioCacheService != null) {

            // switch to the shared cache file

            audioCacheService.switchTo("audio_cache.dat");

            // load the cache file of this podcast

            audioCacheService.ensureLoaded("Podcast_1585843490_2524644097_cache.dat");
        }

        // receiver to get state info from AudioService

        if (audioReceiver == null) {
            // Registered only while the field is null. onStop unregisters each receiver and nulls
            // it, so every start registers exactly one of each.
            IntentFilter iFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            iFilter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            iFilter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            iFilter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
            iFilter.addAction(AudioService.BROADCAST_ERROR);
            // Adding CATEGORY_DEFAULT to the filter means broadcasts must carry only categories in
            // the filter to match.
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }

        // receiver to get download progress from the file downloader

        if (fileDownloaderReceiver == null) {
            // Download progress, completion, cancellation and errors from the downloader are all
            // filtered by the shown track's uri in the receiver.
            IntentFilter iFilter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
            iFilter.addAction(FileDownloader.BROADCAST_PROGRESS);
            iFilter.addAction(FileDownloader.BROADCAST_CANCELLED);
            iFilter.addAction(FileDownloader.BROADCAST_ERROR);
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, iFilter);
            }
        }

        // register this now so event will be picked up even if cache isn't bound

        if (audioCacheReceiver == null) {
            // Registered whether or not the cache is bound, so a LOADED broadcast sent while
            // binding is still received.
            IntentFilter iFilter = new IntentFilter("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            iFilter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            iFilter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            iFilter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.DELETED");
            iFilter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            iFilter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.ERROR");
            iFilter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.LOADED");
            iFilter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, iFilter);
            }
        }

        // resume the seekbar (UI) progress

        setupSeekBar();
    }

    @Override
    public void onStop() {
        // Undoes what onStart set up: it saves the cache, unbinds both services, unregisters the
        // receivers and drops view references.
        super.onStop();

        // triggers cache service to save changes

        AudioCacheService.requestSaveCache(this, audioCacheService);

        // disconnect stream service
        if (serviceBound || bindingAudio) {
            // Clearing the flags lets the next onStart() bind again; a pending bind is undone too.
            unbindService(audioServiceConnection);

            // Clearing both flags lets the next onStart bind again.
            serviceBound = false;
            bindingAudio = false;
            audioService = null;
        }

        // disconnect cache service

        if (cacheBound || cacheStarting) {
            // Unbinding leaves the cache service running because onStart also started it with
            // startService.
            unbindService(cacheServiceConnection);

            // Both flags are reset, so the next onStart starts and binds the cache service again.
            cacheBound = false;
            cacheStarting = false;
            audioCacheService = null;
        }

        // remove the receivers

        if (audioReceiver != null) {
            // Each receiver is unregistered and nulled, which lets onStart register a fresh one.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // clean up references to UI controls as activity is stopping.  They will be looked up again as needed.

        statusText = null;
        // With seekBar and audioService both null, a pending progressUpdater run does nothing and
        // does not post itself again.
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int title) {

        // -1 means no background swatch. The title color is still applied below, and a -1 title
        // makes applyThemeColor() fall back to the theme.
        if (bg != -1) {

            // The stored color is applied to the controls container and to the episode header when
            // each is found.
            toolbarColor = bg;

            // update the background of various views if needed

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        // The toolbar title color tints the play and pause icons and the status and time texts.
        applyThemeColor(title);
    } // onToolbarSwatchReady()

    @Override
    protected void setContentView() {
        // Sets the layout that contains the controls stub, seek bar, texts and ad container.
        setContentView(R.layout.audio_episode_main);
    } // setContentView()

    /**
     * Class to manage play clicks
     */
    final class PlayClickListener implements View.OnClickListener {
        /**
         * Plays the shown track in the preferred play mode and records a Play event.
         * updatePlayControls() also sets this listener on the buttons view while nothing plays.
         */
        @Override
        public void onClick(View v) {
            // playerMode is the preference read in the latest onStart.
            playCurrentTrack(playerMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1585843490_2524644097");
        }
    } // PlayClickListener

    /**
     * Class to manage pause clicks
     */
    final class PauseClickListener implements View.OnClickListener {
        /**
         * Pauses only if the service is playing this playlist at the shown track.
         * updatePlayControls() sets this listener on the buttons view while playing.
         */
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    } // PauseClickListener

    /**
     * Receiver to monitor intents from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles player broadcasts. State changes update the controls and status, position
         * changes move the seek bar and save the position, and track changes follow the service to
         * its new track.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The update counts as ours only for player type 2, when the playlist's current index
            // equals the shown track and the broadcast item matches the current item. Any other
            // state change resets the seek bar and controls to not playing.
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                String newState = intent.getStringExtra(AudioService.EXTRA_STATE);
                int playerType = intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
                AudioItem ai = intent.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);

                //
                // Update the status if this is the player of interest and it's the current item...
                //

                boolean isSamePlaylist = playerType == 2 &&
                        playlist != null && ai != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        ai.matches(playlist.getCurrentItem());

                // If the service has moved to another track, the else branch below resets this
                // screen's controls.
                if (isSamePlaylist) {

                    // newState must be a PlayerState constant name, because Enum.valueOf throws
                    // for any other string.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(newState);
                    updatePlayControls(state == AudioService.PlayerState.Playing);

                    //
                    // If it's presently playing this item, use that as the status...
                    //
                    if (state == AudioService.PlayerState.Playing) {

                        // setupSeekBar() reads the live duration and position and starts
                        // progressUpdater while playing.
                        setupSeekBar();
                        stopBlinking();

                        // A cache state such as DOWNLOADED or STREAMING wins over the plain label,
                        // and NONE falls back to PLAYING.
                        CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);

                        setStatusState(cacheState);
                    } else if (state == AudioService.PlayerState.Paused) {
                        // The current time text blinks while paused, and stopBlinking() restores
                        // it in every other state.
                        startBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        // The seek bar goes back to 0 when playback stops, and the status label
                        // comes from the cache or STOPPED.
                        resetSeekBar();
                        stopBlinking();

                        CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);

                        setStatusState(cacheState);
                    } else if (state == AudioService.PlayerState.Preparing) {
                        // Preparing leaves the status unchanged unless the item is downloadable
                        // and not yet cached. In that case it shows the buffering message.
                        stopBlinking();

                        // message to user using current cache state

                        if (playlist != null) {
                            // The shown track is used here. It equals the current item, because
                            // isSamePlaylist required matching indexes.
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Checked again so the Go to current track item is refreshed only when
                    // playback is running.
                    if (AudioService.PlayerState.valueOf(newState) == AudioService.PlayerState.Playing) {

                        // show "goto current track" if needed

                        updateGotoTrackItem();
                    }
                } else {
                    // A broadcast about another player, playlist or track leaves this screen
                    // showing Play, a zero seek bar and no blinking.
                    resetSeekBar();
                    updatePlayControls(false);
                    stopBlinking();
                }

            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                // Position updater sends the current position of the media.
                String path = intent.getStringExtra(AudioService.EXTRA_FILE);

                // is this the current file?

                if (isCurrentFile(path)) {
                    // Only positions for the shown file are applied, and a missing extra counts as
                    // 0.
                    int seekPosition = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);

                    // move the seekbar to the UI

                    if (getSeekBar() != null) {
                        // getSeekBar() may find the view again after onStop cleared it.
                        seekBar.setProgress(seekPosition);

                        // update the current time

                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }

                    // save the streaming position to the cache

                    if (audioCacheService != null) {
                        // The position is stored as the cache item's size, which
                        // restoreSeekProgress() and setupSeekBar() read back to resume there.
                        audioCacheService.setItemSize(path, seekPosition);
                    }
                }
            } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // nothing on this screen shows the now playing text
            } else if (AudioService.BROADCAST_TRACK_CHANGED.equals(action)) {
                // -1 when the extra is missing, which showTrack() ignores if the playlist has no
                // item at that index.
                int index = intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1);
                // Follows the service to its new track on this playlist. showTrack() ignores an
                // index for which the playlist has no item.
                if (index != trackIndex && isPlaylistPlaying()) {
                    showTrack(index);
                }
            } else if (AudioService.BROADCAST_ERROR.equals(action)) {

                // The error status is shown only while the service is bound, whatever track the
                // error is about.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receiver to monitor intents from the file downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Shows progress, cancellation and errors from the file downloader for the shown file
         * only, comparing each broadcast's source uri with getCurrentFile().
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Progress broadcasts with a missing or empty uri are ignored.
            if (FileDownloader.BROADCAST_PROGRESS.equals(action)) {

                // identify which file this is regarding

                String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);

                // ignore if not current file

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Missing extras count as 0 bytes. A total of 0 means the size is unknown
                        // and takes the byte-count-only branch.
                        long progress = intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0);

                        // For example, 512000 of 1024000 bytes gives the "x of y" message and a
                        // visible bar. When the progress reaches the total, the bar is hidden.
                        if (total > 0) {
                            setStatusMessage(TimeFormatter.formatRangeProgressText(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // The long byte counts are converted to the bar's int units, and the
                            // same conversion is used for max and progress so their ratio is kept.
                            int cp = TimeFormatter.toProgressUnits(progress);
                            int ct = TimeFormatter.toProgressUnits(total);

                            // show the download progress bar while the download is incomplete

                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(ct);
                                downloadProgress.setProgress(cp);
                                // The bar is visible only while the converted progress is below
                                // the converted total.
                                downloadProgress.setVisibility(cp < ct ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // With no total, only the downloaded amount is shown and the progress
                            // bar is left as it is.
                            setStatusMessage(TimeFormatter.formatProgressText(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Progress can change the cache state, so the download menu items are
                        // rechecked on each update.
                        updateDownloadMenuItems();
                    }
                }
            } else if (FileDownloader.BROADCAST_CANCELLED.equals(action)) {
                // A cancelled download shows the CANCELLED label, hides the bar and refreshes the
                // menu.
                String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if (FileDownloader.BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A non-empty error message is shown inside the error_message format.
                        // Otherwise the generic ERROR label is used.
                        String msg = intent.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
                        if (msg != null && msg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, msg));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }

                        // The progress bar is hidden after any error for the shown file.
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receiver to monitor changes made to the AudioCacheService backlog
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Follows the cache service's backlog: loading of cache files, download start, completion,
         * deletion, cancellation, errors and status changes for the shown file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED is about a cache file rather than a track, so it carries a filename instead
            // of a uri.
            if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {

                // update menu options once one of our cache files has loaded

                String filename = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FILENAME");
                // Only the shared cache file and this podcast's cache file, the two that onStart
                // and cacheServiceConnection load, refresh the menu.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1585843490_2524644097_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // The start of a download for the shown file can change which download items
                // apply.
                String fromUri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "rene.descartes.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // only update downloaded status if it is the current file being referred to

                String fromUri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike. The bar is hidden, the status
                // becomes DOWNLOADED and the cache entry is updated.
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The bar is hidden even if no progress broadcast ever showed it.
                        hideDownloadProgress();

                        updateDownloadMenuItems();
                        setStatusState(CacheItem.CacheState.DOWNLOADED);

                        // The cache entry is updated only while the cache is bound and a playlist
                        // exists.
                        if (audioCacheService != null && playlist != null) {

                            int position = -1;
                            // -1 means no player position is available, because the service is
                            // unbound.
                            if (audioService != null) {
                                position = audioService.getPosition();
                            }

                            // use the player's current position, if available...
                            if (position != -1) {

                                // update to cache

                                audioCacheService.updateItem(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                // Without a player position, only the status is set and the saved
                                // position is left as it was.
                                audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {

                // A delete of the shown file shows a temporary message and toast, and a delayed
                // task puts back the real status afterwards.
                final String fromUri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // This message stays until the delayed task below replaces it.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // set the status back to normal after a delay

                        if (handler != null) {
                            // After 4500 ms the label returns to PLAYING or PAUSED from the
                            // player, or else to the cache status. The task reads the fields when
                            // it runs, so if onStop has nulled both services, it only refreshes
                            // the menu items.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The player's live state wins over the cache status while the
                                    // service is bound.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getItemStatus(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getItemStatus(getCurrentFile()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast uses the activity as context because the receiver's context
                        // may not be able to show it.
                        Toast.makeText(Podcast_1585843490_2524644097_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancel from the cache backlog shows the CANCELLED label and refreshes the
                // menu. Unlike the downloader's cancel, it does not hide the progress bar.
                final String fromUri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The error message extra has the same meaning as in the downloader
                        // receiver. An empty message shows the generic ERROR label.
                        String msg = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, msg));
                        } else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes name the file in a FILE extra instead of FROM_URI.
                final String filename = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        String state = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.STATUS");
                        if (state != null) {
                            // The STATUS extra must be a CacheState constant name, because valueOf
                            // throws for anything else.
                            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(state);
                            setStatusState(cacheState);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds an item in group 0 with order 0 unless the id is already present, so each id appears at
     * most once.
     */
    private static void addMenuItemIfAbsent(final ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * True when the playlist's current index equals the shown track. It does not consult the
     * service and is false with no playlist.
     */
    private boolean isCurrentTrack() {
        boolean isCurrent = false;
        if (playlist != null) {
            if (playlist.getCurrentIndex() == trackIndex) {
                isCurrent = true;
            }
        }
        return isCurrent;
    }

    /**
     * True whenever the service holds a playlist that matches this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    // true if the service plays this playlist at the shown track

    private boolean isCurrentTrackPlaying() {
        // isPlaylistPlaying() is evaluated first and && short-circuits, so audioService is
        // non-null when its trackIndex is read.
        return isPlaylistPlaying() && audioService.trackIndex == trackIndex;
    }

    /**
     * Always false while the cache is unbound. For example, NONE, QUEUED and CANCELLED pass, while
     * DOWNLOADED and PAUSED do not.
     */
    private boolean isStreamable(final String url) {
        // Only shows the stream option if the item is not streaming, downloading, downloaded, playing or paused
        if (audioCacheService != null) {
            // getItemStatus is read once, so every comparison below sees the same state.
            CacheItem.CacheState cacheState = audioCacheService.getItemStatus(url);
            return cacheState != CacheItem.CacheState.STREAMING
                    && cacheState != CacheItem.CacheState.DOWNLOADING
                    && cacheState != CacheItem.CacheState.DOWNLOADED
                    && cacheState != CacheItem.CacheState.PLAYING
                    && cacheState != CacheItem.CacheState.PAUSED;
        }
        return false;
    }

    /**
     * Drives the Cancel Download items in the context menu and onPrepareOptionsMenu, and is false
     * while the cache is unbound.
     */
    private boolean isQueuedOrDownloading(final String url) {
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getItemStatus(url);
            return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
        }
        return false;
    }

    /**
     * Differs from isStreamable(). A PAUSED or STREAMING file can still be downloaded, but a
     * QUEUED one cannot. False while the cache is unbound.
     */
    private boolean isDownloadable(final String url) {
        // Only show if file is not in the middle of downloading or already downloaded
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getItemStatus(url);
            return cacheState != CacheItem.CacheState.QUEUED
                    && cacheState != CacheItem.CacheState.DOWNLOADING
                    && cacheState != CacheItem.CacheState.DOWNLOADED
                    && cacheState != CacheItem.CacheState.PLAYING;
        }
        return false;
    }

    /**
     * Unlike isQueuedOrDownloading(), a QUEUED file is false here. updateDownloadMenuItems uses it
     * for the Cancel item.
     */
    private boolean isDownloading(final String url) {
        // Only show if file is downloading
        if (audioCacheService != null) {
            return audioCacheService.getItemStatus(url) == CacheItem.CacheState.DOWNLOADING;
        }
        return false;
    }

    /**
     * The length check keeps an empty path from matching when no track is shown, since
     * getCurrentFile() then also returns an empty string.
     */
    private boolean isCurrentFile(final String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    /**
     * The uri of the shown item, or an empty string with no playlist or no item at trackIndex.
     * Receivers compare broadcast uris against it.
     */
    private String getCurrentFile() {
        String s = "";
        if (playlist != null) {
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
                s = ai.uri;
            }
        }
        return s;
    }

    /**
     * Looked up again after onStop nulls the field. It returns null if the layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The seek bar's progress becomes the start position for playback and is saved to the cache.
     * Without a seek bar, playback starts at 0.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Looks up the view on first use and skips the text update if the layout lacks it.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(s);
        }
    }

    // starts the audio service with the given intent, binding to it first if needed

    private void startAudioService(Intent intent) {
        // The intent is delivered even while unbound. If not yet bound, the method binds and
        // returns, and the connection callback calls setupSeekBar().
        startService(intent);
        // bindingAudio is set here too, so onStart does not send a second bind while this one is
        // pending.
        if (!serviceBound) {
            bindingAudio = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        setupSeekBar();
    }

    // plays the shown track, from the cache, a local file or a stream

    private void playCurrentTrack(PlayMode mode) {
        // Does nothing without a playlist or with an invalid trackIndex. When bound, the service
        // receives this playlist and player type 2 first, so the ACTION_PLAY track index refers to
        // this playlist.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // While unbound, the playlist reaches the service later through
            // audioServiceConnection.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            // Remote downloadable non-live items go through the cache: a downloaded copy is
            // played, STREAM mode streams it, and any other mode downloads it with autoplay.
            // Local, raw-resource, live and non-downloadable items play directly in the else
            // branch.
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
                // Live streams and items that cannot be downloaded are played as they are, below.
                if (!ai.isLocalFile() && !ai.isRawResource() && !ai.isLiveStream() && ai.isDownloadable()) {
                    if (!ai.isLiveStream() && ai.isDownloadable()) {
                        if (audioCacheService != null) {
                            // A cached copy is played whatever the mode is.
                            if (audioCacheService.isDownloaded(ai.uri)) {
                                Intent i = new Intent(AudioService.ACTION_PLAY, null,
                                        getApplicationContext(), AudioService.class);
                                i.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
                                i.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
                                // Playback starts at the seek bar position, which is saved to the
                                // cache so reopening the track resumes there.
                                int position = getSeekPosition();
                                i.putExtra(AudioService.EXTRA_SEEK_TO, position);
                                audioCacheService.setItemSize(ai.uri, position);
                                // STREAMING is shown only if the service's current item is this
                                // file and it is streaming; otherwise the label is PLAYING.
                                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAudioService(i);
                                return;
                            }
                            // In STREAM mode, a not-yet-cached file is played from the network
                            // through the same ACTION_PLAY intent.
                            if (mode == PlayMode.STREAM) {
                                Intent i = new Intent(AudioService.ACTION_PLAY, null,
                                        getApplicationContext(), AudioService.class);
                                i.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
                                i.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
                                int position = getSeekPosition();
                                i.putExtra(AudioService.EXTRA_SEEK_TO, position);
                                audioCacheService.setItemSize(ai.uri, position);
                                // This reverses the check above: PLAYING is shown only if the
                                // service is already playing this file from the cache; otherwise
                                // the label is STREAMING.
                                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
                                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudioService(i);
                                return;
                            }
                            // Other modes download first. A file that is QUEUED, DOWNLOADING or in
                            // state PLAYING makes isDownloadable() false, so nothing starts.
                            if (isDownloadable(ai.uri)) {
                                String url = ai.uri;
                                if (url != null && url.length() > 0) {
                                    // Downloads need storage; without it a toast is shown and
                                    // nothing starts.
                                    if (NetworkState.isStorageAvailable()) {
                                        audioCacheService.setItemSize(ai.uri, getSeekPosition());
                                        // The PendingIntent starts playback of this track when the
                                        // download completes. A false return means the download
                                        // did not start.
                                        if (!audioCacheService.startDownload(url, false, true, Podcast_1585843490_2524644097.createPlayPendingIntent(
                                                this, playlist, trackIndex, ai.title, IdGenerator.nextId()))) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        // Returns after a download attempt whether it started or
                                        // not.
                                        return;
                                    }
                                    // Reached only when storage is unavailable, after which the
                                    // return below ends the method.
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                // An empty uri also ends here, and no message is shown.
                                return;
                            }
                        } else {
                            // Without a bound cache service, no remote downloadable item can be
                            // played, streamed or downloaded from here.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Direct play sends the same ACTION_PLAY intent but skips every cache check.
                    Intent i = new Intent(AudioService.ACTION_PLAY, null,
                            getApplicationContext(), AudioService.class);
                    i.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
                    i.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
                    int position = getSeekPosition();
                    i.putExtra(AudioService.EXTRA_SEEK_TO, position);
                    // The position is saved only when the cache is bound, and the status is
                    // PLAYING either way.
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(ai.uri, position);
                    }
                    setStatusState(CacheItem.CacheState.PLAYING);
                    startAudioService(i);
                }
            }
        }
    }

    // shows the details of the given track

    private void showTrack(int index) {
        // Fills the detail views for one item and makes it the shown track, then refreshes the
        // status, seek bar, menus and service state. An index with no item leaves everything
        // unchanged.
        if (playlist != null) {
            AudioItem ai = playlist.getItem(index);
            if (ai != null) {
                // Set before any helper below, since they all read trackIndex or getCurrentFile().
                trackIndex = index;

                // update title and description

                String title = ai.title;
                String description = ai.description;

                String pubDate = "";
                // A date that parses is shown as a relative phrase measured from now. An
                // unparseable date is shown as it is, and an empty one hides the date view.
                if (ai.pubDate != null && ai.pubDate.length() > 0) {
                    Date d = DateParser.parse(ai.pubDate);
                    Date today = new Date();

                    // converts the date to a worded description

                    if (d != null) {

                        // MINUTE_IN_MILLIS sets the smallest unit the relative phrase uses, and
                        // the flags abbreviate it.
                        pubDate = DateUtils.getRelativeTimeSpanString(d.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // Unparseable text is still shown as it is rather than dropped.
                        pubDate = ai.pubDate;
                    }
                }

                String artist = "";

                TextView titleView = findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView v = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based. For example, trackIndex 0 in a playlist of 12
                    // is passed as 1 and 12.
                    String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (v != null) {
                        v.setText(text);
                        v.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                v = findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (v != null) {
                        v.setText(pubDate);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                v = findViewById(R.id.description_text);
                if (v != null) {
                    // A null description shows the no_description text, but an empty one is shown
                    // as it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    v.setText(description);
                }

                TextView heading = findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                v = findViewById(R.id.artist_text);

                if (artist != null && artist.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(artist);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                // The status label is filled from the cache, or left unchanged while the cache is
                // unbound.
                updateCacheStatus(ai.uri);

                // hide the progress bar if not currently downloading

                if (getCacheState(ai.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // update the total time text

                if (ai.duration > 0) {
                    // Duration is set only when positive, so the previous total text remains for
                    // items without one.
                    setTotalTimeText(TimeFormatter.formatDuration(ai.duration));

                    // update the seekbar maximum if needed

                    if (getSeekBar() != null) {
                        // The seek bar max is the duration times 1000. For example, a duration of
                        // 1800 gives a max of 1800000. setupSeekBar() later replaces it with the
                        // service's duration for the playing track.
                        seekBar.setMax(ai.duration * 1000);
                    }
                }

                // restore the seekbar progress if needed, after the maximum so it is not cut down

                restoreSeekProgress(ai.uri);

                // show "goto current track" if needed

                updateGotoTrackItem();

                // update the download menu state if needed

                updateDownloadMenuItems();

                // sync with service if there

                syncWithService();

                getActivityTitleForAnalytics();
                // The category combines the podcast title, found by sourceId, with the track title
                // as the label.
                Analytics.trackEvent("Podcast (" + ActivityUtils.getTitle(this, sourceId) + ")", "Show Track", title);

            }
        }
    }

    /**
     * Tints the play and pause icons and the time, status, track and date texts. -1 uses the
     * toolbar theme's primary color, and any other value is used as given.
     */
    private void applyThemeColor(int color) {

        // If the theme attribute does not resolve to a resource, statusColor keeps its previous
        // value, at first the field's default.
        if (color == -1) {

            int res = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // A zero resource means the attribute is not set in the theme.
            if (res != 0) {
                color = ThemeUtils.resolveThemeValue(this, res);
                color = ThemeUtils.getPrimaryColor(color);
                statusColor = color;
            }
        } else {
            statusColor = color;
        }

        ImageView v = findViewById(R.id.play);
        if (v != null) {
            // SRC_IN paints the icon in the color while keeping the icon's own shape and alpha.
            v.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }

        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }

        // specific cases where a theme color is used in the layout design

        TextView t = findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(statusColor);
        }
        t = findViewById(R.id.status_text);
        if (t != null) {
            t.setTextColor(statusColor);
        }
        t = findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(statusColor);
        }
        t = findViewById(R.id.track_text);
        if (t != null) {
            t.setTextColor(statusColor);
        }

        t = findViewById(R.id.date_text);
        if (t != null) {
            t.setTextColor(statusColor);
        }
    }

    // pauses the play back if it is running for the current track

    private void pausePlayback() {

        // only pause current file if listed as current file

        if (audioService != null && playlist != null) {
            // The same playlist and track check as isCurrentTrackPlaying(). Pausing another track
            // of the playlist is not possible from this screen.
            boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            if (isCurrentPlaylist && audioService.trackIndex == trackIndex) {

                // update cache status as pausing

                if (audioCacheService != null) {
                    // The cache entry is marked PAUSED before the pause intent is sent.
                    audioCacheService.setItemStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }

                // pause the running service if it is this one

                startService(new Intent(AudioService.ACTION_PAUSE, null,
                        getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Looks up the bar on first use and hides it. The next progress broadcast for the shown file
     * can show it again.
     */
    private void hideDownloadProgress() {

        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Brings the three download items in line with the cache state of the shown track. The menu is
     * invalidated only when a visibility really changed, which makes onPrepareOptionsMenu run
     * again and apply its own rules.
     */
    private void updateDownloadMenuItems() {
        boolean hasChanges = false;

        if (audioCacheService != null && playlist != null) {

            // An empty uri, when no item is shown, still reaches the cache checks. The null ai
            // check below keeps Delete hidden then.
            String uri = getCurrentFile();

            boolean downloadable = false;
            AudioItem ai = playlist.getItem(trackIndex);
            // As in onPrepareOptionsMenu, downloadable means a downloadable item not yet in the
            // cache.
            if (ai != null && ai.isDownloadable() && !audioCacheService.isDownloaded(uri)) {

                downloadable = true;

            }

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean visible = downloadable && isDownloadable(uri);
                // Comparing with the current visibility avoids rebuilding the menu on every
                // progress broadcast.
                if (wasVisible != visible) {
                    downloadItem.setVisible(visible);
                    hasChanges = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // Cancel is shown only while downloading; here a QUEUED file does not show it.
                boolean visible = downloadable && isDownloading(uri);
                if (wasVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    hasChanges = true;
                }
            }

            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                // Delete is independent of downloadable and needs only a downloadable item that is
                // already in the cache.
                boolean visible = ai != null && ai.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile());
                if (wasVisible != visible) {
                    deleteItem.setVisible(visible);
                    hasChanges = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                hasChanges = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                hasChanges = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                hasChanges = true;
            }
        }
        // Invalidation causes the menu to be prepared again, which calls onPrepareOptionsMenu.
        if (hasChanges) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows pause while playing and play otherwise, and points the buttons view's click at the
     * matching listener, so a tap anywhere on it toggles playback.
     */
    private void updatePlayControls(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // Re-pointed on every call, so the buttons view always does the opposite of the
            // current state.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(!playing ? View.VISIBLE : View.GONE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void syncWithService() {
        // Brings the controls and status in line with the bound service's live state. It is called
        // from showTrack() and does nothing while unbound.
        if (audioService != null) {
            // The service's state belongs to this track only when it plays this playlist there.
            if (!isCurrentTrackPlaying()) {
                updatePlayControls(false);
                stopBlinking();
                return;
            }
            // Handle the status icons and track slider when not playing media.
            boolean isPlaying = audioService.isPlaying();
            // The pause button is shown only while the service reports playing, even in the
            // Preparing state.
            updatePlayControls(isPlaying);

            // The per-state handling matches the STATE_CHANGED branch of AudioServiceReceiver, but
            // reads the state directly from the service.
            AudioService.PlayerState state = audioService.getPlayerState();
            if (state == AudioService.PlayerState.Playing) {

                setupSeekBar();
                stopBlinking();

                CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);

                setStatusState(cacheState);
            } else if (state == AudioService.PlayerState.Paused) {
                startBlinking();

                setStatusState(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                stopBlinking();

                CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);

                setStatusState(cacheState);
            } else if (state == AudioService.PlayerState.Preparing) {
                stopBlinking();

                // message to user using current cache state

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Buffering is shown only for downloadable items not yet in the cache, and a
                    // null cache counts as not cached.
                    if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    // shows the label of the given cache state

    private void setStatusState(CacheItem.CacheState cacheState) {

        // STOPPED and READY clear the text. Every other state shows its own label.
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // For example, after playback stops the text is empty rather than showing a "stopped"
            // label.
            if ((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    // shows new state text

    private void setStatusMessage(String msg) {
        // Shows free text such as progress, buffering or error messages in place of a state label.
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    // restores the seekbar to the position saved in the cache

    private void restoreSeekProgress(String filename) {
        // Does nothing while the cache is unbound. cacheServiceConnection calls it again once the
        // cache service is bound.
        if (audioCacheService != null) {

            // resume the progress

            int position = audioCacheService.getItemSize(filename);
            // A position of 0 or less resets the bar to 0 and shows the formatted zero time.
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            } else if (getSeekBar() != null) {
                // Without a saved position the track starts at 0, not where the last one was.
                seekBar.setProgress(0);
                setCurrentTimeText(TimeFormatter.formatTime(0));
            }
        }
    }

    private void updateCacheStatus(String filename) {
        // Does nothing while the cache is unbound.
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getItemStatus(filename));
        }
    }

    private void updateGotoTrackItem() {
        // Unlike onPrepareOptionsMenu, this compares the shown track with the playlist's own
        // current index. For example, with current index 2 and shown track 5, the item becomes
        // visible.
        if (gotoTrackItem != null) {

            boolean visible = gotoTrackItem.isVisible();
            // trackIndex -1 means no track is shown, and then the item stays hidden.
            boolean canBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();


            // The menu is rebuilt only when the visibility actually changes.
            if (visible != canBeVisible) {
                gotoTrackItem.setVisible(canBeVisible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    private CacheItem.CacheState getCacheState(final String url) {
        // Returns NONE while the cache is unbound, so callers cannot tell "unbound" from "unknown
        // item".
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getItemStatus(url);
        }
        return cacheState;
    }

    private CacheItem.CacheState resolveCacheState(final String url, CacheItem.CacheState defaultCacheState) {
        // falls back to the given state when the cache has no state for the item
        CacheItem.CacheState cacheState = getCacheState(url);
        // For example, NONE with a default of PLAYING gives PLAYING, while DOWNLOADED stays
        // DOWNLOADED.
        if (cacheState == CacheItem.CacheState.NONE) {
            cacheState = defaultCacheState;
        }
        return cacheState;
    }

    // blinks the current time text while paused

    private void startBlinking() {
        // Starts the blink timer, which toggles the current time text on each tick.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The time text is made visible after stopping, so a blink that stopped while hidden does
        // not leave it invisible.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // updates the current progress

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Posts itself every 1000 ms while the service plays. A pause stops the reposting
            // after one last update, and after onStop the null seekBar and audioService end it.
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {

                    // Only the shown track's position is written. If the service plays another
                    // track, the runnable keeps reposting without touching the bar.
                    boolean isSamePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
                    boolean isSameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;

                    if (isSameTrack) {
                        int position = audioService.getPosition();
                        // A position of 0 or less shows 0:00.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    // The next run is posted only while playing, so a paused track updates once
                    // and stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current time text between visible and invisible. startBlinking() and
     * stopBlinking() control the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Before the time text has been looked up, ticks do nothing.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // used to synchronize state of UI and cache to service we're subscribed too

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Takes the cache service from the binder and marks it bound. Once the service reference
        // is live, it loads the cache files and refreshes the status, seek bar and menus for the
        // shown track.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // serviceRef.get() can return null. Then cacheBound is still set but nothing else
            // runs.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            // onStart's else-if branch relies on this flag to reload the cache files on later
            // starts without binding again.
            cacheBound = true;

            if (audioCacheService != null) {

                // switch to the shared cache file

                audioCacheService.switchTo("audio_cache.dat");

                // load the cache file of this podcast

                audioCacheService.ensureLoaded("Podcast_1585843490_2524644097_cache.dat");

                // update the current file with the correct cache status

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {

                        // update current file status

                        updateCacheStatus(item.uri);

                        // resume the progress

                        boolean isSameTrack = false;
                        // While unbound, isSameTrack stays false and the saved position is
                        // restored.
                        if (audioService != null) {
                            isSameTrack = playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        }

                        // only set the position if it is not the same track

                        if (!isSameTrack) {
                            restoreSeekProgress(item.uri);
                        }
                    }

                    // The menu is refreshed whenever a playlist exists, even if no item is shown.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the connection is lost rather than on unbind. onStop clears the flags
            // itself.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Takes the audio service from the binder. It then decides whether this screen adopts
            // the service's playlist or hands its own to the service, and refreshes the seek bar
            // and menu.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();

            // A null reference leaves serviceBound false, so later actions treat the service as
            // unbound.
            if (audioService == null) { // service is gone...
                return;
            }

            // bindingAudio is left as it is. onStop clears both flags.
            serviceBound = true;

            // Runs before the playlist sync below, so it compares against the service's current
            // playlist.
            setupSeekBar();

            if (playlist != null) {

                // An empty service playlist is treated like none and replaced with this screen's
                // playlist.
                Playlist svcPlaylist = audioService.getPlaylist();

                // attempt to show the current state of the playlist from the service

                if (svcPlaylist != null && svcPlaylist.size() != 0) {

                    // restore the local playlist from service on this track if it is current

                    if (playlist.matches(svcPlaylist)) {
                        // When the playlists match, the service's instance is adopted so its
                        // current index and player state are shared.
                        playlist = svcPlaylist;
                    } else if (svcPlaylist.playerState != AudioService.PlayerState.Preparing &&
                                svcPlaylist.playerState != AudioService.PlayerState.Playing &&
                                svcPlaylist.playerState != AudioService.PlayerState.Paused) {

                        // assume a new playlist we now need to enforce

                        audioService.setPlaylist(playlist);
                        // A different playlist is pushed to the service only when it is not
                        // preparing, playing or paused. Playback of another playlist is not
                        // interrupted.
                        audioService.playerType = 2;
                    }
                } else {

                    // set new playlist

                    audioService.setPlaylist(playlist);
                    // The player type is set with the playlist; the state receiver checks for type
                    // 2.
                    audioService.playerType = 2;
                }

                // The menu is rebuilt so Go to current track reflects the synced playlist.
                supportInvalidateOptionsMenu();

                // blink the time if this track is paused in the service

                if (audioService != null) {
                    // The time blinks only if the service is paused on the shown track and its
                    // current item matches.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlayerState.Paused) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null && ai.matches(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {

                // see if there is a playlist in the service we should restore

                Playlist svcplaylist = audioService.getPlaylist();
                // With no local playlist, the service's playlist is adopted only if it is
                // non-empty and was set with player type 2.
                if (svcplaylist != null && svcplaylist.size() > 0 && audioService.getPlayerType() == 2) {

                    // check if the service is currently playing this type of playlist

                    String className = Podcast_1585843490_2524644097_Episode.this.getClass().getName();
                    // The service's playlist must name this activity class, either in full or by a
                    // part of its name.
                    if (className.equals(svcplaylist.className) || className.contains(svcplaylist.classNamePart)) {
                        playlist = svcplaylist;

                        // Shows the track the service is on.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the connection is lost rather than on unbind. bindingAudio is left as it
            // is.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Field initializers run when the activity is constructed, so both listeners exist before
     * onCreate attaches them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // resets the current track seekbar to 0

    private void resetSeekBar() {
        // Looks up the bar if needed, then resets both the bar and the time text to 0.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text is reset even when the layout has no seek bar.
        setCurrentTimeText("0:00");
    }

    // sets up the seekBar...

    private void setupSeekBar() {

        // lookup seekBar if needed

        seekBar = findViewById(R.id.seekbar);
        // For the track the service plays and has ready, the bar takes the live duration and
        // position and progressUpdater starts while playing. Otherwise the bar shows the position
        // saved in the cache. Without a bound service or a seek bar, nothing is changed.
        if (seekBar != null && audioService != null) {

            // Matching the playlist and the service's trackIndex is the same test as
            // isCurrentTrackPlaying().
            boolean isSamePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
            boolean isSameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;

            // only set the position if the audio is currently prepared and the index is the same

            if (audioService.isReady() && isSameTrack) {
                // The service's duration replaces the max that showTrack() derived from the item.
                seekBar.setMax(audioService.getDuration());

                // A position of 0 or less shows 0:00 instead of a formatted position.
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);

                    // update the current time

                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                }

                // A duration of 0 or less shows 0:00 as the total.
                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                // Each call during playback posts another progressUpdater run.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {

                // resume from the cache if available

                AudioItem ai = null;
                // The saved position is used when the service plays another track or is not ready.
                if (playlist != null) {
                    ai = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && ai != null) {
                    // The cache item's size holds the position saved by position broadcasts and
                    // user seeks.
                    int progress = audioCacheService.getItemSize(ai.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache or an item, only the bar is reset, and the time text is left
                    // as it was.
                    seekBar.setProgress(0);
                }
            }

            // Replaces any earlier listener. Only user drags are handled, so progress set by code
            // does not cause a seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // User is changing the position
                    if (fromUser && audioService != null) {
                        // A drag seeks the service only when it is on this playlist and track.
                        boolean isSamePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
                        boolean isSameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;

                        // only seek the service if it is playing this track

                        if (isSameTrack) {
                            // Seeks the service while it is playing or paused on this track.
                            audioService.seekTo(progress);
                        }

                        // update the current time

                        setCurrentTimeText(TimeFormatter.formatTime(progress));

                        // track the position in the cache

                        if (audioCacheService != null) {
                            // The position is saved even when nothing plays, so the next Play
                            // starts from the dragged position through getSeekPosition().
                            audioCacheService.setItemSize(getCurrentFile(), progress);
                        }
                    }
                }
            });

            // The pause button is shown only if the service is playing the shown track.
            updatePlayControls(audioService.isPlaying() && isSameTrack);
        }
    }
}
