/*
 * Handles one request per intent on the worker thread. onHandleIntent unpacks the AudioItem;
 * setSound opens the bytes with openSource and copies them with copy. On Android 10 and later the
 * copy goes into a file the MediaStore creates; earlier it goes into a public folder file that is
 * then entered. Finally the sound becomes the default of the chosen type. deleteEarlier runs
 * before each entry, so choosing the same episode again replaces its row instead of adding one.
 * Every checked or runtime failure ends as ACTION_ERROR, and the source stream is closed on every
 * path.
 */
package rene.descartes.quotes.dubapps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes an episode the phone's ringtone, notification sound or alarm sound. It copies the episode's
 * file (from the app's assets, a local file, or its web address) into the matching sounds folder of
 * external storage (Ringtones, Notifications, Alarms), enters the copy in the MediaStore, sets it
 * with {@link RingtoneManager#setActualDefaultRingtoneUri}, and answers with the local broadcast
 * {@link #ACTION_RINGTONE_SET} or {@link #ACTION_ERROR}. Started with an explicit intent and no
 * action; the work runs on the service's worker thread.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "rene.descartes.quotes.dubapps.SetRingtoneService.";

    /**
     * The episode as the list screens send it (an AudioItem). Its uri is an asset path (under the
     * folder), a file path or file: uri, or an http(s) address.
     */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's asset folder; null or "" when assets lie at the top. */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    /**
     * Used both for connecting to an http(s) source and for each read from it.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing item leaves uri null, which setSound rejects with an IOException, so the
        // sender gets ACTION_ERROR.
        String uri = item != null ? item.uri : null;
        String title = item != null ? item.title : null;
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the ringtone is set. An unknown value makes soundsFolder throw
        // IllegalArgumentException, which is caught as a RuntimeException.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action;
        try {
            setSound(uri, title, folder, type);
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set " + uri + " as sound type " + type, e);
            action = ACTION_ERROR;
        }
        // The result carries no extras, only its action and the DEFAULT category, and it reaches
        // only receivers registered with LocalBroadcastManager.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the sound into place, enters it in the MediaStore and sets it; returns its MediaStore uri. */
    Uri setSound(String uri, String title, String folder, int type) throws IOException {
        // An empty address is rejected as well as null, before any folder is chosen or storage
        // touched.
        if (uri == null || uri.length() == 0) {
            throw new IOException("No audio address");
        }
        String soundsFolder = soundsFolder(type);
        String name = fileName(uri);
        ContentValues values = new ContentValues();
        // Falls back to the cleaned file name when the item has no title.
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // Exactly one of the three flags is true, the one matching type. IS_MUSIC is set false for
        // every sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        Uri sound;
        // Opened before anything is deleted or written, so a missing asset or failed HTTP request
        // leaves storage and the MediaStore untouched.
        InputStream in = openSource(uri, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore makes the file in the folder and hands it out to write.
                String relativePath = soundsFolder + "/";
                // Any row that already holds this name in this folder is deleted first, so the new
                // entry takes its place instead of sitting beside it.
                deleteEarlier(resolver, table, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                        + MediaStore.MediaColumns.RELATIVE_PATH + "=?", name, relativePath);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // Marked pending while the bytes are written; pending is cleared only once the
                // copy has finished.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                sound = insert(resolver, table, values);
                try {
                    // The stream writes into the file the MediaStore made for the new row.
                    OutputStream out = resolver.openOutputStream(sound);
                    if (out == null) {
                        throw new IOException("No output for " + sound);
                    }
                    copy(in, out);
                } catch (IOException | RuntimeException e) {
                    // After a failed copy the half-made row is deleted, so no empty or truncated
                    // entry remains. The exception still reaches onHandleIntent.
                    resolver.delete(sound, null, null);
                    throw e;
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(sound, values, null, null);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(soundsFolder);
                // Passes when the folder exists or mkdirs creates it. Otherwise the request fails
                // before any file is written.
                if (!(dir.isDirectory() || dir.mkdirs())) {
                    throw new IOException("No sounds folder " + dir);
                }
                File file = new File(dir, name);
                try {
                    // copy closes the FileOutputStream even when it fails, so the partial file can
                    // then be deleted.
                    copy(in, new FileOutputStream(file));
                } catch (IOException e) {
                    file.delete();
                    throw e;
                }
                String path = file.getAbsolutePath();
                deleteEarlier(resolver, table, MediaStore.MediaColumns.DATA + "=?", path);
                values.put(MediaStore.MediaColumns.DATA, path);
                // SIZE is read from the file just written.
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                sound = insert(resolver, table, values);
            }
        } finally {
            // For an http(s) source this close also disconnects, through the wrapper openSource
            // returns.
            in.close();
        }
        // Reached only after the entry exists and its bytes are written. sound is the MediaStore
        // content uri, not a file path.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return sound;
    }

    /** Drops the rows an earlier copy under the same name left behind. */
    private static void deleteEarlier(ContentResolver resolver, Uri table, String selection, String... args) {
        // Only _ID is read; each matching row is then deleted by its own uri, built with
        // withAppendedId.
        Cursor earlier = resolver.query(table, new String[]{MediaStore.MediaColumns._ID}, selection, args, null);
        // query can return null, and then nothing is deleted.
        if (earlier != null) {
            try {
                while (earlier.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(table, earlier.getLong(0)), null, null);
                }
            } finally {
                earlier.close();
            }
        }
    }

    private static Uri insert(ContentResolver resolver, Uri table, ContentValues values) throws IOException {
        Uri sound = resolver.insert(table, values);
        // A refused insert becomes an IOException, so it ends as ACTION_ERROR like the other
        // failures.
        if (sound == null) {
            throw new IOException("MediaStore refused " + values);
        }
        return sound;
    }

    private static String soundsFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Any other type, such as TYPE_ALL, is rejected here, before the source is opened.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** The last part of the address's path, kept to plain file-name characters. */
    private static String fileName(String uri) {
        String path = Uri.parse(uri).getPath();
        // Opaque strings such as "a:b" have no path, so the whole string is used instead.
        if (path == null) {
            path = uri;
        }
        // Keeps what follows the last slash and replaces every other character with "_": "My Song
        // (1).mp3" becomes "My_Song__1_.mp3".
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A path ending in "/" leaves an empty name, which becomes "sound".
        return name.length() > 0 ? name : "sound";
    }

    private static String mimeType(String name) {
        // The extension is lowercased so that "CLIP.OGG" finds the same type as "clip.ogg". A name
        // without a known extension falls back to audio/mpeg.
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String type = extension != null
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        return type != null ? type : "audio/mpeg";
    }

    /** The episode's bytes: over HTTP, from a file, or from the assets under the playlist folder. */
    private InputStream openSource(String uri, String folder) throws IOException {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Disconnected here because no stream is handed out that could close the
                // connection later.
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + uri);
            }
            // The wrapper ties disconnect to close, so the finally block in setSound releases the
            // connection.
            return new FilterInputStream(connection.getInputStream()) {
                @Override
                public void close() throws IOException {
                    super.close();
                    connection.disconnect();
                }
            };
        } else if (uri.startsWith("file:")) {
            // Opens the decoded path of the file: uri.
            return new FileInputStream(Uri.parse(uri).getPath());
        } else if (uri.startsWith("/")) {
            return new FileInputStream(uri);
        }
        // The same asset path as the screens use: the playlist folder joined to the uri.
        return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
    }

    /**
     * copy owns out and closes it even on failure, but leaves in to the caller. Data moves in 8 KB
     * chunks until read returns -1.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
