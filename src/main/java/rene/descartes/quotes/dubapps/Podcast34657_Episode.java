/*
 * Shows one podcast episode from a playlist and drives its playback and offline copy through two
 * bound services: an audio player service and an audio cache service. onStart resolves the
 * playlist and track index, binds both services and registers three local broadcast receivers;
 * onStop saves the cache, unbinds, unregisters and drops cached views, so the service references
 * are null outside that window. The fields playlist, trackIndex, audioService and
 * audioCacheService are shared by almost every method, and most checks guard against any of them
 * being null, because bindings complete asynchronously. User actions (play and pause buttons,
 * options menu, long-press context menu) send intents or call the services directly. The
 * connection callbacks and receivers then feed player and cache state back into the seek bar, time
 * labels, status text, play/pause buttons and menu visibility.
 */
package rene.descartes.quotes.dubapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast34657_Episode extends AndromoActivity
{
	/**
	 * Starts false. While it is false, onPrepareOptionsMenu hides the download, cancel and delete
	 * items, and onCreateContextMenu adds neither download entry (ids 11 and 12).
	 */
	private static boolean downloadsEnabled = false;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it.
	 */
	private static AndromoActivity.ParentChecker sParentReachability = new AndromoActivity.ParentChecker ();

	/**
	 * Receivers are non-null only between onStart and onStop; the null checks in onStart keep a
	 * receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	// We need a reference to the local broadcast manager to unregister the receiver
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by the service connection callbacks, and cleared both on disconnect and in onStop, so
	 * each use must allow for null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * -1 means no track is shown yet. showTrack sets it, onSaveInstanceState stores it under
	 * "Track" and onCreate reads it back.
	 */
	private int trackIndex = -1;
	/**
	 * May be replaced by the service's own Playlist instance in onServiceConnected, so both sides
	 * then share one object.
	 */
	private Playlist playlist;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private View buttonsView;
	/**
	 * Flipped on every tick of the blink timer to alternate the current-time label between visible
	 * and invisible.
	 */
	private boolean timeBlinkVisible;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private BlinkTimer blinkTimer;
	private final Handler handler = new Handler ();

	/**
	 * Color.WHITE is 0xFFFFFFFF, so the mask leaves alpha 0xDF (223 of 255): a slightly
	 * translucent white, used until applyColors picks a theme or swatch color.
	 */
	private int statusColor = Color.WHITE & 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * While false, onCreateOptionsMenu removes the share item instead of showing it as an action.
	 */
	private boolean shareEnabled = false; // menu item enabled flag
	private boolean serviceConnected = false;
	private boolean cacheConnected = false;
	/**
	 * The "requested" flags mark a bind call that has not yet produced a connection callback, so
	 * onStart does not bind again meanwhile; onStop uses them to decide whether an unbind is due.
	 */
	private boolean audioBindRequested = false;
	private boolean cacheBindRequested = false;

	/**
	 * Resolved once in onCreate from ActivityUtils; used only for the analytics label in
	 * showTrack.
	 */
	int sourceId = -1;
	/**
	 * Default until onStart reads the user's preferred mode; the play button and context entry 15
	 * use it, while context entry 14 always streams.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Single instances, so updatePlayPauseButtons can swap them on the buttons container without
	 * allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener ();
	private PauseClickListener pauseClickListener = new PauseClickListener ();

	/**
	 * Polls the player once a second while it plays, moving the seek bar and current-time label.
	 */
	private Runnable progressUpdater = new Runnable ()
	{
		public void run ()
		{
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying () || audioService.isPaused ()))
			{
				// Only the service's state for this playlist and this track moves the bar;
				// playback of another track leaves the bar alone but still keeps the poll going.
				boolean isCurrentTrack = ((playlist != null) && playlist.matches (audioService.getPlaylist ()) && (audioService.trackIndex == trackIndex));
				if (isCurrentTrack)
				{
					int pos = audioService.getPosition ();
					if (pos > 0)
					{
						seekBar.setProgress (pos);
						setCurrentTime (TimeFormatter.formatTime (pos));
					}
					else
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}
				}

				if (audioService.isPlaying ())
				{
					// Reposts itself only while playing; after a pause or stop the chain ends and
					// updateSeekBar starts it again.
					seekBar.postDelayed (progressUpdater, 1000);
				}
			}
		}
	};


	/**
	 * Lazy lookup: onStop nulls seekBar, so the next caller finds the view again.
	 */
	private SeekBar getSeekBar ()
	{
		if (seekBar == null)
		{
			seekBar = findViewById (R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Reports NONE while the cache service is unbound, so callers cannot tell "unbound" from "not
	 * cached".
	 */
	private CacheItem.CacheState getCacheStatus (String url)
	{
		return ((audioCacheService != null) ? audioCacheService.getItemStatus (url) : CacheItem.CacheState.NONE);
	}

	/**
	 * Replaces NONE (or an unbound cache) with the given default. For example, a track playing
	 * with no cache entry reports PLAYING rather than NONE.
	 */
	private CacheItem.CacheState getCacheStatusOrDefault (String url, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
		{
			state = audioCacheService.getItemStatus (url);
		}
		return (state != CacheItem.CacheState.NONE) ? state : defaultState;
	}

	/**
	 * Color.WHITE acts as the "no override" value: any other color is used as is, otherwise the
	 * toolbar theme's primary color is taken. If the theme attribute resolves to 0, statusColor
	 * keeps its earlier value.
	 */
	private void applyColors (int overrideColor)
	{
		if (overrideColor != Color.WHITE)
		{
			statusColor = overrideColor;
		}
		else
		{
			int attr = ThemeUtils.resolveThemeAttr (this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				statusColor = ThemeUtils.getPrimaryColor (ThemeUtils.resolveThemeValue (this, attr));
			}
		}

		// Each of the seven tinted views is looked up again and skipped if the layout lacks it.
		ImageView playButton = findViewById (R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter (statusColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById (R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter (statusColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = findViewById (R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor (statusColor);
		}

		TextView statusTextView = findViewById (R.id.status_text);
		if (statusTextView != null)
		{
			statusTextView.setTextColor (statusColor);
		}

		TextView totalTime = findViewById (R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor (statusColor);
		}

		TextView trackText = findViewById (R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor (statusColor);
		}

		TextView dateText = findViewById (R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor (statusColor);
		}
	}

	/**
	 * startService keeps the player running after this activity unbinds. A bind is only made when
	 * not yet connected; when already connected no connection callback will come, so the seek bar
	 * is refreshed here instead.
	 */
	private void startAndBind (Intent intent)
	{
		startService (intent);

		if (!serviceConnected)
		{
			audioBindRequested = true;
			bindService (intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar ();
		}
	}

	/**
	 * The context menu can be rebuilt while items are already in it; this keeps one entry per id.
	 */
	private static void addMenuItemIfMissing (ContextMenu menu, int id, int titleId)
	{
		if (menu.findItem (id) == null)
		{
			menu.add (Menu.NONE, id, Menu.NONE, titleId);
		}
	}

	/**
	 * Lazily caches the status view, which onStop clears.
	 */
	private void showStatusMessage (String msg)
	{
		if (statusText == null)
		{
			statusText = findViewById (R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText (msg);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own label.
	 */
	private void setStatusState (CacheItem.CacheState cacheStatus)
	{
		if (statusText == null)
		{
			statusText = findViewById (R.id.status_text);
		}

		if (statusText != null)
		{
			if ((cacheStatus != CacheItem.CacheState.STOPPED) && (cacheStatus != CacheItem.CacheState.READY))
			{
				statusText.setText (cacheStatus.getLabel (this));
			}
			else
			{
				statusText.setText ("");
			}
		}
	}

	/**
	 * Does nothing while the cache service is unbound, leaving the last status text.
	 */
	private void refreshCacheStatus (String fileUrl)
	{
		if (audioCacheService != null)
		{
			setStatusState (audioCacheService.getItemStatus (fileUrl));
		}
	}

	/**
	 * Only a saved position above 0 is applied. Otherwise the bar starts at 0, so it does not keep
	 * the last track's position.
	 */
	private void restoreSeekProgress (String fileUrl)
	{
		if (audioCacheService != null)
		{
			// The cache's item size serves as the saved play position, in the seek bar's units
			// (the bar's maximum is the duration times 1000).
			int seek = audioCacheService.getItemSize (fileUrl);
			if ((seek > 0) && (getSeekBar () != null))
			{
				seekBar.setProgress (seek);
				setCurrentTime (TimeFormatter.formatTime (seek));
			}
			else if (getSeekBar () != null)
			{
				seekBar.setProgress (0);
				setCurrentTime (TimeFormatter.formatTime (0));
			}
		}
	}

	/**
	 * Makes the given index the shown track and refills the header, date, description, cache
	 * status, seek bar and menus from its item; an invalid index leaves everything unchanged
	 * because getItem then yields null.
	 */
	private void showTrack (int track)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem (track);
			if (item != null)
			{

				// Set first: getCurrentFileUrl, syncWithService and the menu updates below all
				// read trackIndex.
				trackIndex = track;
				String title = item.title;
				String desc = item.description;
				String date = "";

				// A parsable date becomes relative text; an unparsable one is shown verbatim; an
				// empty or null pubDate hides the date view.
				if ((item.pubDate != null) && (item.pubDate.length () > 0))
				{
					Date itemDate = DateParser.parse (item.pubDate);
					Date now = new Date ();

					if (itemDate != null)
					{
						// Relative to now with a one-minute minimum resolution and abbreviated
						// words and months.
						date = DateUtils.getRelativeTimeSpanString (itemDate.getTime (), now.getTime (), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString ();
					}
					else
					{
						date = item.pubDate;
					}
				}

				TextView titleText = findViewById (R.id.title_text);
				if (titleText != null)
				{
					titleText.setText (title);
				}

				TextView trackText = findViewById (R.id.track_text);
				if ((trackIndex != -1) && (playlist != null))
				{
					// The index is zero-based, so track 0 of a 12-item playlist is formatted with
					// 1 and 12.
					String msg = getString (R.string.x_of_y, trackIndex + 1, playlist.size ());

					if (trackText != null)
					{
						trackText.setText (msg);
						trackText.setVisibility (View.VISIBLE);
					}
				}
				else if (trackText != null)
				{
					trackText.setVisibility (View.GONE);
				}

				TextView dateText = findViewById (R.id.date_text);
				if ((date != null) && (date.length () > 0))
				{
					if (dateText != null)
					{
						dateText.setText (date);
						dateText.setVisibility (View.VISIBLE);
					}
				}
				else if (dateText != null)
				{
					dateText.setVisibility (View.GONE);
				}

				TextView descText = findViewById (R.id.description_text);
				if (descText != null)
				{
					// A null description shows a placeholder string instead of leaving the view's
					// old text.
					if (desc == null)
					{
						desc = getString (R.string.no_description);
					}
					descText.setText (desc);
				}

				TextView artistHeading = findViewById (R.id.artist_heading);
				View artistLine = findViewById (R.id.artist_line);
				TextView artistText = findViewById (R.id.artist_text);
				String artist = "";
				if (artist.length () > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility (View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility (View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText (artist);
						artistText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility (View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility (View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility (View.GONE);
					}
				}

				refreshCacheStatus (item.uri);
				// The download progress bar stays only while this item is actively downloading.
				if (getCacheStatus (item.uri) != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress ();
				}

				// The duration is in seconds and the bar works in thousandths: 95 gives a maximum
				// of 95000. A duration of 0 or less keeps the previous maximum and total label.
				if (item.duration > 0)
				{
					setTotalTime (TimeFormatter.formatDuration (item.duration));
					if (getSeekBar () != null)
					{
						seekBar.setMax (item.duration * 1000);
					}
				}

				// After the new maximum, so a saved position beyond the old one is not cut down to it.
				restoreSeekProgress (item.uri);

				// These run after trackIndex is set so menu visibility and player state reflect
				// the new track, not the old one.
				updateGotoTrackItem ();
				updateMenuItems ();
				syncWithService ();

				// The returned title is not used; the analytics label is built from sourceId
				// instead.
				getActivityTitleForAnalytics ();
				Analytics.trackEvent ("Podcast (" + ActivityUtils.getTitle (this, sourceId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * True only when bound and the service's playlist matches this one; the service's track may
	 * still be a different one.
	 */
	private boolean isCurrentPlaylistActive ()
	{
		return ((audioService != null) && (playlist != null) && playlist.matches (audioService.getPlaylist ()));
	}

	/**
	 * Compares the playlist's own current index, not the service's trackIndex, against the shown
	 * track.
	 */
	private boolean isCurrentTrack ()
	{
		return ((playlist != null) && (playlist.getCurrentIndex () == trackIndex));
	}

	/**
	 * Null or empty URLs match nothing, so broadcasts without a file extra are ignored.
	 */
	private boolean isCurrentFile (String fileUrl)
	{
		return ((fileUrl != null) && (fileUrl.length () > 0) && (fileUrl.equals (getCurrentFileUrl ())));
	}

	/**
	 * False while the cache service is unbound.
	 */
	private boolean isDownloading (String fileUrl)
	{
		return ((audioCacheService != null) ? (audioCacheService.getItemStatus (fileUrl) == CacheItem.CacheState.DOWNLOADING) : false);
	}

	/**
	 * Queued counts too, so a cancel entry can appear before bytes start arriving.
	 */
	private boolean isQueuedOrDownloading (String fileUrl)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getItemStatus (fileUrl);

		return ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING));
	}

	/**
	 * False while unbound; otherwise true for any state other than queued, downloading, downloaded
	 * or playing, such as NONE or CANCELLED.
	 */
	private boolean isDownloadable (String fileUrl)
	{
		boolean downloadable = false;

		if (audioCacheService != null)
		{
			CacheItem.CacheState state = audioCacheService.getItemStatus (fileUrl);
			downloadable = ((state != CacheItem.CacheState.QUEUED) &&
			                (state != CacheItem.CacheState.DOWNLOADING) &&
			                (state != CacheItem.CacheState.DOWNLOADED) &&
			                (state != CacheItem.CacheState.PLAYING));
		}

		return downloadable;
	}

	/**
	 * Needs both the same playlist and the same track on the service side.
	 */
	private boolean isPlayingCurrentTrack ()
	{
		return ((audioService != null) ? (isCurrentPlaylistActive () && (audioService.trackIndex == trackIndex)) : false);
	}

	/**
	 * Returns 0 when the bar is not in the layout, so playback then starts from the beginning.
	 */
	private int getSeekPosition ()
	{
		return ((getSeekBar () != null) ? seekBar.getProgress () : 0);
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex; isCurrentFile and the
	 * receivers treat "" as no match.
	 */
	private String getCurrentFileUrl ()
	{
		String url = "";

		if (playlist != null)
		{
			AudioItem item = playlist.getItem (trackIndex);
			if (item != null)
			{
				url = item.uri;
			}
		}

		return url;
	}

	/**
	 * The menu is invalidated only when the visibility actually changes, avoiding a rebuild on
	 * every call.
	 */
	private void updateGotoTrackItem ()
	{
		if (goToTrackItem != null)
		{
			boolean vis = goToTrackItem.isVisible ();

			// Visible when the service plays this playlist but its current track is not the one
			// shown, so the user can jump to it.
			boolean gotoTrackVisible = ((audioService != null) && (trackIndex != -1) && isCurrentPlaylistActive () &&
			                            !isCurrentTrack ());

			if (vis != gotoTrackVisible)
			{
				goToTrackItem.setVisible (gotoTrackVisible);
				supportInvalidateOptionsMenu ();
			}
		}
	}

	private void setCurrentTime (String time)
	{
		if (currentTimeText == null)
		{
			currentTimeText = findViewById (R.id.time_current);
		}

		if (currentTimeText != null)
		{
			currentTimeText.setText (time);
		}
	}

	private void setTotalTime (String time)
	{
		if (totalTimeText == null)
		{
			totalTimeText = findViewById (R.id.time_total);
		}

		if (totalTimeText != null)
		{
			totalTimeText.setText (time);
		}
	}

	/**
	 * Also resets the label text, even when the bar itself is missing.
	 */
	private void resetSeekBar ()
	{
		if (seekBar == null)
		{
			seekBar = findViewById (R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress (0);
		}

		setCurrentTime ("0:00");
	}

	/**
	 * Always looks the bar up again. When the service is ready on this track it takes maximum,
	 * position and total from the service; otherwise it shows the position saved in the cache.
	 * Then it installs the drag listener and syncs the play/pause buttons.
	 */
	private void updateSeekBar ()
	{
		seekBar = findViewById (R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean isCurrentTrack = ((playlist != null) && playlist.matches (audioService.getPlaylist ()) && (audioService.trackIndex == trackIndex));

				if (audioService.isReady () && isCurrentTrack)
				{
					// The service's duration replaces the maximum showTrack derived from the
					// feed's duration.
					seekBar.setMax (audioService.getDuration ());

					int pos = audioService.getPosition ();
					if (pos > 0)
					{
						seekBar.setProgress (pos);
						setCurrentTime (TimeFormatter.formatTime (pos));
					}
					else
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}

					int totalTime = audioService.getDuration ();
					setTotalTime (((totalTime > 0) ? TimeFormatter.formatTime (totalTime) : "0:00"));

					// Starts the once-a-second poll; progressUpdater keeps it going while playing.
					if (audioService.isPlaying ())
					{
						seekBar.postDelayed (progressUpdater, 1000);
					}
				}
				else
				{
					AudioItem item = null;

					if (playlist != null)
					{
						item = playlist.getItem (trackIndex);
					}

					if ((audioCacheService != null) && (item != null))
					{
						int seek = audioCacheService.getItemSize (item.uri);
						if (seek > 0)
						{
							seekBar.setProgress (seek);
							setCurrentTime (TimeFormatter.formatTime (seek));
						}
						else
						{
							seekBar.setProgress (0);
							setCurrentTime ("0:00");
						}
					}
					else
					{
						// Without a bound cache or an item there is no saved position, so the bar
						// starts at 0.
						seekBar.setProgress (0);
					}
				}

				// A new listener is installed on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener ()
				{
					public void onProgressChanged (SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags act; the code's own setProgress calls report fromUser
						// false and so cause no seek back to the service.
						if (fromUser && (audioService != null))
						{
							boolean isCurrentTrack = ((playlist != null) && playlist.matches (audioService.getPlaylist ()) &&
							                          (audioService.trackIndex == trackIndex));
							if (isCurrentTrack)
							{
								// Seeks live only when the service is on this track. Otherwise the
								// position is just saved, and playEpisode later sends it as
								// EXTRA_SEEK_TO.
								audioService.seekTo (progress);
							}

							setCurrentTime (TimeFormatter.formatTime (progress));

							if (audioCacheService != null)
							{
								audioCacheService.setItemSize (getCurrentFileUrl (), progress);
							}
						}
					}

					public void onStartTrackingTouch (SeekBar bar)
					{
					}

					public void onStopTrackingTouch (SeekBar bar)
					{
					}
				});

				// The pause button shows only when the service is playing this exact track.
				updatePlayPauseButtons (audioService.isPlaying () && isCurrentTrack);
			}
		}
	}

	private void stopBlink ()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop ();
		}
	}

	/**
	 * Needs the time label to have been found already; the label is made visible at once so the
	 * first blink tick hides it.
	 */
	private void startBlink ()
	{
		if ((blinkTimer != null) && (currentTimeText != null))
		{
			blinkTimer.start ();
			currentTimeText.setVisibility (View.VISIBLE);
		}
	}

	/**
	 * Maps the service's player state onto the buttons, seek bar, blinking and status text, the
	 * same mapping AudioServiceReceiver applies to state broadcasts.
	 */
	private void syncWithService ()
	{
		if (audioService != null)
		{
			// The service's state belongs to this track only when it is on this playlist and track.
			if (!isCurrentPlaylistActive () || (audioService.trackIndex != trackIndex))
			{
				updatePlayPauseButtons (false);
				stopBlink ();
				return;
			}

			updatePlayPauseButtons (audioService.isPlaying ());

			AudioService.PlayerState state = audioService.getPlayerState ();

			if (state == AudioService.PlayerState.Playing)
			{
				updateSeekBar ();
				startBlink ();

				CacheItem.CacheState cacheState = getCacheStatusOrDefault (getCurrentFileUrl (), CacheItem.CacheState.PLAYING);
				setStatusState (cacheState);
			}
			else if (state == AudioService.PlayerState.Paused)
			{
				stopBlink ();

				// Paused uses PAUSED directly rather than the cache status.
				CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
				setStatusState (cacheState);
			}
			else if (state == AudioService.PlayerState.Stopped)
			{
				resetSeekBar ();
				startBlink ();

				// A stopped track shows its cache state if it has one, e.g. DOWNLOADED, and
				// otherwise STOPPED, which setStatusState shows as empty text.
				CacheItem.CacheState cacheState = getCacheStatusOrDefault (getCurrentFileUrl (), CacheItem.CacheState.STOPPED);
				setStatusState (cacheState);
			}
			else if (state == AudioService.PlayerState.Preparing)
			{
				// Buffering is shown only for downloadable items not yet in the cache; a local
				// copy needs no buffering text.
				startBlink ();

				if (playlist != null)
				{
					AudioItem item = playlist.getItem (trackIndex);
					if ((item != null) && item.isDownloadable())
					{
						if ((audioCacheService == null) || !audioCacheService.isDownloaded (item.uri))
						{
							showStatusMessage (getString (R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause, and points the container's click at the matching action
	 * so a tap anywhere in it does the same thing.
	 */
	private void updatePlayPauseButtons (boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = findViewById (R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById (R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById (R.id.buttons);
		}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener (isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility (isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility (isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Recomputes the download, cancel and delete items from the cache state of the shown track and
	 * invalidates the options menu only if some visibility changed.
	 */
	private void updateMenuItems ()
	{
		boolean invalidateMenu = false;

		if ((audioCacheService != null) && (playlist != null))
		{
			String url = getCurrentFileUrl ();

			AudioItem item = playlist.getItem (trackIndex);

			// Only a downloadable item that is not yet downloaded can be cached; download and
			// cancel both depend on it.
			boolean canCache = ((item != null) && item.isDownloadable () && !audioCacheService.isDownloaded (url));

			if (downloadItem != null)
			{
				boolean vis = downloadItem.isVisible ();
				boolean down = (canCache && isDownloadable (url));

				if (vis != down)
				{
					downloadItem.setVisible ((canCache && isDownloadable (url)));
					invalidateMenu = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean vis = cancelDownloadItem.isVisible ();
				boolean down = (canCache && isDownloading (url));

				if (vis != down)
				{
					cancelDownloadItem.setVisible (down);
					invalidateMenu = true;
				}
			}

			if (deleteItem != null)
			{
				boolean vis = deleteItem.isVisible ();
				// Delete is offered only for a downloadable item that is already downloaded.
				boolean down = ((item != null) && item.isDownloadable () && audioCacheService.isDownloaded (getCurrentFileUrl ()));

				if (vis != down)
				{
					deleteItem.setVisible (down);
					invalidateMenu = true;
				}
			}
		}
		else
		{
			// With no cache binding or no playlist every download-related item is hidden.
			if ((downloadItem != null) && downloadItem.isVisible ())
			{
				downloadItem.setVisible (false);
				invalidateMenu = true;
			}

			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible ())
			{
				cancelDownloadItem.setVisible (false);
				invalidateMenu = true;
			}

			if ((deleteItem != null) && deleteItem.isVisible ())
			{
				deleteItem.setVisible (false);
				invalidateMenu = true;
			}
		}

		if (invalidateMenu)
		{
			supportInvalidateOptionsMenu ();
		}
	}

	/**
	 * Lazily finds the download progress bar.
	 */
	private void hideDownloadProgress ()
	{
		if (downloadProgress == null)
		{
			downloadProgress = findViewById (R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility (View.GONE);
		}
	}

	/**
	 * Plays the shown track: a downloaded remote file plays from the cache, an undownloaded one
	 * streams in STREAM mode or is downloaded with a play-when-done intent in other modes, and
	 * local, raw-resource, live or non-downloadable items are played directly. Each play path
	 * sends the seek bar's position as the start point and also saves it in the cache.
	 */
	private void playEpisode (PlayMode playMode)
	{
		// Does nothing when there is no playlist or the shown index is out of range.
		if ((playlist != null) && playlist.isValidIndex (trackIndex))
		{
			if (audioService != null)
			{
				// The playlist is handed to the service first so the track index in the intent
				// refers to this playlist.
				audioService.setPlaylist (playlist);
				// Tags the service with the same player type value sent as EXTRA_PLAYER_TYPE and
				// checked in AudioServiceReceiver and onServiceConnected.
				audioService.playerType = 2;
				audioService.setAutoPlay (true);
			}

			AudioItem item = playlist.getItem (trackIndex);
			if (item != null)
			{
				// Live streams and items that cannot be downloaded are played as they are, below.
				if (!item.isLocalFile () && !item.isRawResource () && !item.isLiveStream () && item.isDownloadable ())
				{
					if (!item.isLiveStream () && item.isDownloadable ())
					{
						String fileName = "";
						if (audioCacheService != null)
						{
							fileName = item.uri;

							if (audioCacheService.isDownloaded (fileName))
							{
								Intent startIntent = new Intent (AudioService.ACTION_PLAY, null, getApplicationContext (), AudioService.class);
								startIntent.putExtra (AudioService.EXTRA_TRACK_INDEX, trackIndex);
								startIntent.putExtra (AudioService.EXTRA_PLAYER_TYPE, 2);

								int seekPos = getSeekPosition ();
								startIntent.putExtra (AudioService.EXTRA_SEEK_TO, seekPos);

								audioCacheService.setItemSize (item.uri, seekPos);

								// Shows STREAMING if the service is already streaming this same
								// file, otherwise PLAYING.
								CacheItem.CacheState state = (((audioService != null) && isCurrentFile (audioService.getCurrentItem ().uri) &&
								                               audioService.isStreaming ())
								                               ? CacheItem.CacheState.STREAMING
								                               : CacheItem.CacheState.PLAYING);

								setStatusState (state);
								startAndBind (startIntent);
							}
							else
							{
								if (playMode == PlayMode.STREAM)
								{
									Intent startIntent = new Intent (AudioService.ACTION_PLAY, null, getApplicationContext (), AudioService.class);
									startIntent.putExtra (AudioService.EXTRA_TRACK_INDEX, trackIndex);
									startIntent.putExtra (AudioService.EXTRA_PLAYER_TYPE, 2);

									int seekPos = getSeekPosition ();
									startIntent.putExtra (AudioService.EXTRA_SEEK_TO, seekPos);

									audioCacheService.setItemSize (item.uri, seekPos);

									// The mirror case: PLAYING if the service already plays this
									// file from cache, otherwise STREAMING.
									CacheItem.CacheState state = (((audioService != null) && isCurrentFile (audioService.getCurrentItem ().uri) &&
									                               audioService.isPlayingFromCache ())
									                               ? CacheItem.CacheState.PLAYING
									                               : CacheItem.CacheState.STREAMING);

									setStatusState (state);
									startAndBind (startIntent);
								}
								else
								{
									if (isDownloadable (fileName))
									{
										if ((fileName != null) && (fileName.length () > 0))
										{
											// Saves the bar position first so playback after the
											// download can resume there, then queues the download
											// with a pending intent that plays this track when it
											// completes.
											if (NetworkState.isStorageAvailable ())
											{
												audioCacheService.setItemSize (item.uri, getSeekPosition ());

												if (!audioCacheService.startDownload (fileName, false, true, Podcast34657.getPlayPendingIntent (this, playlist, trackIndex, item.title, IdGenerator.nextId ())))
												{
													Toast.makeText (this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show ();
												}
											}
											else
											{
												Toast.makeText (this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show ();
											}
										}
									}
								}
							}
						}
						else
						{
							// A remote downloadable item cannot be played at all while the cache
							// service is unbound; only a toast results.
							Toast.makeText (this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show ();
						}
					}
				}
				else
				{

					// Plays the item as given, with no cache lookup; the cache, if bound, only
					// records the start position.
					Intent startIntent = new Intent (AudioService.ACTION_PLAY, null, getApplicationContext (), AudioService.class);
					startIntent.putExtra (AudioService.EXTRA_TRACK_INDEX, trackIndex);
					startIntent.putExtra (AudioService.EXTRA_PLAYER_TYPE, 2);

					int seekPos = getSeekPosition ();
					startIntent.putExtra (AudioService.EXTRA_SEEK_TO, seekPos);

					if (audioCacheService != null)
					{
						audioCacheService.setItemSize (item.uri, seekPos);
					}

					setStatusState (CacheItem.CacheState.PLAYING);
					startAndBind (startIntent);
				}
			}
		}
	}

	/**
	 * Pauses only when the service is on this playlist and this track; a tap while another track
	 * plays does nothing.
	 */
	private void pausePlayback ()
	{
		boolean isCurrentTrack = !((audioService == null) || (playlist == null)) && (playlist.matches (audioService.getPlaylist ()) &&
		                                                                             (audioService.trackIndex == trackIndex));

		if ((audioService != null) && (playlist != null) && isCurrentTrack)
		{
			if (audioCacheService != null)
			{
				// The cache status is set to PAUSED before the pause intent is sent, so the status
				// line has a state to show when the player reports back.
				audioCacheService.setItemStatus (getCurrentFileUrl (), CacheItem.CacheState.PAUSED);
			}

			Intent pauseIntent = new Intent (AudioService.ACTION_PAUSE, null, getApplicationContext (), AudioService.class);
			startService (pauseIntent);
		}
	}

	/**
	 * Only builds the service connections and blink timer here; views do not exist until onCreate.
	 */
	public Podcast34657_Episode ()
	{
		super ();

		playlist = null;

		serviceConnected = false;

		audioServiceConnection = new ServiceConnection ()
		{
			public void onServiceConnected (ComponentName className, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder) service;
				// If the binder's reference yields no service, the connection is left unmarked and
				// nothing else runs.
				audioService = (AudioService) (binder.serviceRef.get ());

				if (audioService == null)
				{
					return;
				}

				serviceConnected = true;

				// The seek bar is refreshed before the playlists are reconciled, so it reflects
				// the service's state as found on connect.
				updateSeekBar ();

				if (playlist != null)
				{
					// Three cases: an empty service gets the local playlist; a different service
					// playlist is replaced unless it is preparing, playing or paused; an identical
					// one replaces the local instance so both share it.
					Playlist service_playlist = audioService.getPlaylist ();
					if ((service_playlist == null) || (service_playlist.size () == 0))
					{
						// if the service has no playlist, give it the local one
						audioService.setPlaylist (playlist);
						audioService.playerType = 2;
					}
					else if (!playlist.matches (service_playlist))
					{
						// the service has a different playlist: hand it the local one,
						// unless the service playlist is preparing, playing or paused
						if ((service_playlist.playerState == AudioService.PlayerState.Preparing) ||
						    (service_playlist.playerState == AudioService.PlayerState.Playing) ||
						    (service_playlist.playerState == AudioService.PlayerState.Paused))
						{
							// preserve existing playlist
						}
						else
						{
							audioService.setPlaylist (playlist);
							audioService.playerType = 2;
						}
					}
					else // if the lists are identical, use the service one
					{
						playlist = service_playlist;
					}

					// Rebuilds the options menu so the go-to-track item reflects the reconciled
					// playlist.
					supportInvalidateOptionsMenu ();

					if (audioService != null)
					{
						// Paused on this exact track and item: the time label stops blinking.
						if ((playlist.getCurrentIndex () == trackIndex) && (audioService.state == AudioService.PlayerState.Paused))
						{
							AudioItem localItem = playlist.getCurrentItem ();
							if ((localItem != null) && localItem.matches (audioService.getCurrentItem ()))
							{

								stopBlink ();
							}
						}
					}
				}
				else // no local playlist
				{
					Playlist service_playlist = audioService.getPlaylist ();
					// With no local playlist, the service's playlist is adopted only if it uses
					// this player type and names this activity class, wholly or in part; the
					// service's current track is then shown.
					if ((service_playlist != null) && (service_playlist.size () > 0) && (audioService.getPlayerType () == 2))
					{
						// adopt the service playlist if it belongs to this activity
						String activityName = getClass ().getName ();
						if ((activityName.equals (service_playlist.className)) || (activityName.contains (service_playlist.classNamePart)))
						{
							playlist = service_playlist;
							showTrack (playlist.getCurrentIndex ());
						}
					}
				}
			}

			public void onServiceDisconnected (ComponentName className)
			{
				serviceConnected = false;
				audioService = null;
			}
		};

		cacheServiceConnection = new ServiceConnection ()
		{
			// The cache switches to its shared file and then makes sure this feed's file is
			// loaded; the same two calls repeat in onStart when already connected.
			public void onServiceConnected (ComponentName className, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder) service;
				audioCacheService = (AudioCacheService) (binder.serviceRef.get ());
				cacheConnected = true;

				if (audioCacheService != null)
				{
					audioCacheService.switchTo ("audio_cache.dat");
					audioCacheService.ensureLoaded ("Podcast34657_cache.dat");

					if (playlist != null)
					{
						AudioItem item = playlist.getItem (trackIndex);

						if (item != null)
						{
							refreshCacheStatus (item.uri);

							boolean isCurrentTrack = (audioService != null) && (playlist.matches (audioService.getPlaylist ()) &&
							                                                    (audioService.trackIndex == trackIndex));

							// When the service is on this track the bar already shows the live
							// position, so the saved one is applied only otherwise.
							if (!isCurrentTrack)
							{
								restoreSeekProgress (item.uri);
							}
						}

						updateMenuItems ();
					}
				}
			}

			public void onServiceDisconnected (ComponentName className)
			{
				cacheConnected = false;
				audioCacheService = null;
			}
		};

		// Each tick flips the current-time label between visible and invisible; startBlink and
		// stopBlink control the timer.
		blinkTimer = new BlinkTimer (new Runnable ()
		{
			public void run ()
			{
				if (currentTimeText != null)
				{
					currentTimeText.setVisibility ((timeBlinkVisible ? View.VISIBLE : View.INVISIBLE));
					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		});
	}

	@Override
	protected String getActivityTitleForAnalytics ()
	{
		return getString (R.string.Podcast34657_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics ()
	{
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray ()
	{
		return getResources ().getStringArray (R.array.activity_000_classes);
	}

	/**
	 * The result comes from the shared static checker for this activity.
	 */
	@Override
	protected boolean isParentReachable ()
	{
		return sParentReachability.isReachable (this, "material");
	}

	@Override
	protected boolean isToolbarEnabled ()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity ()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	@Override
	public void onBackPressed ()
	{
		finish ();
		super.onBackPressed ();
	}

	/**
	 * Keeps references to the four items whose visibility later changes; the share item is shown
	 * as an always-visible action when sharing is enabled and removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater ();

		inflater.inflate (R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem (R.id.goto_current_track);
		downloadItem = menu.findItem (R.id.download);
		cancelDownloadItem = menu.findItem (R.id.cancel_download);
		deleteItem = menu.findItem (R.id.delete);

		if (shareEnabled)
		{
			MenuItem item = menu.findItem (R.id.share);
			if (item != null)
			{
				item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem (R.id.share);
		}

		return super.onCreateOptionsMenu (inflater, menu, true);

	}

	/**
	 * After the base delayed load, fills the content ad container with a banner.
	 */
	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad ();
		AdLoader.loadBanner (this, (LinearLayout) findViewById (R.id.contentAdLayout));
	}

	/**
	 * Runs on every menu invalidation. Go-to-track is visible when the service plays this
	 * playlist, the playlist has a current index, and that index is not the one shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		if (goToTrackItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean isSamePlaylist = playlist.matches (audioService.getPlaylist ());
				int currentIndex = playlist.getCurrentIndex ();
				goToTrackItem.setVisible (isSamePlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
			}
			else
			{
				goToTrackItem.setVisible (false);
			}
		}

		// Download items need downloadsEnabled, a bound cache and a playlist; otherwise all three
		// are hidden.
		if (downloadsEnabled && (audioCacheService != null) && (playlist != null))
		{
			String url = getCurrentFileUrl ();
			AudioItem item = playlist.getItem (trackIndex);
			boolean canCache = ((item != null) && item.isDownloadable () && !audioCacheService.isDownloaded (url));

			if (downloadItem != null)
			{
				downloadItem.setVisible (canCache && isDownloadable (url));
			}

			if (cancelDownloadItem != null)
			{
				// Cancel is offered for queued as well as downloading items.
				cancelDownloadItem.setVisible (canCache && isQueuedOrDownloading (url));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible ((item != null) && item.isDownloadable () && audioCacheService.isDownloaded (getCurrentFileUrl ()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible (false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible (false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible (false);
			}

		}

		return super.onPrepareOptionsMenu (menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		Intent startIntent;

		switch (item.getItemId ())
		{
			// Jumps to the playlist's current track; with no current track (-1) or no playlist, a
			// toast explains why.
			case R.id.goto_current_track:
			{
				int toastTxt;

				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex ();
					if (currentIndex != -1)
					{
						showTrack (currentIndex);

						return true;
					}
					else
					{
						toastTxt = R.string.no_current_track;
					}
				}
				else
				{
					toastTxt = R.string.error_no_playlist;
				}

				Toast.makeText (this, toastTxt, Toast.LENGTH_LONG).show ();

				return true;
			}

			// Calls the bound cache service directly; while unbound it starts the cache service
			// with a download intent for the same URL, without autoplay.
			case R.id.download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.download (getCurrentFileUrl (), false);
				}
				else
				{
					startIntent = new Intent ("rene.descartes.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
					startIntent.putExtra ("rene.descartes.quotes.dubapps.extra.FROM_URI", getCurrentFileUrl ());
					startIntent.putExtra ("rene.descartes.quotes.dubapps.extra.AUTOPLAY", false);
					startService (startIntent);
				}

				return true;
			}

			// Cancel needs the bound service; while unbound nothing happens.
			case R.id.cancel_download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload (getCurrentFileUrl ());
				}

				return true;
			}

			case R.id.delete:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem (getCurrentFileUrl ());
				}
				else
				{
					startIntent = new Intent ("rene.descartes.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
					startIntent.putExtra ("rene.descartes.quotes.dubapps.extra.FROM_URI", getCurrentFileUrl ());
					startService (startIntent);
				}

				return true;
			}

			// Stop is sent only when the service holds this playlist, so it does not stop another
			// feed's playback.
			case R.id.stop:
			{
				boolean isCurrentPlaylist = isCurrentPlaylistActive ();

				if (isCurrentPlaylist)
				{
					startIntent = new Intent (AudioService.ACTION_STOP, null, getApplicationContext (), AudioService.class);
					startService (startIntent);
				}

				return true;
			}

			// Rewind seeks the service to 0 and clears the saved position of the playlist's
			// current item; the bar is reset only when the service is on the shown track.
			case R.id.rewind:
			{
				if (isCurrentPlaylistActive ())
				{
					audioService.seekTo (0);

					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem ();

							if (currentItem != null)
							{
								audioCacheService.setItemSize (currentItem.uri, 0);
							}
						}
					}

					if (getSeekBar () != null)
					{
						if (isPlayingCurrentTrack ())
						{
							seekBar.setProgress (0);
							setCurrentTime ("0:00");
						}
					}
				}

				return true;
			}

			// Builds "title (artist, album, date) uri" from the parts present. For example, title
			// "Intro", artist "Ann", album "Talks" and no date give "Intro (Ann, Talks)" followed
			// by a space and the item URI.
			case R.id.share:
			{
				String shareText = "";
				// The activity title is the subject only when there is no playlist; with a
				// playlist the subject is the built text, which is empty if there is no item at
				// trackIndex.
				String subject = getTitle ().toString ();

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem (trackIndex);
					if (currentItem != null)
					{
						shareText = currentItem.title;
						String title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.pubDate;
						boolean hasArtist = (artist != null) && (artist.length () > 0);
						boolean hasAlbum = (album != null) && (album.length () > 0);
						boolean hasDate = (date != null) && (date.length () > 0);

						if (hasArtist || hasAlbum || hasDate)
						{
							title = shareText;
							title += " (";

							if (hasArtist)
							{
								title += artist;

								if (hasAlbum)
								{
									title += ", " + album;
								}
								if (hasDate)
								{
									Date itemDate = DateParser.parse (date);
									if (itemDate != null)
									{
										// Dates are shown as an abbreviated date; an unparsable
										// date is left out of the text.
										title += ", " + DateUtils.formatDateTime (this, itemDate.getTime (), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

									}
								}
							}
							else if (hasAlbum)
							{
								title += album;

								if (hasDate)
								{
									Date itemDate = DateParser.parse (date);
									if (itemDate != null)
									{
										title += ", " + DateUtils.formatDateTime (this, itemDate.getTime (), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

									}
								}
							}
							else if (hasDate)
							{
								Date itemDate = DateParser.parse (date);
								if (itemDate != null)
								{
									title += DateUtils.formatDateTime (this, itemDate.getTime (), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

								}
							}

							title += ")";

							shareText = title;
						}

						shareText += " ";
						shareText += currentItem.uri;
					}

					subject = shareText;
				}

				startIntent = new Intent (Intent.ACTION_SEND);
				startIntent.setType ("text/plain");
				// The subject is formatted into the listening_to string and sent as plain text to
				// any app that accepts ACTION_SEND.
				startIntent.putExtra (Intent.EXTRA_TEXT, getString (R.string.listening_to, subject));
				startActivity (startIntent);

				return true;
			}

			case R.id.preferences:
			{
				startIntent = new Intent (this, PodcastPreferences.class);
				startActivity (startIntent);

				return true;
			}

			default:
			{
				return super.onOptionsItemSelected (item);
			}
		}
	}

	/**
	 * Handles the context entries with ids 11 to 19 that onCreateContextMenu adds. Cases that
	 * break (11 with an item, 14, 15) fall through to the play analytics event below; the others
	 * return at once.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		Intent startIntent;

		switch (item.getItemId ())
		{
			case 11: // play w/download
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem (trackIndex);

					if (currentItem != null)
					{
						// A new request code from IdGenerator is used for each
						// play-when-downloaded intent.
						int requestCode = IdGenerator.nextId ();

						// The pending intent plays this track once the download finishes; it goes
						// either straight to the bound service or as an extra with autoplay set.
						PendingIntent intent = Podcast34657.getPlayPendingIntent (this, playlist, trackIndex, currentItem.title, requestCode);
						if (audioCacheService != null)
						{
							audioCacheService.startDownload (getCurrentFileUrl (), false, true, intent);
						}
						else
						{
							startIntent = new Intent ("rene.descartes.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
							startIntent.putExtra ("rene.descartes.quotes.dubapps.extra.FROM_URI", getCurrentFileUrl ());
							startIntent.putExtra ("rene.descartes.quotes.dubapps.extra.AUTOPLAY", true);
							startIntent.putExtra ("rene.descartes.quotes.dubapps.extra.AUTOPLAY_INTENT", intent);
							startService (startIntent);
						}
						break;
					}
				}
				return true;
			}

			case 12: // download
			{
				if (audioCacheService != null)
				{
					audioCacheService.download (getCurrentFileUrl (), false);
				}
				else
				{
					startIntent = new Intent ("rene.descartes.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
					startIntent.putExtra ("rene.descartes.quotes.dubapps.extra.FROM_URI", getCurrentFileUrl ());
					startIntent.putExtra ("rene.descartes.quotes.dubapps.extra.AUTOPLAY", false);
					startService (startIntent);
				}
				return true;
			}

			case 13: //cancel download
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload (getCurrentFileUrl ());
				}
				return true;
			}

			case 14: // Stream
			{
				// Streams regardless of the play-mode preference.
				playEpisode (PlayMode.STREAM);
				break;
			}

			case 15: // Play
			{
				// Uses the preferred play mode read in onStart.
				playEpisode (playMode);
				break;

			}
			case 16: // Pause
			{
				// Pause only applies when the service is on this track.
				if (isPlayingCurrentTrack ())
				{
					pausePlayback ();
				}
				return true;
			}

			case 17: // Stop
			{
				if (isCurrentPlaylistActive ())
				{
					startIntent = new Intent (AudioService.ACTION_STOP, null, getApplicationContext (), AudioService.class);
					startService (startIntent);
				}
				return true;
			}

			case 18: // Rewind
			{
				if (isCurrentPlaylistActive ())
				{
					audioService.seekTo (0);

					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem ();

							if (currentItem != null)
							{
								audioCacheService.setItemSize (currentItem.uri, 0);
							}
						}
					}

					if (getSeekBar () != null)
					{
						if (isPlayingCurrentTrack ())
						{
							seekBar.setProgress (0);
							setCurrentTime ("0:00");
						}
					}
				}
				return true;
			}

			case 19: // Delete
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem (getCurrentFileUrl ());
				}
				else
				{
					startIntent = new Intent ("rene.descartes.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
					startIntent.putExtra ("rene.descartes.quotes.dubapps.extra.FROM_URI", getCurrentFileUrl ());
					startService (startIntent);
				}
				return true;
			}

			default:
			{
				return super.onContextItemSelected (item);
			}
		}

		// Reached only by the cases that break out of the switch.
		getActivityTitleForAnalytics ();
		Analytics.trackEvent ("Podcast Episode", "Play", "Podcast34657");

		return true;
	}

	@Override
	protected void setContentView ()
	{
		setContentView (R.layout.audio_episode_main);
	}

	/**
	 * Inflates the playback controls into their stub, wires the play and pause buttons and the
	 * container to click handlers and the context menu, resolves sourceId, restores the saved
	 * track index, loads the banner, routes volume keys and applies the initial colors.
	 */
	@Override
	public void onCreate (Bundle state)
	{
		super.onCreate (state);

		broadcastManager = LocalBroadcastManager.getInstance (this);

		setToolbarTitle (R.string.Podcast34657_activity_title);

		ViewStub stub = findViewById (R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource (R.layout.episode_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's.
			stub.setInflatedId (View.NO_ID);
			View inflated = stub.inflate ();
			if (inflated == null)
			{
				stub.setVisibility (View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById (R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener (playClickListener);
			// Long-pressing a button opens the context menu built in onCreateContextMenu.
			registerForContextMenu (playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById (R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener (pauseClickListener);
			registerForContextMenu (pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById (R.id.buttons);
		}

		if (buttonsView != null)
		{
			registerForContextMenu (buttonsView);
		}

		if (sourceId == -1)
		{
			sourceId = ActivityUtils.getSourceId (this, "rene.descartes.quotes.dubapps.Podcast34657");
		}

		if (state != null)
		{
			// The saved index is kept; onStart shows it once the playlist is known.
			trackIndex = state.getInt ("Track");
			if ((playlist != null) && (trackIndex != -1))
			{
				showTrack (trackIndex);
			}
		}

		if ((playlist != null) && (trackIndex == -1))
		{
			Intent intent = getIntent ();
			if (intent != null)
			{
				int track = intent.getIntExtra ("TRACK_INDEX", -1);
				playlist = Podcast34657_PlaylistManager.getCurrentPlaylist ();
				showTrack (track);
			}
		}

		AdLoader.loadBanner (this, (LinearLayout) findViewById (R.id.contentAdLayout));
		// Volume keys adjust the music stream while this activity is in front, even when nothing
		// plays.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		// Color.WHITE takes applyColors' "no override" path and uses the toolbar theme's primary
		// color.
		applyColors (Color.WHITE);
	}

	/**
	 * Replaces the stored intent so later getIntent calls see the new track index, takes the
	 * playlist manager's current playlist if there is one, and shows the requested track when
	 * given.
	 */
	@Override
	public void onNewIntent (Intent intent)
	{
		if (intent != null)
		{
			setIntent (intent);

			Playlist newPlaylist = Podcast34657_PlaylistManager.getCurrentPlaylist ();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}

			int track = intent.getIntExtra ("TRACK_INDEX", -1);
			if (track != -1)
			{
				showTrack (track);
			}
		}
	}

	/**
	 * Builds the context menu from the current cache and player state. No entries are added while
	 * the cache service is unbound or there is no playlist.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu (menu, v, menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle (R.string.audio_context_menu_title);

		boolean itemDownloadable = false;

		if (audioCacheService != null && playlist != null)
		{
			AudioItem currentItem = playlist.getItem (trackIndex);
			itemDownloadable = ((currentItem != null) && currentItem.isDownloadable ());
			boolean fileIsDownloaded = audioCacheService.isDownloaded (getCurrentFileUrl ());
			boolean downloadable = itemDownloadable && !fileIsDownloaded;

			// An item that can still be downloaded gets download, cancel and stream entries as its
			// state allows, plus pause and stop when the service is on this track.
			if (downloadable)
			{
				if (downloadsEnabled && isDownloadable (getCurrentFileUrl ()))
				{
					addMenuItemIfMissing (menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing (menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading (getCurrentFileUrl ()))
				{
					addMenuItemIfMissing (menu, 13, R.string.audio_context_menu_cancel_download);
				}

				boolean showStream;

				if (audioCacheService != null)
				{
					String url = getCurrentFileUrl ();
					CacheItem.CacheState state = audioCacheService.getItemStatus (url);
					// Streaming is offered only when the item is not already streaming,
					// downloading, downloaded, playing or paused.
					showStream = ((state != CacheItem.CacheState.STREAMING) &&
					              (state != CacheItem.CacheState.DOWNLOADING) &&
					              (state != CacheItem.CacheState.DOWNLOADED) &&
					              (state != CacheItem.CacheState.PLAYING) &&
					              (state != CacheItem.CacheState.PAUSED));
				}
				else
				{
					showStream = false;
				}

				if (showStream)
				{
					addMenuItemIfMissing (menu, 14, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack () && audioService.isPlaying ())
				{
					addMenuItemIfMissing (menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack () && (audioService.isPlaying () || audioService.isPaused ()))
				{
					addMenuItemIfMissing (menu, 17, R.string.audio_context_menu_stop);
				}

			}
			// not downloadable or already downloaded
			else if (audioService == null)
			{
				if (!isPlayingCurrentTrack () || !audioService.isPlaying ())
				{
					addMenuItemIfMissing (menu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				if (!isPlayingCurrentTrack () || !audioService.isPlaying ())
				{
					addMenuItemIfMissing (menu, 15, R.string.audio_context_menu_play);
				}

				if (isPlayingCurrentTrack () && audioService.isPlaying ())
				{
					addMenuItemIfMissing (menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack () && (audioService.isPlaying () || audioService.isPaused ()))
				{
					addMenuItemIfMissing (menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears only when the bar shows a position past 0.
			if ((seekBar != null) && (seekBar.getProgress () > 0))
			{
				addMenuItemIfMissing (menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete appears only for an item already in the cache.
			if (audioCacheService.isDownloaded (getCurrentFileUrl ()))
			{
				addMenuItemIfMissing (menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Resolves the playlist and shows the track, reads the play mode, binds both services once,
	 * registers the three local receivers and refreshes the seek bar. onStop undoes the bindings
	 * and registrations.
	 */
	@Override
	public void onStart ()
	{
		super.onStart ();

		if (playlist == null)
		{
			playlist = Podcast34657_PlaylistManager.getCurrentPlaylist ();
		}

		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				// A saved or earlier index wins over the intent's TRACK_INDEX extra.
				showTrack (trackIndex);
			}
			else
			{
				Intent intent = getIntent ();
				if (intent != null)
				{
					int track = intent.getIntExtra ("TRACK_INDEX", -1);
					if (track != -1)
					{
						showTrack (track);
					}
				}
			}
		}

		// Read on each start so a change made in the preferences screen applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode (this);

		// The player service is only bound here, not started; startAndBind starts it when playback
		// begins.
		if (!serviceConnected && !audioBindRequested)
		{
			audioBindRequested = true;

			Intent bindIntent = new Intent (AudioService.ACTION_START, null, getApplicationContext (), AudioService.class);
			bindIntent.putExtra (AudioService.EXTRA_PLAYER_TYPE, 2);

			bindService (bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheConnected && !cacheBindRequested)
		{
			cacheBindRequested = true;

			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds it.
			Intent startIntent = new Intent ("rene.descartes.quotes.dubapps.AudioCache.action.START", null, getApplicationContext (), AudioCacheService.class);
			startService (startIntent);

			bindService (startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheConnected && (audioCacheService != null))
		{
			audioCacheService.switchTo ("audio_cache.dat");
			audioCacheService.ensureLoaded ("Podcast34657_cache.dat");
		}

		if (audioReceiver == null)
		{
			// Local broadcasts from the player: state, now-playing text, position, track change
			// and errors.
			IntentFilter audioFilter = new IntentFilter (AudioService.BROADCAST_STATE_CHANGED);
			audioFilter.addAction (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			audioFilter.addAction (AudioService.BROADCAST_POSITION_CHANGED);
			audioFilter.addAction (AudioService.BROADCAST_TRACK_CHANGED);
			audioFilter.addAction (AudioService.BROADCAST_ERROR);
			audioFilter.addCategory (Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver ();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver (audioReceiver, audioFilter);
			}
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter fileFilter = new IntentFilter (FileDownloader.BROADCAST_DOWNLOADED);
			fileFilter.addAction (FileDownloader.BROADCAST_PROGRESS);
			fileFilter.addAction (FileDownloader.BROADCAST_CANCELLED);
			fileFilter.addAction (FileDownloader.BROADCAST_ERROR);
			fileFilter.addCategory (Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver ();
			if (fileDownloaderReceiver != null)
			{
				broadcastManager.registerReceiver (fileDownloaderReceiver, fileFilter);
			}
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter audioCacheFilter = new IntentFilter ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction ("rene.descartes.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction ("rene.descartes.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction ("rene.descartes.quotes.dubapps.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction ("rene.descartes.quotes.dubapps.AudioCache.broadcast.ERROR");
			audioCacheFilter.addAction ("rene.descartes.quotes.dubapps.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
			audioCacheFilter.addCategory (Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver ();
			if (audioCacheReceiver != null)
			{
				broadcastManager.registerReceiver (audioCacheReceiver, audioCacheFilter);
			}
		}

		// Runs before any connection callback on a fresh start, so at first it only finds the bar.
		updateSeekBar ();
	}

	@Override
	public void onResume ()
	{
		super.onResume ();
	}

	@Override
	public void onPause ()
	{
		super.onPause ();
	}

	@Override
	protected void onRestoreInstanceState (Bundle state)
	{
		super.onRestoreInstanceState (state);
	}

	@Override
	public void onSaveInstanceState (Bundle state)
	{
		super.onSaveInstanceState (state);
		// Read back in onCreate as the track to show.
		state.putInt ("Track", trackIndex);
	}

	/**
	 * The cache save is requested while the service reference is still set, before unbinding
	 * clears it.
	 */
	@Override
	public void onStop ()
	{
		super.onStop ();

		AudioCacheService.requestSaveCache (this, audioCacheService);

		// Unbinding also clears the requested flag, so the next onStart binds again.
		if (serviceConnected || audioBindRequested)
		{
			unbindService (audioServiceConnection);
			serviceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheConnected || cacheBindRequested)
		{
			unbindService (cacheServiceConnection);
			cacheConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver (audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver (fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver (audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Dropped so the lazy lookups find the views afresh after a restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy ()
	{
		super.onDestroy ();
	}

	/**
	 * Plays the shown track in the preferred mode and records a play event.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick (View v)
		{
			playEpisode (playMode);
			getActivityTitleForAnalytics ();
			Analytics.trackEvent ("Podcast Episode", "Play", "Podcast34657");
		}
	}

	/**
	 * Pauses only if the service is on this track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick (View v)
		{
			pausePlayback ();
		}
	}

	/**
	 * A non-white vibrant color paints the controls and header backgrounds; the muted color goes
	 * to applyColors, where white means using the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady (int vibrantColor, int mutedColor)
	{
		if (vibrantColor != Color.WHITE)
		{
			toolbarColor = vibrantColor;

			LinearLayout musicControls = findViewById (R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor (toolbarColor);
			}

			LinearLayout header = findViewById (R.id.episode_header);
			if (header != null)
			{
				header.setBackgroundColor (toolbarColor);
			}
		}

		applyColors (mutedColor);
	}

	/**
	 * Turns player broadcasts into UI updates for the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if (AudioService.BROADCAST_STATE_CHANGED.equals (action))
			{
				String state = intent.getStringExtra (AudioService.EXTRA_STATE);

				int playerType = intent.getIntExtra (AudioService.EXTRA_PLAYER_TYPE, 0);
				AudioItem currentItem = intent.getParcelableExtra (AudioService.EXTRA_CURRENT_ITEM);
				// A state change for another player type, another track or a mismatched item
				// resets the bar and buttons and leaves the label blinking.
				if ((playerType != 2) ||
						(playlist == null) ||
						(currentItem == null) ||
						(playlist.getCurrentIndex () != trackIndex) ||
						!currentItem.matches (playlist.getCurrentItem ()))
				{
					resetSeekBar ();
					updatePlayPauseButtons (false);
					startBlink ();
				}
				else
				{
					// The state extra must name a PlayerState constant; Enum.valueOf throws on
					// null or an unknown name.
					AudioService.PlayerState curState = AudioService.PlayerState.valueOf (state);
					updatePlayPauseButtons ((curState == AudioService.PlayerState.Playing));

					if (curState == AudioService.PlayerState.Playing)
					{
						updateSeekBar ();
						startBlink ();

						CacheItem.CacheState cacheState = getCacheStatusOrDefault (getCurrentFileUrl (),
								CacheItem.CacheState.PLAYING);
						setStatusState (cacheState);
					}
					else if (curState == AudioService.PlayerState.Paused)
					{
						stopBlink ();

						CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
						setStatusState (cacheState);
					}
					else if (curState == AudioService.PlayerState.Stopped)
					{
						resetSeekBar ();
						startBlink ();

						CacheItem.CacheState cacheState = getCacheStatusOrDefault (getCurrentFileUrl (),
								CacheItem.CacheState.STOPPED);
						setStatusState (cacheState);
					}
					else if (curState == AudioService.PlayerState.Preparing)
					{
						startBlink ();

						if (playlist != null)
						{
							AudioItem item = playlist.getItem (trackIndex);
							if ((item != null) && item.isDownloadable ())
							{
								if ((audioCacheService == null) || !audioCacheService.isDownloaded (item.uri))
								{
									showStatusMessage (getString (R.string.buffering));
								}
							}
						}
					}

					// The go-to-track item is rechecked only when playback starts.
					if (AudioService.PlayerState.valueOf (state) == AudioService.PlayerState.Playing)
					{
						updateGotoTrackItem ();
					}
				}
			}
			else if (AudioService.BROADCAST_POSITION_CHANGED.equals (action))
			{
				String fileUrl = intent.getStringExtra (AudioService.EXTRA_FILE);

				// Only the shown file's position is taken: it moves the bar and label and is saved
				// in the cache as the resume point.
				if (isCurrentFile (fileUrl))
				{
					int seekPos = intent.getIntExtra (AudioService.EXTRA_SEEK_POSITION, 0);

					if (getSeekBar () != null)
					{
						seekBar.setProgress (seekPos);
						setCurrentTime (TimeFormatter.formatTime (seekPos));
					}

					if (audioCacheService != null)
					{
						audioCacheService.setItemSize (fileUrl, seekPos);
					}
				}
			}
			else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals (action))
			{
			}
			else if (AudioService.BROADCAST_TRACK_CHANGED.equals (action))
			{
				int newTrackIndex = intent.getIntExtra (AudioService.EXTRA_TRACK_INDEX, -1);

				// Only a track change on this playlist is followed.
				if ((newTrackIndex != trackIndex) && isCurrentPlaylistActive ())
				{
					showTrack (newTrackIndex);
				}
			}
			else if (AudioService.BROADCAST_ERROR.equals (action))
			{
				// Errors are shown only while bound; no detail from the broadcast is used.
				if (audioService != null)
				{
					setStatusState (CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Mirrors download progress, cancellation and errors for the shown file into the status line,
	 * progress bar and menus; broadcasts for other URLs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if (FileDownloader.BROADCAST_PROGRESS.equals (action))
			{
				String fromURI = intent.getStringExtra (FileDownloader.EXTRA_FROM_URI);
				if ((fromURI != null) && (fromURI.length () > 0) && fromURI.equals (getCurrentFileUrl ()))
				{
					long progress = intent.getLongExtra (FileDownloader.EXTRA_PROGRESS_BYTES, 0);
					long total = intent.getLongExtra (FileDownloader.EXTRA_TOTAL_BYTES, 0);

					// A known total gives "x of y" text and a bar; an unknown total (0) gives only
					// the byte count, with the bar left as it was.
					if (total > 0)
					{
						showStatusMessage (TimeFormatter.formatRangeProgressText (context, progress, total, context.getString (R.string.downloading_x_of_y_bytesize)));

						int prog = TimeFormatter.toProgressUnits (progress);
						int max = TimeFormatter.toProgressUnits (total);

						if (downloadProgress == null)
						{
							downloadProgress = findViewById (R.id.download_progress);
						}

						if (downloadProgress != null)
						{
							downloadProgress.setMax (max);
							downloadProgress.setProgress (prog);
							// The bar hides itself once progress reaches the maximum, e.g. when
							// 100 of 100 units are done.
							downloadProgress.setVisibility ((prog < max ? View.VISIBLE : View.GONE));
						}

					}
					else
					{
						showStatusMessage (TimeFormatter.formatProgressText (context, progress, context.getString (R.string.downloading_x_bytesize)));
					}

					updateMenuItems ();
				}
			}
			else if (FileDownloader.BROADCAST_CANCELLED.equals (action))
			{
				String fromURI = intent.getStringExtra (FileDownloader.EXTRA_FROM_URI);
				if ((fromURI != null) && (fromURI.length () > 0) && fromURI.equals (getCurrentFileUrl ()))
				{
					setStatusState (CacheItem.CacheState.CANCELLED);
					hideDownloadProgress ();
					updateMenuItems ();
				}
			}
			else if (FileDownloader.BROADCAST_ERROR.equals (action))
			{
				String fromURI = intent.getStringExtra (FileDownloader.EXTRA_FROM_URI);
				if ((fromURI != null) && (fromURI.length () > 0) && fromURI.equals (getCurrentFileUrl ()))
				{
					String message = intent.getStringExtra (FileDownloader.EXTRA_ERROR_MESSAGE);
					// A message from the downloader is shown with the error format; without one
					// the generic ERROR label appears.
					if ((message != null) && (message.length () > 0))
					{
						showStatusMessage (context.getString (R.string.error_message, message));
					}
					else
					{
						setStatusState (CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress ();
					updateMenuItems ();
				}
			}
		}
	}

	/**
	 * Reacts to cache broadcasts: loads, downloads, deletions, cancellations, errors and status
	 * changes for the shown file update the status line and menus.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.LOADED".equals (action))
			{
				String fileName = intent.getStringExtra ("rene.descartes.quotes.dubapps.extra.FILENAME");

				// Either of the two cache files being loaded can change the shown item's cache
				// state, so the menus are recomputed.
				if ((fileName != null) &&
				    (fileName.equals ("audio_cache.dat") || fileName.equals ("Podcast34657_cache.dat")))
				{
					updateMenuItems ();
				}
			}
			else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals (action))
			{
				String fromURI = intent.getStringExtra ("rene.descartes.quotes.dubapps.extra.FROM_URI");

				if (((fromURI) != null) && (fromURI.length () > 0) && fromURI.equals (getCurrentFileUrl ()))
				{
					updateMenuItems ();
				}
			}
			else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals (action) || "rene.descartes.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals (action))
			{
				String fromURI = intent.getStringExtra ("rene.descartes.quotes.dubapps.extra.FROM_URI");

				if (((fromURI) != null) && (fromURI.length () > 0) && fromURI.equals (getCurrentFileUrl ()))
				{
					hideDownloadProgress ();
					updateMenuItems ();

					setStatusState (CacheItem.CacheState.DOWNLOADED);

					if ((audioCacheService != null) && (playlist != null))
					{
						// The player's position is stored with the DOWNLOADED state so playback
						// from the new local copy can resume there; while unbound (-1) only the
						// status is set.
						int streamPosition = (audioService != null) ? audioService.getPosition () : -1;
						if (streamPosition != -1)
						{
							audioCacheService.updateItem (fromURI, streamPosition, CacheItem.CacheState.DOWNLOADED);
						}
						else
						{
							audioCacheService.setItemStatus (fromURI, CacheItem.CacheState.DOWNLOADED);

						}
					}
				}
			}
			else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.DELETED".equals (action))
			{
				String fromURI = intent.getStringExtra ("rene.descartes.quotes.dubapps.extra.FROM_URI");

				if (((fromURI) != null) && (fromURI.length () > 0) && fromURI.equals (getCurrentFileUrl ()))
				{
					// "Deleted" stays for 4500 ms; then the status is recomputed from the player
					// (playing or paused) or the cache, and the menus are refreshed.
					showStatusMessage (context.getString (R.string.status_deleted));

					if (handler != null)
					{
						handler.postDelayed (new Runnable ()
						{
							public void run ()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying ())
									{
										setStatusState (CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused ())
									{
										setStatusState (CacheItem.CacheState.PAUSED);
									}
									else if (audioCacheService != null)
									{
										setStatusState (audioCacheService.getItemStatus (getCurrentFileUrl ()));
									}
								}
								else if (audioCacheService != null)
								{
									setStatusState (audioCacheService.getItemStatus (getCurrentFileUrl ()));
								}

								updateMenuItems ();

							}
						}, 4500);
					}

					Toast.makeText (Podcast34657_Episode.this, context.getString (R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show ();

				}
			}
			else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals (action))
			{
				String fromURI = intent.getStringExtra ("rene.descartes.quotes.dubapps.extra.FROM_URI");

				if (((fromURI) != null) && (fromURI.length () > 0) && fromURI.equals (getCurrentFileUrl ()))
				{
					setStatusState (CacheItem.CacheState.CANCELLED);
					updateMenuItems ();
				}
			}
			else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.ERROR".equals (action))
			{
				String fromURI = intent.getStringExtra ("rene.descartes.quotes.dubapps.extra.FROM_URI");

				if (((fromURI) != null) && (fromURI.length () > 0) && fromURI.equals (getCurrentFileUrl ()))
				{
					String message = intent.getStringExtra ("rene.descartes.quotes.dubapps.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length () > 0))
					{
						showStatusMessage (context.getString (R.string.error_message, message));
					}
					else
					{
						setStatusState (CacheItem.CacheState.ERROR);
					}
					updateMenuItems ();
				}
			}
			else if ("rene.descartes.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals (action))
			{
				String fileName = intent.getStringExtra ("rene.descartes.quotes.dubapps.extra.FILE");

				if ((fileName != null) && (fileName.length () > 0) && fileName.equals (getCurrentFileUrl ()))
				{
					String newState = intent.getStringExtra ("rene.descartes.quotes.dubapps.extra.STATUS");

					if (newState != null)
					{
						// The status extra must name a CacheState constant; Enum.valueOf throws
						// otherwise.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf (newState);
						setStatusState (state);
						updateMenuItems ();
					}
				}
			}
		}
	}
}
