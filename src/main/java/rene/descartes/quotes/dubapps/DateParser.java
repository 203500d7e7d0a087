/*
 * Parses feed date strings by trying a fixed list of SimpleDateFormat patterns in order. It
 * formats dates back into one ISO 8601 UTC form, which parse() accepts through that same pattern.
 */
package rene.descartes.quotes.dubapps;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of feeds (RFC 822, as in RSS pubDate, and ISO 8601) and writes timestamps
 * in ISO 8601 UTC, which sort as text and which parse() reads back.
 */
public final class DateParser {

    private static final String ISO_UTC = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Order matters, because the first pattern that reads the whole text wins. Patterns with z, Z
     * or XXX take the zone from the text; the others read the time as UTC.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm z",
            ISO_UTC,
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * The date the text gives, or null when it is null or no known format reads all of it.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new formatter is made per pattern and per call. Locale.US lets English day and
            // month names be read whatever the device locale is.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // Reading only a prefix does not count. Under "yyyy-MM-dd" the text "2020-04-01T10"
            // stops at index 10 of 13, so that pattern fails and the next one is tried.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * The time now, as format() writes it.
     */
    public static String now() {
        return format(new Date());
    }

    /**
     * The date in ISO 8601 UTC, e.g. 2020-04-01T10:00:00Z.
     */
    public static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(ISO_UTC, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
