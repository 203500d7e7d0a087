/*
 * Parses the body of a 7.html page into integer counters and a song title. It also offers one
 * shared empty instance that stands for "no statistics". parse() is the only way to get a filled
 * instance, and every failure of the format gives null rather than a partly filled object.
 */
package rene.descartes.quotes.dubapps;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listener statistics of a live stream, as a Shoutcast/Icecast server reports them on its
 * "7.html" page: {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}. The song title is last and may itself hold
 * commas.
 */
public final class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats();
    /**
     * The match is lazy and DOTALL: it takes the text up to the first closing body tag, across
     * line breaks, whatever the case of the tags.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** 0 when the stream is offline, 1 when a source is connected. */
    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    private String songTitle = "";

    /** The one "no statistics" value; callers compare with it by reference. */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /** The title of the song now playing; "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** Reads a 7.html page; null when the page does not hold the seven fields. */
    public static ListenerStats parse(String page) {
        if (page == null) {
            return null;
        }
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps later commas in the title: "12,1,40,100,30,128,Artist - Song, Pt 2"
        // gives "Artist - Song, Pt 2" as the seventh field.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ListenerStats stats = new ListenerStats();
        try {
            // The field order puts current listeners first and status second. Any non-numeric
            // counter rejects the whole page.
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        stats.songTitle = fields[6].trim();
        return stats;
    }
}
