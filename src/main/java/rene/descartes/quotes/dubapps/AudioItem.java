/*
 * Describes one playable track by address, text fields and a TrackType, and decides what kind of
 * source it is from the type and the address's scheme; an item typed AUDIO with a file: address
 * still counts as local. matches compares address and title, and the Parcelable methods write and
 * read the fields in one fixed order.
 */
package rene.descartes.quotes.dubapps;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: a podcast episode, a remote audio file, a live stream, a file on the
 * device, an asset or a raw resource. The uri is the track's address and also its key in the audio
 * cache. Parcelable, so that it travels in intents, broadcasts and saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track. The *_track_types arrays name them in lower case ("podcast", "audio",
     * "stream", "file", "asset", "raw").
     */
    public enum TrackType {
        /** A podcast feed; the playlist builder expands it into one item per episode. */
        PODCAST,
        /** An audio file at a remote address, such as a podcast episode. */
        AUDIO,
        /** A live stream. */
        STREAM,
        /** A file on the device. */
        FILE,
        /** A file in the app's assets, relative to the playlist's folder. */
        ASSET,
        /** A raw resource of the app. */
        RAW;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** A missing or unknown name gives AUDIO. */
        static TrackType fromName(String name) {
            // E.g. " Podcast " gives PODCAST after trimming and upper-casing, while "video" or
            // null gives AUDIO; Locale.US keeps the upper-casing independent of the device
            // language.
            if (name != null) {
                try {
                    return valueOf(name.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // An unknown name is a plain audio track.
                }
            }
            return AUDIO;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** The publication date as the feed gives it (RFC 822 in RSS); DateParser parses it. */
    public String pubDate;
    /** In seconds; 0 when unknown. */
    public int duration;
    public TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** An item without an address, which matches no item. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.AUDIO);
    }

    /** Null-safe {@link #matches(AudioItem)}. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    /** True when the other item has the same address and title. */
    public boolean matches(AudioItem other) {
        // An item without an address matches nothing, not even another empty item; titles must be
        // equal or both null.
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    /** A track at an http or https address that can be fetched as audio; a feed itself is not. */
    public boolean isDownloadable() {
        return trackType != TrackType.PODCAST && (hasScheme("http:") || hasScheme("https:"));
    }

    public boolean isLocalFile() {
        // A plain absolute path such as "/sdcard/a.mp3" counts as local even without a scheme or
        // the FILE type.
        return trackType == TrackType.FILE || hasScheme("file:") || (uri != null && uri.startsWith("/"));
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRawResource() {
        return trackType == TrackType.RAW || hasScheme("android.resource:");
    }

    public boolean isLiveStream() {
        return trackType.isLiveStream();
    }

    private boolean hasScheme(String scheme) {
        return uri != null && uri.regionMatches(true, 0, scheme, 0, scheme.length());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(pubDate);
        out.writeInt(duration);
        // The type is written by name; createFromParcel reads it back with valueOf, so the field
        // order here and there must match.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these three reads take uri, title and
            // description in their written order; trackType is set below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            // Unlike fromName, valueOf throws on a name it does not know.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
