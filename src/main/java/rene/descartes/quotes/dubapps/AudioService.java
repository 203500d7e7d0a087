package rene.descartes.quotes.dubapps;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. So far it holds what the playlist managers and the playlists need: the
 * player states a playlist records, and the hooks through which a manager hands over the lists it
 * loads and expands. Playback itself is not written yet.
 */
public class AudioService extends Service {

    /** The states of the player; the names travel in the STATE extra of STATE_CHANGED. */
    public enum PlayerState {
        Playing,
        Preparing,
        Paused,
        Stopped
    }

    /**
     * The list a playlist manager loaded last, for a player that was started for a list it does
     * not hold yet; null once that list has been replaced by its expansion.
     */
    static volatile Playlist loadedPlaylist;

    /** Called by a playlist manager on its worker thread with each freshly loaded list. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called by a playlist manager on its worker thread with the list it has just expanded. */
    static void onPlaylistExpanded(Playlist oldPlaylist) {
        if (loadedPlaylist == oldPlaylist) {
            loadedPlaylist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
