/*
 * Holds an ordered list of AudioItems with a current index, which previous() and advance() move
 * according to the repeat and order modes. PlaylistBuilder fills a new Playlist from parallel
 * track arrays, replacing each podcast feed track with one item per enclosure read from the feed
 * over HTTP. PlaylistLoader writes a Playlist through toJson into a file under getFilesDir and
 * rebuilds it through fromJson. Both the builder and the loader carry volatile flags that another
 * thread sets to cancel them. setCurrentIndex, previous and advance keep the current index at -1
 * or at a valid index.
 */
package rene.descartes.quotes.dubapps;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current index, its play modes and the podcast's details.
 * A {@link PlaylistBuilder} makes one from the track arrays, fetching and expanding podcast feeds;
 * a {@link PlaylistLoader} saves one as JSON in the app's files folder and loads it back.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum OrderMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** AUTOMATIC: build() fetches the feeds. MANUAL: feeds stay single items until a manager expands them. */
    public enum ExpandMode {
        AUTOMATIC,
        MANUAL
    }

    /** MANUAL: the user moves on. AUTOMATIC: a track has ended, and repeating one track stays on it. */
    public enum AdvanceMode {
        AUTOMATIC,
        MANUAL
    }

    private static final String TAG = "Playlist";
    /**
     * All playlists share this source. ensureInitialized creates it, and advance() calls
     * ensureInitialized before each shuffle step.
     */
    private static Random random;

    public String id;
    public String title;
    public String album;
    public String image;
    public String description;
    public String thumbnail;
    public String author;
    public String category;
    public String copyright;
    /** The asset folder that asset items are relative to; null for none. */
    public String folder;
    /** The detail activity that shows this list's items. */
    public String className;
    /** A part of the detail activity's class name; an activity whose name contains it owns the list. */
    public String classNamePart;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public OrderMode orderMode = OrderMode.SEQUENTIAL;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current item. A new list starts there, so the first sequential advance() goes to
     * index 0.
     */
    private int currentIndex = -1;

    /** Creates the shared random source of the shuffle order if there is none yet. */
    public static synchronized void ensureInitialized() {
        // The method is synchronized, so concurrent first calls create a single Random between
        // them.
        if (random == null) {
            random = new Random();
        }
    }

    /** True when the track arrays hold a podcast feed, which a playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array. A podcast entry with an empty file counts as nothing to
        // expand.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The address of the item at the index, or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when no item is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Takes a valid index or -1; other values are ignored. */
    public void setCurrentIndex(int index) {
        // Any other value, such as 7 in a list of 5, leaves the current index as it was instead of
        // throwing.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check makes the answer false for -1 even while no item is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first item that matches the given one, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with the given address, or -1. */
    public int indexOfUri(String uri) {
        // A null address matches nothing and returns -1 without scanning.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True when the other list has the same id and the same tracks in the same order. */
    public boolean matches(Playlist other) {
        // The ids are compared with TextUtils.equals, so two lists with null ids still match when
        // their addresses agree.
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Only the addresses are compared; titles and other item fields may differ.
            if (!TextUtils.equals(getUri(i), other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /** True only for this very list. */
    public boolean isSame(Object other) {
        return this == other;
    }

    /** Moves to the previous item, or from the first to the last when repeating all tracks. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // At index 0 in a list of 4 with repeat ALL_TRACKS, the index becomes 3. With repeat OFF
        // or ONE_TRACK, previous() returns false and the index stays. From -1 it behaves as from
        // 0.
        int index = currentIndex - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = items.size() - 1;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Moves to the next item, a random other one when shuffling. Past the last item it wraps only
     * when repeating all tracks. Returns false when the current index stays.
     */
    public boolean advance(AdvanceMode mode) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // An automatic advance while repeating one track returns false with the current item
        // unchanged, so the caller plays it again. A manual advance still moves.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return false;
        }
        int index = currentIndex + 1;
        // Shuffle with more than one item always moves and ignores the repeat mode at the end of
        // the list. A single item falls through to the sequential rule.
        if (orderMode == OrderMode.SHUFFLE && size > 1) {
            ensureInitialized();
            // Picks among size - 1 slots and shifts those at or after the current index up by one,
            // so the current item is never drawn. With 5 items and current index 2, draws 0..3 map
            // to 0, 1, 3 and 4.
            index = random.nextInt(size - 1);
            if (currentIndex >= 0 && index >= currentIndex) {
                index++;
            }
        } else if (index >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields are left out, and
     * fromJson's optString(..., null) reads them back as null. The player state is not written, so
     * a loaded list starts Stopped.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("album", album);
        json.put("image", image);
        json.put("description", description);
        json.put("thumbnail", thumbnail);
        json.put("author", author);
        json.put("category", category);
        json.put("copyright", copyright);
        json.put("folder", folder);
        json.put("className", className);
        json.put("classNamePart", classNamePart);
        json.put("repeatMode", repeatMode.name());
        json.put("orderMode", orderMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject entry = new JSONObject();
            entry.put("uri", item.uri);
            entry.put("title", item.title);
            entry.put("description", item.description);
            entry.put("artist", item.artist);
            entry.put("album", item.album);
            entry.put("pubDate", item.pubDate);
            entry.put("duration", item.duration);
            // Enum values travel by name, so renaming a constant makes files saved before the
            // change fail to load.
            entry.put("trackType", item.trackType.name());
            array.put(entry);
        }
        json.put("items", array);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.album = json.optString("album", null);
        playlist.image = json.optString("image", null);
        playlist.description = json.optString("description", null);
        playlist.thumbnail = json.optString("thumbnail", null);
        playlist.author = json.optString("author", null);
        playlist.category = json.optString("category", null);
        playlist.copyright = json.optString("copyright", null);
        playlist.folder = json.optString("folder", null);
        playlist.className = json.optString("className", null);
        playlist.classNamePart = json.optString("classNamePart", null);
        // getString throws JSONException when a mode is missing, and valueOf throws
        // IllegalArgumentException for an unknown name. createPlaylist turns both into
        // IOException.
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.orderMode = OrderMode.valueOf(json.getString("orderMode"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                    entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("trackType")));
            item.artist = entry.optString("artist", null);
            item.album = entry.optString("album", null);
            item.pubDate = entry.optString("pubDate", null);
            // A missing duration reads as 0.
            item.duration = entry.optInt("duration");
            playlist.items.add(item);
        }
        // This runs after the items are added, so the index is checked against the loaded size. An
        // index past the end leaves -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Makes a playlist from parallel track arrays (files, titles, descriptions, types). With the
     * AUTOMATIC expand mode, build() fetches each podcast feed over HTTP and adds one item per
     * episode enclosure; every other track becomes one item. cancel() may be called from another
     * thread and stops a running build.
     */
    public static class PlaylistBuilder {
        /**
         * These are the namespace URIs of the iTunes and Dublin Core tags. parseFeed compares
         * getNamespace() with them, which works because namespace processing is switched on.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final String DC = "http://purl.org/dc/elements/1.1/";

        /** The playlist's id, such as "Podcast34657/podcast_playlist_2". */
        public String name;
        public String title;
        public String album;
        public String image;
        public String description;
        public String thumbnail;
        public String author;
        public String category;
        public String copyright;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public OrderMode orderMode = OrderMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The class name of the detail activity that shows the items. */
        public String detailClassName;

        /**
         * Each entry is {file, title, description, type}, in the order the addTracks calls added
         * them.
         */
        private final List<String[]> tracks = new ArrayList<>();
        /**
         * These are volatile because build() runs on one thread while isPending, isRunning,
         * isCancelled and cancel() may be called from others.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Holds the feed connection being read, published so that cancel() on another thread can
         * disconnect it and unblock the read.
         */
        private volatile HttpURLConnection connection;

        /**
         * Leaves every field at its default, so name and title stay null until they are set.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /** Adds the tracks of four parallel string-array resources. */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds one track per file; a shorter titles, descriptions or types array leaves nulls. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // Three files and two titles give a null title for the third track; the types stay
                // null when the types array is null.
                tracks.add(new String[] {files[i], at(titles, i), at(descriptions, i), at(types, i)});
            }
            return this;
        }

        private static String at(String[] array, int index) {
            return array != null && index < array.length ? array[index] : null;
        }

        public boolean isPending() {
            // True until build() starts or cancel() is called. A cancel before the start makes it
            // false without any build.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops a running build: the feed download in progress is disconnected. */
        public void cancel() {
            // The flag is set before the connection field is read, while readFeed publishes its
            // connection before checking the flag. Whichever order the two threads run in, either
            // this disconnects the connection or readFeed sees the flag.
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        /** Null when a feed could not be fetched or read, or when the build was cancelled. */
        public Playlist build() {
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = name;
                playlist.title = title;
                playlist.album = album;
                playlist.image = image;
                playlist.description = description;
                playlist.thumbnail = thumbnail;
                playlist.author = author;
                playlist.category = category;
                playlist.copyright = copyright;
                playlist.orderMode = orderMode;
                playlist.repeatMode = repeatMode;
                playlist.className = detailClassName;
                // The id starts with the screen's name ("Podcast34657/..."), which its detail
                // activity's class name contains. "/" is in no class name, so no id matches none.
                String owner = name != null ? name.split("/", 2)[0] : detailClassName;
                playlist.classNamePart = TextUtils.isEmpty(owner) ? "/" : owner;
                for (String[] track : tracks) {
                    // Checked before each track, so a cancel between feeds ends the build without
                    // fetching the next one.
                    if (cancelled) {
                        return null;
                    }
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(track[3]);
                    // With MANUAL expansion, a podcast track stays a single item holding the feed
                    // address.
                    if (type == AudioItem.TrackType.PODCAST && expandMode != ExpandMode.MANUAL) {
                        if (!readFeed(track[0], playlist)) {
                            // One unreadable feed discards the whole playlist, including tracks
                            // already added.
                            return null;
                        }
                    } else {
                        playlist.items.add(new AudioItem(track[0], track[1], track[2], type));
                    }
                }
                // A cancel that came during the last track still gives null.
                return cancelled ? null : playlist;
            } finally {
                // Cleared on every exit, including a null return and exceptions, so isRunning
                // never stays true after the build ends.
                running = false;
            }
        }

        private boolean readFeed(String address, Playlist playlist) {
            HttpURLConnection current = null;
            try {
                current = (HttpURLConnection) new URL(address).openConnection();
                // The read timeout of 30 s applies to each blocking read, not to the whole feed.
                current.setConnectTimeout(15000);
                current.setReadTimeout(30000);
                connection = current;
                // Covers a cancel that ran before the connection was published, which therefore
                // could not disconnect it.
                if (cancelled) {
                    return false;
                }
                int code = current.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Thrown into the catch below, so a bad status is logged like any other
                    // failure.
                    throw new IOException("HTTP " + code);
                }
                InputStream in = current.getInputStream();
                try {
                    parseFeed(in, playlist);
                } finally {
                    in.close();
                }
                return !cancelled;
            } catch (IOException | XmlPullParserException e) {
                // A cancel disconnects the connection and so can raise an IOException here. That
                // expected case is not logged.
                if (!cancelled) {
                    Log.w(TAG, "Cannot read the feed " + address, e);
                }
                return false;
            } finally {
                // Cleared before disconnecting, so a later cancel() does not reach a connection
                // this method has finished with.
                connection = null;
                if (current != null) {
                    current.disconnect();
                }
            }
        }

        /**
         * Reads an RSS 2.0 feed with iTunes tags. The channel's details fill the playlist's empty
         * ones, and each enclosure of an item becomes an episode whose album is the channel title.
         */
        private void parseFeed(InputStream in, Playlist playlist) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing makes getName return local names and getNamespace the URI, so
            // itunes:author arrives as "author" in the iTunes namespace. Plain tags have the empty
            // namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            String channelTitle = null;
            String channelAuthor = null;
            boolean inImage = false;
            AudioItem episode = null;
            List<String> enclosures = new ArrayList<>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (cancelled) {
                    return;
                }
                String tag = parser.getName();
                String ns = parser.getNamespace();
                boolean plain = "".equals(ns);
                // End tags are handled first, and every other event that is not a start tag is
                // skipped below. Elements read by readText never reach this loop as end tags,
                // because readText consumes them.
                if (event == XmlPullParser.END_TAG && plain && "image".equals(tag)) {
                    inImage = false;
                } else if (event == XmlPullParser.END_TAG && plain && "item".equals(tag) && episode != null) {
                    // Each enclosure of the item becomes its own episode with the same title,
                    // description, date and duration; an item with no enclosure adds nothing. The
                    // artist falls back to the channel author seen so far, and the album is the
                    // channel title seen so far.
                    for (String url : enclosures) {
                        AudioItem item = new AudioItem(url, episode.title, episode.description, AudioItem.TrackType.AUDIO);
                        item.artist = episode.artist != null ? episode.artist : channelAuthor;
                        item.album = channelTitle;
                        item.pubDate = episode.pubDate;
                        item.duration = episode.duration;
                        playlist.items.add(item);
                    }
                    episode = null;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if (plain && "item".equals(tag)) {
                    episode = AudioItem.empty();
                    enclosures.clear();
                } else if (episode != null) {
                    if (plain && "enclosure".equals(tag)) {
                        String url = parser.getAttributeValue(null, "url");
                        if (!TextUtils.isEmpty(url)) {
                            enclosures.add(url.trim());
                        }
                    } else if (plain && "title".equals(tag)) {
                        episode.title = readText(parser);
                    } else if (plain && "description".equals(tag)
                            || ITUNES.equals(ns) && "summary".equals(tag) && episode.description == null) {
                        episode.description = readText(parser);
                    } else if (plain && "pubDate".equals(tag)) {
                        episode.pubDate = readText(parser);
                    } else if (ITUNES.equals(ns) && "duration".equals(tag)) {
                        episode.duration = parseDuration(readText(parser));
                    } else if (ITUNES.equals(ns) && "author".equals(tag) || DC.equals(ns) && "creator".equals(tag)) {
                        episode.artist = readText(parser);
                    }
                } else if (plain && "image".equals(tag)) {
                    inImage = true;
                } else if (inImage) {
                    // A url element in any namespace counts. It fills the thumbnail only while the
                    // thumbnail is still null.
                    if ("url".equals(tag) && playlist.thumbnail == null) {
                        playlist.thumbnail = readText(parser);
                    }
                } else if (plain && "title".equals(tag)) {
                    // Every channel-level title updates channelTitle, which becomes the album of
                    // later episodes. The playlist's own title and album are filled only when they
                    // are still null.
                    channelTitle = readText(parser);
                    playlist.title = playlist.title != null ? playlist.title : channelTitle;
                    playlist.album = playlist.album != null ? playlist.album : channelTitle;
                } else if (plain && "description".equals(tag) && playlist.description == null) {
                    playlist.description = readText(parser);
                } else if (plain && "copyright".equals(tag) && playlist.copyright == null) {
                    playlist.copyright = readText(parser);
                } else if (ITUNES.equals(ns) && "author".equals(tag)) {
                    // Only episodes that close after this tag use it as their artist fallback.
                    channelAuthor = readText(parser);
                    playlist.author = playlist.author != null ? playlist.author : channelAuthor;
                } else if (ITUNES.equals(ns) && "category".equals(tag) && playlist.category == null) {
                    // The category and the image come from attributes, not text, so the parser
                    // stays on the start tag.
                    playlist.category = parser.getAttributeValue(null, "text");
                } else if (ITUNES.equals(ns) && "image".equals(tag) && playlist.image == null) {
                    playlist.image = parser.getAttributeValue(null, "href");
                }
            }
        }

        /** The text of the current element, nested markup left out; ends on its end tag. */
        private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
            StringBuilder text = new StringBuilder();
            // Depth counts nested elements. For a title element holding A, then a nested element
            // holding B, then C, the text is "ABC". The loop stops on the title's own end tag at
            // depth 0, leaving the parser there.
            for (int depth = 1; depth > 0; ) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    depth++;
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    // A truncated document ends the read with whatever text was collected.
                    break;
                }
            }
            return text.toString().trim();
        }

        /** "1:02:03", "62:03" or "3723" in seconds; 0 when it does not parse. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the total so far by 60: "1:02:03" gives (1*60+2)*60+3 =
                // 3723, and "62:03" gives 62*60+3 = 3723. Empty text or any non-numeric part gives
                // 0.
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist as JSON, with the time of saving, in a file of the app's files folder, and
     * loads one back. The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum StoreState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by load() and save(), which
         * check it between steps.
         */
        volatile StoreState state = StoreState.PENDING;
        /** When the loaded or saved file was saved, in ms since the epoch. */
        long timestamp;
        private Playlist playlist;
        private JSONObject stored;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        /**
         * CANCELLED is final: once it is set, no later step can move the loader to RUNNING, DONE
         * or FAILED.
         */
        private void moveTo(StoreState next) {
            if (state != StoreState.CANCELLED) {
                state = next;
            }
        }

        /** Reads the file and its timestamp; FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            moveTo(StoreState.RUNNING);
            try {
                // A missing file throws FileNotFoundException, an IOException, which the catch
                // below marks FAILED and rethrows.
                InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // The cancel check stops the read after the current chunk of at most 8192
                    // bytes.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns quietly, leaving stored and timestamp as any earlier
                // load set them.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // The file must hold a long "timestamp" and an object "playlist", as save() writes
                // them. Anything else is a JSONException and becomes an IOException.
                timestamp = json.getLong("timestamp");
                stored = json.getJSONObject("playlist");
                moveTo(StoreState.DONE);
            } catch (JSONException e) {
                moveTo(StoreState.FAILED);
                throw new IOException("Not a saved playlist: " + filename, e);
            } catch (IOException e) {
                moveTo(StoreState.FAILED);
                throw e;
            }
        }

        /** The playlist of the file that load() read. */
        public Playlist createPlaylist(Context context) throws IOException {
            // load() must have succeeded first. The playlist is rebuilt from the stored JSON on
            // each call, so each call gives a new object.
            if (stored == null) {
                throw new IOException("No playlist loaded");
            }
            try {
                return fromJson(stored);
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a saved playlist", e);
            }
        }

        /** Writes the playlist with the current time; the file is replaced only by a complete one. */
        public void save(Context context, String filename) throws IOException {
            moveTo(StoreState.RUNNING);
            File file = new File(context.getFilesDir(), filename);
            // The JSON goes to filename.tmp first, so a failure or cancel while writing leaves the
            // existing file untouched.
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("playlist", playlist.toJson());
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // A cancel during writing becomes an IOException, and the catch below deletes the
                // temp file. The state stays CANCELLED because moveTo ignores FAILED by then.
                if (isCancelled()) {
                    throw new IOException("Saving was cancelled");
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot write " + file);
                }
                // The timestamp changes only after the rename, so it names only a file that was
                // written in full.
                timestamp = now;
                moveTo(StoreState.DONE);
            } catch (JSONException e) {
                moveTo(StoreState.FAILED);
                throw new IOException("Cannot save the playlist", e);
            } catch (IOException e) {
                moveTo(StoreState.FAILED);
                temp.delete();
                throw e;
            }
        }
    }
}
