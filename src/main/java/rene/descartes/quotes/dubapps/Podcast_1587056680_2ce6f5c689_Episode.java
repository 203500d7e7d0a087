/*
 * Shows one podcast episode and drives its playback, download and cache state from a detail
 * screen. onStart loads the shared playlist, shows the track given by the intent or saved state,
 * binds AudioService and AudioCacheService, and registers three local broadcast receivers; onStop
 * saves the cache and undoes all of these. Each service connection callback refreshes the seek
 * bar, status text and menus once the service is available, and the receivers keep them current as
 * playback, download and cache events arrive. The shown track is tracked by trackIndex, and most
 * helpers compare it and the playlist against what AudioService reports before touching the
 * controls.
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

public class Podcast_1587056680_2ce6f5c689_Episode extends AndromoActivity {
    /**
     * Shared by all instances; isParentReachable uses it to decide whether up navigation has a
     * parent to return to.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

    /**
     * Never reassigned in the code shown, so the context menu's download entries and the download
     * items in onPrepareOptionsMenu stay off while it is false.
     */
    private static boolean downloadsEnabled = false;


    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;

    private Playlist playlist;
    /**
     * Stays -1 until onCreate looks it up; showTrack passes it to ActivityUtils.getTitle to label
     * analytics events.
     */
    int sourceId = -1;
    /**
     * Index of the episode shown in the playlist, -1 when none; showTrack sets it only after the
     * item lookup succeeds, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;

    /**
     * Only a starting value; onStart replaces it with the default from PodcastPreferences before
     * any click can reach playWithMode.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * serviceConnected is set by the connection callback and serviceBindRequested when a bind is
     * issued; onStart binds only when both are false, which keeps a second bind from being issued
     * while one is still pending.
     */
    private boolean serviceConnected;
    private boolean serviceBindRequested;

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Same pair of flags as for the audio service, checked in onStart and onStop so exactly one
     * bind is live per start/stop cycle.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;


    /**
     * Created on the thread that builds the activity; the DELETED handler posts its delayed status
     * restore through it.
     */
    private final Handler handler = new Handler();
    /**
     * Flag the blink runnable reads and then inverts each time it fires, so the current-time label
     * alternates between hidden and shown.
     */
    private boolean blinkVisible;
    /**
     * The icon color when the theme supplies none.
     */
    private int iconColor = ThemeUtils.DEFAULT_COLOR;
    /**
     * Holds the last custom toolbar color from onToolbarSwatchReady, painted onto the controls and
     * header backgrounds.
     */
    private int toolbarColor;


    /**
     * Single instances so updatePlayPauseButtons can swap the buttons row's click handler between
     * play and pause without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Filled by onCreateOptionsMenu; until the menu exists these are null and every helper that
     * changes their visibility skips them.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;


    /**
     * Binding result for AudioService. The binder carries a reference to the service; if it has
     * already been cleared nothing is marked connected.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentname, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }

            // Refreshing the seek bar first lets a track that is already playing show its real
            // position and duration at once.
            serviceConnected = true;
            updateSeekBar();
            // With a playlist of its own, the activity either hands it to the service or takes the
            // service's instance; the two instances must be the same object for later matches()
            // checks and index reads to agree.
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    // AudioService does not have a playlist. Let's set it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // When both describe the same playlist, the service's object is kept so its
                    // current index, which the service advances, is what this screen reads.
                    if (playlist.matches(audioServicePlaylist)) {
                        // Playlist is already loaded; use the instance held by AudioService.
                        playlist = audioServicePlaylist;
                    } else {
                        // The service's own playlist is replaced only when it is not preparing,
                        // playing or paused, so opening an episode from another playlist does not
                        // cut off audio that is in use.
                        if ((audioServicePlaylist.playerState != AudioService.PlayerState.Preparing) &&
                                (audioServicePlaylist.playerState != AudioService.PlayerState.Playing) &&
                                (audioServicePlaylist.playerState != AudioService.PlayerState.Paused)) {
                            // Set the playlist to the AudioService.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The go-to-current-track item depends on the service's playlist, which was just
                // settled, so the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // A paused track of this screen resumes the blinking time display, matching what
                // the Paused state change broadcast would have done.
                if (audioService != null) {
                    if ((playlist.getCurrentIndex() == trackIndex) &&
                            (audioService.state == AudioService.PlayerState.Paused)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if ((audioItem != null) && audioItem.matches(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // Adopt the AudioService playlist if it belongs to this podcast.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Without a playlist, the screen takes the service's one when it is non-empty, was
                // set with player type 2, and names this class exactly or by a fragment of its
                // name, then shows the service's current track.
                if ((audioServicePlaylist != null) &&
                        (audioServicePlaylist.size() > 0) &&
                        (audioService.getPlayerType() == 2)) {
                    String myClassName = Podcast_1587056680_2ce6f5c689_Episode.this.getClass().getName();
                    if (myClassName.equals(audioServicePlaylist.className) ||
                            myClassName.contains(audioServicePlaylist.classNamePart))
                    {
                        playlist = audioServicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Clearing audioService makes every helper that checks it fall back to the no-service
        // branches.
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Binding result for AudioCacheService. The bound flag is set even if the reference is gone,
     * so onStop still unbinds.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentname, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is selected before the podcast file is loaded, the same order
            // onStart uses when the service is already bound.
            if (cacheService != null) {
                // Switch to the shared audio cache file.
                cacheService.switchTo("audio_cache.dat");

                // Ensure that the podcast cache file is loaded.
                cacheService.ensureLoaded("Podcast_1587056680_2ce6f5c689_cache.dat");

                // Everything the screen drew before the cache was available (status, saved
                // position, download menu items) is redrawn now that it can be read.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        // When AudioService is on this playlist and track, updateSeekBar takes the
                        // position from the player, so the position stored in the cache is not
                        // restored over it.
                        boolean usingAudioServiceSize = (audioService != null) &&
                                (playlist.matches(audioService.getPlaylist())) &&
                                (audioService.trackIndex == trackIndex);
                        if (!usingAudioServiceSize) {
                            restoreSeekProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName componentname) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Each tick toggles the current-time label; starting with blinkVisible false, the first tick
     * hides the label, the second shows it, and so on until stopBlinking forces it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player's position to the seek bar once a second. It reposts itself only while the
     * service is playing, so pausing or stopping ends the chain on the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (((audioService != null) && (audioService.isPlaying() || audioService.isPaused()))) {
                    boolean audioServicePlaying = (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (audioService.trackIndex == trackIndex);
                    // Position is shown only when the service is on this playlist and the same
                    // track index; another track keeps playing but this bar stays where it was.
                    if (audioServicePlaying) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    // Reposting is outside the track check, so the loop keeps running while
                    // anything plays and picks up again if the service moves back to this track.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };


    /**
     * NONE from the cache, or no cache service at all, counts as unknown and returns defaultValue;
     * for example an unbound cache with default PLAYING yields PLAYING.
     */
    private CacheItem.CacheState getCacheStateOrDefault(String uri, CacheItem.CacheState defaultValue) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (this.cacheService != null) {
            cacheState = this.cacheService.getItemStatus(uri);
        }
        return cacheState != CacheItem.CacheState.NONE ? cacheState : defaultValue;
    }

    /**
     * Looked up lazily and cached in the field; onStop clears the field so a recreated view is
     * found again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = this.findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Chooses the icon color and applies it to the play and pause icons and to the five text
     * labels of the controls; any view missing from the layout is skipped.
     */
    private void applyTintColor(int tintColor) {
        // -1 and 0xFFFFFFFF are the same int, so the call from onCreate with -1 takes this branch
        // and uses the toolbar theme's primary color when the theme sets one, otherwise the
        // default iconColor stays.
        if (tintColor == 0xFFFFFFFF) {
            int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveThemeValue(this, toolbarThemeAttr));
                this.iconColor = tintColor;
            }
        } else {
            this.iconColor = tintColor;
        }

        ImageView icon = this.findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = this.findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = this.findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(this.iconColor);
        }

        label = this.findViewById(R.id.status_text);
        if (label != null) {
            label.setTextColor(this.iconColor);
        }

        label = this.findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(this.iconColor);
        }

        label = this.findViewById(R.id.track_text);
        if (label != null) {
            label.setTextColor(this.iconColor);
        }

        label = this.findViewById(R.id.date_text);
        if (label != null) {
            label.setTextColor(this.iconColor);
        }
    }

    /**
     * startService keeps the audio service running past this screen, and the bind is added only if
     * not yet connected; if already connected the seek bar is refreshed straight away.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            this.serviceBindRequested = true;
            // A bind is requested only when not already connected. Otherwise the bar is refreshed
            // at once.
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Context menus can be built more than once for the same menu object, so each id is added only
     * when absent, which keeps entries from appearing twice.
     */
    private static void addMenuItemIfMissing(ContextMenu contextMenu, int menuItemId, int menuItemTitle) {
        MenuItem item = contextMenu.findItem(menuItemId);
        if (item == null) {
            contextMenu.add(0, menuItemId, Menu.NONE, menuItemTitle);
        }
    }

    /**
     * The status label is looked up lazily. STOPPED and READY show nothing; every other state
     * shows the label the state provides for this context.
     */
    private void showStatus(CacheItem.CacheState status) {
        if (this.statusTextView == null) this.statusTextView = this.findViewById(R.id.status_text);
        if (this.statusTextView != null) {
            if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY)) {
                // Stopped or ready: clear the status label.
                this.statusTextView.setText("");
            } else {
                this.statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Play decisions run in a fixed order. Local files and raw resources go straight to the audio
     * service. Live streams and non-downloadable items are streamed. Items already on disk play
     * locally. STREAM mode streams. Anything else starts a download. Each path that plays first
     * saves the seek position so the service starts from it.
     */
    private void playWithMode(PlayMode playMode) {
        // Nothing is played without a playlist and a valid index for the shown track.
        if (playlist == null) return;

        if (!playlist.isValidIndex(trackIndex)) return;

        // The service is pointed at this playlist and set to play automatically before any intent
        // is sent, so the ACTION_PLAY index refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        // Local files and raw resources skip the cache checks entirely. The seek bar position is
        // also written into the cache entry so reopening the episode resumes there.
        if (audioItem.isLocalFile() || audioItem.isRawResource()) {
            Intent intent = new Intent(AudioService.ACTION_PLAY, null, Podcast_1587056680_2ce6f5c689_Episode.this.getApplicationContext(), AudioService.class);
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
            // SEEK_TO is in milliseconds, the same unit as the seek bar, whose max is
            // duration * 1000. A bar at 90 seconds sends 90000.
            int progress = getSeekPosition();
            intent.putExtra(AudioService.EXTRA_SEEK_TO, progress);
            // The position is saved under the item's uri with setItemSize; restoreSeekProgress and
            // updateSeekBar later read it back with getItemSize.
            if (cacheService != null) {
                cacheService.setItemSize(audioItem.uri, progress);
            }
            showStatus(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
            return;
        }

        // Only the parameter changes here; the playMode field keeps the user's default, so a live
        // or non-downloadable item never reaches the download path.
        if (audioItem.isLiveStream() || !audioItem.isDownloadable()) {
            playMode = PlayMode.STREAM;
        }

        // Every path below needs the cache to decide between local and remote playback, so without
        // it the user sees an error toast and nothing plays.
        if (cacheService == null) {
            Toast.makeText(Podcast_1587056680_2ce6f5c689_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // A downloaded item always plays from disk; the status says STREAMING only if the service
        // is already streaming this same file.
        if (cacheService.isDownloaded(audioItem.uri)) {
            Intent intent = new Intent(AudioService.ACTION_PLAY, null, Podcast_1587056680_2ce6f5c689_Episode.this.getApplicationContext(), AudioService.class);
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
            int progress = getSeekPosition();
            intent.putExtra(AudioService.EXTRA_SEEK_TO, progress);
            cacheService.setItemSize(audioItem.uri, progress);

            // Starts as PLAYING and is switched only when the service's current item is the shown
            // file and the service reports streaming.
            CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
            if ((audioService != null) &&
                    isCurrentFile(audioService.getCurrentItem().uri) &&
                    audioService.isStreaming()) {
                status = CacheItem.CacheState.STREAMING;
            }
            showStatus(status);

            startAudioService(intent);

            return;
        }


        // Streaming mirrors the downloaded path but starts from STREAMING and switches to PLAYING
        // when the service is already playing this file from cache.
        if (playMode == PlayMode.STREAM) {
            Intent intent = new Intent(AudioService.ACTION_PLAY, null, Podcast_1587056680_2ce6f5c689_Episode.this.getApplicationContext(), AudioService.class);
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
            int progress = getSeekPosition();
            intent.putExtra(AudioService.EXTRA_SEEK_TO, progress);
            cacheService.setItemSize(audioItem.uri, progress);

            // Starts as STREAMING and is switched only when the service's current item is the
            // shown file and plays from the cache.
            CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
            if ((audioService != null) &&
                    isCurrentFile(audioService.getCurrentItem().uri) &&
                    audioService.isPlayingFromCache()) {
                status = CacheItem.CacheState.PLAYING;
            }
            showStatus(status);

            startAudioService(intent);

            return;
        }

        // A download already queued, running, finished or playing is not started again; the click
        // then does nothing.
        if (!canDownload(audioItem.uri)) {
            return;
        }

        String fromUri = audioItem.uri;
        // An empty uri gives nothing to download, so the click is ignored without a message.
        if ((fromUri != null) && (fromUri.length() > 0)) {
            // The seek position is saved before the download so playback started by the pending
            // intent on completion resumes at the same point.
            if (NetworkState.isStorageAvailable()) {
                int size = getSeekPosition();
                cacheService.setItemSize(audioItem.uri, size);
                // Passing true with the play intent asks the cache service to play on completion.
                // The menu's download-only action passes false.
                boolean requestedDownload = cacheService.startDownload(fromUri, false, true, Podcast_1587056680_2ce6f5c689.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, IdGenerator.nextId()));
                if (!requestedDownload) {
                    Toast
                            .makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast
                        .makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }


    /**
     * Shows exactly one of play or pause and routes clicks on the surrounding row to the matching
     * listener; views are looked up once and then reused.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
            // While playing, a click anywhere in the row pauses; otherwise it plays with the
            // current mode.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false when the cache service is absent, otherwise true unless the item is queued,
     * downloading, downloaded or playing.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = cacheService.getItemStatus(uri);
        return
                (cacheState != CacheItem.CacheState.QUEUED) &&
                        (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                        (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                        (cacheState != CacheItem.CacheState.PLAYING);
    }

    /**
     * Makes trackIndex the shown episode and redraws title, position, date, description, cache
     * status, seek bar, menus and play state. An index with no item returns early and leaves the
     * previous track in place.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) return;

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        // Set only after the item is known to exist, so an out-of-range index never becomes the
        // shown track.
        this.trackIndex = trackIndex;

        String title = audioItem.title;
        String description = audioItem.description;
        String publicationDate = "";
        // A parsed date is shown relative to now with minute resolution and abbreviated months; a
        // date that fails to parse is shown as its raw text.
        if ((audioItem.pubDate != null) && (audioItem.pubDate.length() > 0)) {
            Date date = DateParser.parse(audioItem.pubDate);
            Date now = new Date();
            if (date != null) {
                publicationDate = android.text.format.DateUtils.getRelativeTimeSpanString(
                        date.getTime(),
                        now.getTime(),
                        android.text.format.DateUtils.MINUTE_IN_MILLIS,
                        android.text.format.DateUtils.FORMAT_ABBREV_MONTH |
                                android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE)
                        .toString();
            } else {
                publicationDate = audioItem.pubDate;
            }
        }

        TextView titleTextView = this.findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        // The track line passes a one-based position and the playlist size to x_of_y; index 2 in a
        // playlist of 10 gives the arguments 3 and 10.
        TextView trackTextView = this.findViewById(R.id.track_text);
        String trackDescription = "";
        if ((this.trackIndex != -1) && (this.playlist != null)) {
            trackDescription = this.getString(R.string.x_of_y, this.trackIndex+1, this.playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackDescription);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = this.findViewById(R.id.date_text);
        if ((publicationDate != null) && (publicationDate.length() > 0)) {
            if (dateTextView != null) {
                dateTextView.setText(publicationDate);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionTextView = this.findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            descriptionTextView.setText((description != null) ? description : this.getString(R.string.no_description));
        }

        TextView artistHeadingTextView = this.findViewById(R.id.artist_heading);
        View horizontalLineView = this.findViewById(R.id.artist_line);
        TextView artistNameTextView = this.findViewById(R.id.artist_text);

        if ("".length() > 0) {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.VISIBLE);
            }
            if (horizontalLineView != null) {
                horizontalLineView.setVisibility(View.VISIBLE);
            }
            if (artistNameTextView != null) {
                artistNameTextView.setText("");
                artistNameTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.GONE);
            }
            if (horizontalLineView != null) {
                horizontalLineView.setVisibility(View.GONE);
            }
            if (artistNameTextView != null) {
                artistNameTextView.setVisibility(View.GONE);
            }
        }

        // The download bar is hidden unless this item is downloading, so a bar left from the
        // previous track does not carry over.
        this.updateCacheStatus(audioItem.uri);
        if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
            this.hideDownloadProgress();
        }
        // The seek bar's maximum is the duration times 1000, the unit of the seek positions; a
        // 90-second item gives a maximum of 90000.
        if (audioItem.duration > 0) {
            this.setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
            SeekBar seekBar = this.getSeekBar();
            if (seekBar != null) {
                this.seekBar.setMax(audioItem.duration * 1000);
            }
        }
        // After the new maximum, so a saved position beyond the old one is not cut down to it.
        this.restoreSeekProgress(audioItem.uri);
        // The menus and play controls are refreshed last because each depends on trackIndex and
        // the cache state set above.
        this.updateGoToTrackItem();
        this.updateMenuItems();
        this.syncPlaybackState();

        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + ActivityUtils.getTitle(this, sourceId) + ")", "Show Track", title);
    }

    /**
     * True when the audio service is bound and its playlist matches this screen's, whatever track
     * it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = cacheService.getItemStatus(uri);
        return (cacheState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * True when the playlist's current index is the shown track; the index may be the service's
     * when the playlist instance was adopted from it.
     */
    private boolean isOnCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == this.trackIndex);
    }

    /**
     * Used by the context menu and onPrepareOptionsMenu to offer cancel for both queued and
     * running downloads.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = cacheService.getItemStatus(uri);
        return (cacheState == CacheItem.CacheState.QUEUED) ||
                (cacheState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Like isPlaylistActive but also requires the service's track index to equal the shown one.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.matches(audioService.getPlaylist())) &&
                (audioService.trackIndex == this.trackIndex);
    }

    /**
     * Empty and null uris never match, so an unset track or a broadcast with no file is ignored.
     */
    private boolean isCurrentFile(String uri) {
        String currentUri = this.getCurrentUri();
        return (uri != null) && (uri.length() > 0) && (uri.equals(currentUri));
    }

    /**
     * NONE doubles as the answer when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        if (cacheService != null) {
            return cacheService.getItemStatus(uri);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Pauses only when the service is on this playlist and track; the cache entry is marked PAUSED
     * before the pause intent so status updates read the new state.
     */
    private void pausePlayback() {
        boolean isPlayingCurrentTrack = (audioService != null) &&
                (playlist != null) &&
                (playlist.matches(audioService.getPlaylist())) &&
                (audioService.trackIndex == trackIndex);
        if (isPlayingCurrentTrack) {
            if (cacheService != null) {
                cacheService.setItemStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent(AudioService.ACTION_PAUSE, null, Podcast_1587056680_2ce6f5c689_Episode.this.getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns the bar's progress, or 0 when the seek bar is not in the layout, so playback then
     * starts from the beginning.
     */
    private int getSeekPosition() {
        SeekBar seekBar = this.getSeekBar();
        if (seekBar != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    private void setStatusMessage(String msg) {
        if (this.statusTextView == null) this.statusTextView = this.findViewById(R.id.status_text);
        if (this.statusTextView != null) {
            this.statusTextView.setText(msg);
        }
    }

    /**
     * Returns an empty string rather than null when there is no playlist or item, which callers
     * compare against broadcast uris.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                uri = audioItem.uri;
            }
        }
        return uri;
    }

    /**
     * Nothing is shown while the cache service is unbound; the cache connection callback calls
     * this again once it binds.
     */
    private void updateCacheStatus(String uri) {
        if (this.cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getItemStatus(uri);
            this.showStatus(cacheState);
        }
    }

    /**
     * The progress bar is looked up on first use and kept in the field.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the saved position for the uri from the cache. A positive value is shown with its
     * time; 0 or less resets bar and label to the start. Nothing happens without the cache
     * service.
     */
    private void restoreSeekProgress(String uri) {
        if (cacheService != null) {
            int progress = cacheService.getItemSize(uri);
            if ((progress > 0) && (this.getSeekBar() != null)) {
                this.seekBar.setProgress(progress);
                this.setCurrentTimeText(TimeFormatter.formatTime(progress));
            } else if (this.getSeekBar() != null) {
                // Without a saved position the track starts at 0, not where the last one was.
                this.seekBar.setProgress(0);
                this.setCurrentTimeText(TimeFormatter.formatTime(0));
            }
        }
    }

    /**
     * The go-to-current-track item is visible only when the service plays this playlist and the
     * playlist's current index differs from the shown track; the menu is rebuilt only on change.
     */
    private void updateGoToTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean oldGoToVisibility = goToCurrentTrackItem.isVisible();
            boolean newGoToVisibility = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isOnCurrentTrack();
            if (oldGoToVisibility != newGoToVisibility) {
                goToCurrentTrackItem.setVisible(newGoToVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The total-time label is looked up once and reused.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Recomputes visibility of download, cancel and delete from the cache state, and rebuilds the
     * options menu only if at least one item changed, which avoids redrawing on every progress
     * broadcast.
     */
    private void updateMenuItems() {
        boolean changed = false;

        if ((cacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = (audioItem != null) && audioItem.isDownloadable();
            // Don't show the download items if already downloaded; delete shows only then.
            if (isDownloadable && cacheService.isDownloaded(uri)) {
                isDownloadable = false;
            }

            if (downloadItem != null) {
                boolean oldDownloadItemVisibility = downloadItem.isVisible();
                boolean newDownloadItemVisibility = isDownloadable && canDownload(uri);
                if (oldDownloadItemVisibility != newDownloadItemVisibility) {
                    downloadItem.setVisible(newDownloadItemVisibility);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldCancelDownloadItemVisibility = cancelDownloadItem.isVisible();
                // Cancel here follows only the DOWNLOADING state; a queued download keeps the item
                // hidden until it starts.
                boolean newCancelDownloadItemVisibility = isDownloadable && isDownloading(uri);
                if (oldCancelDownloadItemVisibility != newCancelDownloadItemVisibility) {
                    cancelDownloadItem.setVisible(newCancelDownloadItemVisibility);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean oldDeleteItemVisibility = deleteItem.isVisible();
                // Delete uses the unmodified downloadable flag, since the local one was cleared
                // for downloaded items.
                boolean newDeleteItemVisibility = (audioItem != null) && audioItem.isDownloadable() && cacheService.isDownloaded(getCurrentUri());
                if (oldDeleteItemVisibility != newDeleteItemVisibility) {
                    deleteItem.setVisible(newDeleteItemVisibility);
                    changed = true;
                }
            }
        } else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }

            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            this.supportInvalidateOptionsMenu();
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
     * Brings buttons, blinking and status in line with the service's current state without waiting
     * for a broadcast; it mirrors the state-change branch of AudioServiceReceiver.
     */
    private void syncPlaybackState() {
        if (audioService == null) return;

        // The service's state belongs to this track only when it is on this playlist and track.
        if (!isPlaylistActive() || (audioService.trackIndex != trackIndex)) {
            updatePlayPauseButtons(false);
            stopBlinking();
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());
        // Playing refreshes the bar and clears the blink; Paused blinks; Stopped resets progress;
        // Preparing shows buffering only for a downloadable item not yet on disk.
        AudioService.PlayerState playerState = audioService.getPlayerState();
        if (playerState == AudioService.PlayerState.Playing) {
            this.updateSeekBar();
            this.stopBlinking();
            this.showStatus(this.getCacheStateOrDefault(this.getCurrentUri(), CacheItem.CacheState.PLAYING));
        } else if (playerState == AudioService.PlayerState.Paused) {
            this.startBlinking();
            this.showStatus(CacheItem.CacheState.PAUSED);
        } else if (playerState == AudioService.PlayerState.Stopped) {
            this.resetProgress();
            this.stopBlinking();
            this.showStatus(this.getCacheStateOrDefault(this.getCurrentUri(), CacheItem.CacheState.STOPPED));
        } else if (playerState == AudioService.PlayerState.Preparing) {
            this.stopBlinking();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if ((audioItem != null) && audioItem.isDownloadable()) {
                    if ((cacheService == null) || !cacheService.isDownloaded(audioItem.uri)) {
                        this.setStatusMessage(this.getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Used when playback stops, so the next start shows 0:00 rather than where the track ended.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Always looks the bar up again, then takes position and maximum from the player when it is
     * ready on this track, or from the cache's saved position otherwise. It also installs the drag
     * listener and sets the play or pause button.
     */
    private void updateSeekBar() {
        seekBar = this.findViewById(R.id.seekbar);
        if ((seekBar == null) || (audioService == null)) return;

        boolean samePlaylist = (this.playlist != null) && (playlist.matches(audioService.getPlaylist()));
        boolean samePlaylistAndTrack = samePlaylist && (audioService.trackIndex == trackIndex);
        // Only a ready player on this playlist and track supplies the maximum; otherwise the
        // maximum from showTrack stays.
        if ((audioService.isReady()) && samePlaylistAndTrack) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                this.setCurrentTimeText(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);
                this.setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0) {
                this.setTotalTimeText(TimeFormatter.formatTime(duration));
            } else {
                this.setTotalTimeText("0:00");
            }

            // Update progress bar every second if media player is playing.
            if (audioService.isPlaying())
            {
                // Starts the once-a-second updater; it keeps itself going while playback
                // continues.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Without player data, the cached position is shown; if the cache or item is missing
            // the bar goes to 0 and the time label is left as it was.
            AudioItem audioItem = null;

            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            }

            if ((cacheService != null) && (audioItem != null)) {
                int progress = cacheService.getItemSize(audioItem.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Replaced on every call. Only user drags act: they seek the player when it is on this
        // track, update the time label, and store the position in the cache so a later play starts
        // there.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    boolean samePlaylist = (playlist != null) && (playlist.matches(audioService.getPlaylist()));
                    boolean samePlaylistAndTrack = samePlaylist && (audioService.trackIndex == trackIndex);
                    if (samePlaylistAndTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                    if (cacheService != null) {
                        cacheService.setItemSize(getCurrentUri(), progress);
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // NOP
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // NOP
            }
        });
        // Pause shows only when the service plays this very track; playing something else leaves
        // the play button showing.
        updatePlayPauseButtons(audioService.isPlaying() && samePlaylistAndTrack);
    }

    /**
     * The blink timer drives the runnable above; stopBlinking also needs the time label so it can
     * leave it visible.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1587056680_2ce6f5c689_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    /**
     * The activity is finished before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the long-press menu entries built by onCreateContextMenu, using the same ids 11 to
     * 19. Cases that break out fall through to the analytics event at the end; the rest return on
     * their own.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Stream and Play break rather than return, so both are logged as a play event after
            // the switch.
            case 14: // Stream
                playWithMode(PlayMode.STREAM);
                break;

            case 15: // Play
                playWithMode(playMode);
                break;

            // With the cache bound the download is requested directly; otherwise a DOWNLOAD intent
            // with AUTOPLAY false starts the cache service to do it.
            case 12: // Download
            {
                if (cacheService != null) {
                    String uri = getCurrentUri();
                    cacheService.download(uri, false);
                    return true;
                }
                intent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DOWNLOAD", null, Podcast_1587056680_2ce6f5c689_Episode.this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", this.getCurrentUri());
                intent.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }

            // A pending intent that opens this track is passed along so playback starts when the
            // download completes; IdGenerator supplies a fresh request code so earlier pending
            // intents are not reused.
            case 11: // Download and play
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playOnDownloadIntent = Podcast_1587056680_2ce6f5c689.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            String fromUri = getCurrentUri();
                            cacheService.startDownload(fromUri, false, true, playOnDownloadIntent);
                        } else {
                            intent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DOWNLOAD", null, Podcast_1587056680_2ce6f5c689_Episode.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", this.getCurrentUri());
                            intent.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY", true);
                            intent.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY_INTENT", playOnDownloadIntent);
                            this.startService(intent);
                        }
                        // The break leads to the play analytics; if the playlist or item is
                        // missing, the return below skips it.
                        break;
                    }
                }
                return true;
            }

            case 17: // Stop
                if (isPlaylistActive()) {
                    intent = new Intent(AudioService.ACTION_STOP, null, Podcast_1587056680_2ce6f5c689_Episode.this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                return true;

            case 16: // Pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            // Rewinding seeks the service and clears the saved position of the playlist's current
            // item, but moves this bar only when the service is on the shown track.
            case 18: // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setItemSize(audioItem.uri, 0);
                            }
                        }
                    }

                    SeekBar seekBar = this.getSeekBar();

                    // If Podcast being played is the one shown in this activity, update seek bar.
                    if ((seekBar != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                return true;

            // With the cache bound it deletes directly; otherwise a DELETE intent with the uri
            // goes to the cache service.
            case 19: // Delete
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentUri());
                    return true;
                } else {
                    intent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DELETE", null, Podcast_1587056680_2ce6f5c689_Episode.this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", this.getCurrentUri());
                    this.startService(intent);
                }
                return true;

            case 13: // Cancel download
                if (cacheService != null) {
                    String uri = getCurrentUri();
                    cacheService.cancelDownload(uri);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only from cases that break: Stream, Play and a started download-and-play.
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1587056680_2ce6f5c689");
        return true;
    }

    /**
     * Sets up the toolbar, inflates the episode controls, wires play and pause clicks and long
     * presses, resolves sourceId and the saved track, loads the banner and applies the initial
     * tint. Playlist loading and service binding happen in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Podcast_1587056680_2ce6f5c689_activity_title);

        // Inflate the episode controls into the music_controls stub.
        ViewStub toolbarStub = this.findViewById(R.id.music_controls);
        if (toolbarStub != null) {
            toolbarStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id, so
            // lookups by the layout's ids still work.
            toolbarStub.setInflatedId(View.NO_ID);
            View toolbarInflatedView = toolbarStub.inflate();
            if (toolbarInflatedView == null)
            {
                // Failed to inflate the music controls. Hide the stub.
                toolbarStub.setVisibility(View.GONE);
            }
        }

        // The buttons and their row all open the same context menu on long press.
        if (playButton == null) { playButton = this.findViewById(R.id.play); }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) { pauseButton = this.findViewById(R.id.pause); }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) { buttonsView = this.findViewById(R.id.buttons); }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (this.sourceId == -1) {
            this.sourceId = ActivityUtils.getSourceId(this, "rene.descartes.quotes.dubapps.Podcast_1587056680_2ce6f5c689");
        }

        // The saved index is kept even when nothing can be shown yet, so onStart, seeing
        // trackIndex set, shows that track instead of the intent's.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (this.trackIndex != -1)) {
                this.showTrack(this.trackIndex);
            }
        }

        if ((playlist != null) && (this.trackIndex == -1))
        {
            Intent intent = this.getIntent();
            if (intent != null) {
                int position = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1587056680_2ce6f5c689_PlaylistManager.getCurrentPlaylist();
                this.showTrack(position);
            }
        }

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the theme-derived icon color in applyTintColor.
        applyTintColor(-1);
    }

    /**
     * Builds the long-press menu from the cache and playback state of the shown track. Ids here
     * must match the cases in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Both services' data are needed to decide what to offer, so only the header title appears
        // until the cache is bound and a playlist exists.
        if ((cacheService == null) || (playlist == null)) {
            // The menu can't be assembled.
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        boolean isDownloadable = (audioItem != null) && audioItem.isDownloadable();
        // Already downloaded items are treated as not downloadable.
        if (isDownloadable && cacheService.isDownloaded(getCurrentUri())) {
            isDownloadable = false;
        }
        // A downloadable item not yet on disk offers download, cancel, stream, pause and stop
        // according to its state; other items get play, pause and stop.
        if (isDownloadable) {
            if (downloadsEnabled && canDownload(getCurrentUri())) {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Stream is offered only when the item is not streaming, downloading, downloaded,
            // playing or paused in the cache.
            boolean showStream = false;
            String uri = getCurrentUri();
            if (cacheService != null) {
                CacheItem.CacheState cacheState = cacheService.getItemStatus(uri);
                boolean streaming = cacheState == CacheItem.CacheState.STREAMING;
                boolean downloading = cacheState == CacheItem.CacheState.DOWNLOADING;
                boolean downloaded = cacheState == CacheItem.CacheState.DOWNLOADED;
                boolean playing = cacheState == CacheItem.CacheState.PLAYING;
                boolean paused = cacheState == CacheItem.CacheState.PAUSED;
                showStream = !streaming && !downloading && !downloaded && !playing && !paused;
            }
            if (showStream) {
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }

            // isPlayingCurrentTrack is checked first, so audioService is non-null when isPlaying
            // is called.
            if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // With no service, isPlayingCurrentTrack is false, so the second operand is not
            // evaluated and Play is added.
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind appears only when the bar has moved past 0.
        if ((this.seekBar != null) && (this.seekBar.getProgress() > 0)) {
            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
        }

        // The cache service is known to be non-null here because of the early return above.
        if (cacheService.isDownloaded(getCurrentUri())) {
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Inflates the options menu and keeps the four items whose visibility later helpers change;
     * the share item is removed entirely unless sharing is on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        if (this.shareEnabled) {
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

        // The base class finishes menu setup with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * A new intent may come with a newer shared playlist and a different track; both replace the
     * current ones, and a missing TRACK_INDEX leaves the shown track alone.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null)
        {
            this.setIntent(intent);

            Playlist newPlaylist = Podcast_1587056680_2ce6f5c689_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int position = intent.getIntExtra("TRACK_INDEX", -1);
            if (position != -1) {
                this.showTrack(position);
            }
        }
    }

    /**
     * Handles toolbar items. Rewind, stop, go-to, download, cancel and delete return on their own;
     * share and preferences break out to startActivity with the intent they built.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setItemSize(audioItem.uri, 0);
                            }
                        }
                    }

                    SeekBar seekBar = this.getSeekBar();

                    // If Podcast being played is the one shown in this activity, update seek bar.
                    if ((seekBar != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                return true;


            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent(AudioService.ACTION_STOP, null, Podcast_1587056680_2ce6f5c689_Episode.this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                return true;

            // Jumps to the track the playlist marks current; -1 there or a missing playlist shows
            // a toast instead.
            case R.id.goto_current_track:
                int trackIndex;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        this.showTrack(trackIndex);
                        return true;
                    } else {
                        Toast.makeText(Podcast_1587056680_2ce6f5c689_Episode.this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                } else {
                    Toast.makeText(Podcast_1587056680_2ce6f5c689_Episode.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    return true;
                }

            case R.id.download:
                if (cacheService != null) {
                    String uri = getCurrentUri();
                    cacheService.download(uri, false);
                } else {
                    intent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DOWNLOAD", null, Podcast_1587056680_2ce6f5c689_Episode.this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", this.getCurrentUri());
                    intent.putExtra("rene.descartes.quotes.dubapps.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    String uri = getCurrentUri();
                    cacheService.cancelDownload(uri);
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.DELETE", null, Podcast_1587056680_2ce6f5c689_Episode.this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("rene.descartes.quotes.dubapps.extra.FROM_URI", this.getCurrentUri());
                    this.startService(intent);
                }
                return true;

            // Builds the share text from the title, an optional parenthesised artist, album and
            // date, and the uri. With artist "A", no album and a date, it reads "Title (A, date)
            // uri".
            case R.id.share:
                String url = "";
                String title = this.getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        url = audioItem.uri;

                        title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String publicationDate = audioItem.pubDate;

                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasPublicationDate= (publicationDate != null) && (publicationDate.length() > 0);

                        // The date follows the artist, or the album when there is no artist, or
                        // stands alone when there is neither; an unparsable date is left out.
                        if (hasArtist || hasAlbum || hasPublicationDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasPublicationDate) {
                                    Date date = DateParser.parse(publicationDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else {
                                if (hasAlbum) {
                                    title += album;
                                    if (hasPublicationDate) {
                                        Date date = DateParser.parse(publicationDate);
                                        if (date != null) {
                                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                            DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            }
                            // Date alone, when neither artist nor album was written.
                            if (hasPublicationDate && !hasArtist && !hasAlbum) {
                                Date date = DateParser.parse(publicationDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }

                        title += " ";
                        title += url;
                    } else {
                        // No item for the index leaves the shared title empty.
                        title = "";
                    }
                }

                // The share text is wrapped by the listening_to string and sent as plain text.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;

            case R.id.preferences:
                intent = new Intent(Podcast_1587056680_2ce6f5c689_Episode.this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs each time the menu is shown. Go-to is visible when this playlist is the service's and
     * its current index is set and differs from the shown track; the download items follow the
     * cache state only when downloads are enabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(
                        isSamePlaylist &&
                                (currentTrackIndex != -1) &&
                                (currentTrackIndex != trackIndex)
                );
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // Unlike updateMenuItems, this path is gated by downloadsEnabled and lets cancel follow
        // queued downloads too.
        if (downloadsEnabled && (cacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = (audioItem != null) && audioItem.isDownloadable();
            // Don't show the download items if already downloaded; delete shows only then.
            if (isDownloadable && cacheService.isDownloaded(uri)) {
                isDownloadable = false;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) deleteItem.setVisible((audioItem != null) && audioItem.isDownloadable() && cacheService.isDownloaded(getCurrentUri()));
        } else {
            // Downloads unavailable: hide the download items.
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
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

    /**
     * Stores the shown track under "Track", the key onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist and shows a track, reads the play mode, binds both services, registers
     * the receivers, then refreshes the seek bar. showTrack runs before the services connect, so
     * the connection callbacks redraw cache and playback details later.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1587056680_2ce6f5c689_PlaylistManager.getCurrentPlaylist();
        }

        // A track already set (restored or shown before) wins over the intent's TRACK_INDEX.
        if (playlist != null) {
            if (this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int position = intent.getIntExtra("TRACK_INDEX", -1);
                    if (position != -1) {
                        this.showTrack(position);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        Intent intent;
        // The audio service is only bound here, not started; startAudioService starts it when
        // playback is requested.
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            intent = new Intent(AudioService.ACTION_START, null, Podcast_1587056680_2ce6f5c689_Episode.this.getApplicationContext(), AudioService.class);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound so it keeps running for downloads after
        // this screen stops.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            intent = new Intent("rene.descartes.quotes.dubapps.AudioCache.action.START", null, Podcast_1587056680_2ce6f5c689_Episode.this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // On a later start with the cache still bound, the same file switch and load as in the
            // connection callback are repeated.
            if (cacheServiceBound) {
                if (cacheService != null) {
                    // Switch to the shared audio cache file.
                    cacheService.switchTo("audio_cache.dat");

                    // Ensure that the podcast cache file is loaded.
                    cacheService.ensureLoaded("Podcast_1587056680_2ce6f5c689_cache.dat");
                }
            }
        }

        // Each receiver is registered only if absent; onStop unregisters and clears it, so there
        // is one registration per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            intentFilter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(AudioService.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = this.new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
            intentFilter.addAction(FileDownloader.BROADCAST_PROGRESS);
            intentFilter.addAction(FileDownloader.BROADCAST_CANCELLED);
            intentFilter.addAction(FileDownloader.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.DELETED");
            intentFilter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.ERROR");
            intentFilter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.LOADED");
            intentFilter.addAction("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = this.new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Shows whatever position is available now; the audio connection callback refreshes it
        // again once the service binds.
        this.updateSeekBar();
    }

    /**
     * Saves the cache, unbinds both services, unregisters the receivers and clears cached views,
     * so the next onStart rebuilds everything from scratch.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Runs before unbinding, while the cache service reference may still be set.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (serviceConnected || serviceBindRequested) {
            this.unbindService(audioServiceConnection);
            // Both flags are reset so the next onStart binds again. A bind still pending when
            // onStop runs is unbound as well.
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        // A cache bind still pending is unbound too, and the reference is cleared so no helper
        // uses it after stop.
        if (cacheServiceBound || cacheBindRequested) {
            this.unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These views are found again after restart, since getSeekBar and showStatus look them up
        // when the fields are null.
        statusTextView = null;
        seekBar = null;
    }

    /**
     * A custom color of -1 means none, so the backgrounds stay; the tint is applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int customColor, int tintColor) {
        if (customColor != -1) {
            toolbarColor = customColor;

            LinearLayout musicControlsLayout = this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeaderLayout = this.findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }

        this.applyTintColor(tintColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }


    /**
     * Plays the shown track with the default mode, then logs a play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            playWithMode(playMode);
            Podcast_1587056680_2ce6f5c689_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1587056680_2ce6f5c689");
        }
    }

    /**
     * Pauses only if the service is on this track; otherwise the click does nothing.
     */
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Reacts to cache service broadcasts. Every branch except LOADED acts only when the
     * broadcast's uri equals the shown track's uri, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A load of either cache file used by this screen can change download states, so the
            // menu is refreshed.
            if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FILENAME");
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1587056680_2ce6f5c689_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "rene.descartes.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // An already-cached result is treated like a finished download: bar hidden, menus
                // refreshed, status DOWNLOADED.
                String fromUri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Audio file has been downloaded.
                        hideDownloadProgress();
                        updateMenuItems();
                        showStatus(CacheItem.CacheState.DOWNLOADED);

                        // Store the current playback position with the cached item.
                        if (cacheService != null) {
                            if (playlist != null) {
                                // -1 means no position is known; then only the state is set,
                                // otherwise the player's position is stored with it.
                                int position = -1;
                                if (audioService != null) {
                                    position = audioService.getPosition();
                                }
                                if (position != -1) {
                                    cacheService.updateItem(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                                } else {
                                    cacheService.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows "deleted" for 4500 ms, then restores the status from the player when it is
                // playing or paused, or from the cache otherwise.
                final String fromUri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (Podcast_1587056680_2ce6f5c689_Episode.this.handler != null) {
                            // Restore the regular status after a short delay.
                            Podcast_1587056680_2ce6f5c689_Episode.this.handler.postDelayed(new Runnable() {
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheItem.CacheState.PLAYING);
                                        } else {
                                            if (audioService.isPaused()) {
                                                showStatus(CacheItem.CacheState.PAUSED);
                                            } else {
                                                if (cacheService != null) {
                                                    showStatus(cacheService.getItemStatus(getCurrentUri()));
                                                }
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            showStatus(cacheService.getItemStatus(getCurrentUri()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500L);
                        }

                        Toast
                                .makeText(Podcast_1587056680_2ce6f5c689_Episode.this,
                                        context.getString(R.string.downloaded_file_deleted),
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        showStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes name the file under the FILE extra rather than FROM_URI.
                String file = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.FILE");
                if ((file != null) && (file.length() > 0)) {
                    if (file.equals(getCurrentUri())) {
                        String statusName = intent.getStringExtra("rene.descartes.quotes.dubapps.extra.STATUS");
                        if (statusName != null) {
                            // valueOf needs the extra to hold the exact name of a CacheState
                            // constant.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                            showStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts about state, position, track changes and errors; the
     * now-playing text is ignored here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(AudioService.EXTRA_STATE);
                int playerType = intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
                AudioItem audioItem = intent.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
                // A state change applies only for player type 2, when the playlist's current index
                // is the shown track and the broadcast's item matches it; any other state change
                // resets this screen's controls.
                if ((playerType == 2) &&
                        (playlist != null) &&
                        (audioItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        (audioItem.matches(playlist.getCurrentItem()))) {
                    // valueOf needs the state extra to hold the exact name of a PlayerState
                    // constant.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                    updatePlayPauseButtons(playerState == AudioService.PlayerState.Playing);
                    if (playerState == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        showStatus(getCacheStateOrDefault(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        startBlinking();
                        showStatus(CacheItem.CacheState.PAUSED);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        showStatus(getCacheStateOrDefault(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && item.isDownloadable()) {
                                if ((cacheService == null) || !cacheService.isDownloaded(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Playing can mean the service moved tracks, so the go-to item is rechecked.
                    if (playerState == AudioService.PlayerState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                // Position updates for the shown file move the bar and are saved to the cache, so
                // the position survives leaving the screen.
                String currentFile = intent.getStringExtra(AudioService.EXTRA_FILE);
                if (isCurrentFile(currentFile)) {
                    int progress = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }

                    if (cacheService != null) {
                        cacheService.setItemSize(currentFile, progress);
                    }
                }
            } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Not used in Podcast Episode Activity.
            } else if (AudioService.BROADCAST_TRACK_CHANGED.equals(action)) {
                // A track change is followed only when the service plays this playlist and the new
                // index differs; -1 from a missing extra makes showTrack return early.
                int newTrackIndex = intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1);
                // Only a track change on this playlist is followed.
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            } else if (AudioService.BROADCAST_ERROR.equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to FileDownloader broadcasts for the shown track's uri: progress, cancellation and
     * error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (FileDownloader.BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        long progress = intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0);

                        // With a known total the text shows both sizes and the progress bar
                        // appears; an unknown total of 0 shows only the bytes received and leaves
                        // the bar as it was.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatRangeProgressText(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            int progressUnits = TimeFormatter.toProgressUnits(progress);
                            int progressMaxUnits = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null) downloadProgress = findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(progressMaxUnits);
                                downloadProgress.setProgress(progressUnits);
                                // Both values are converted to the same units, and the bar hides
                                // once progress reaches the maximum.
                                downloadProgress.setVisibility(progressUnits < progressMaxUnits ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatProgressText(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if (FileDownloader.BROADCAST_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        showStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if (FileDownloader.BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showStatus(CacheItem.CacheState.ERROR);
                        }
                        // A failed download hides its bar and refreshes the menus so download can
                        // be offered again.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
