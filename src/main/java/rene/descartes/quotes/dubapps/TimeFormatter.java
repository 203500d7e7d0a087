/*
 * Static, stateless formatters. formatTime and formatDuration both go through formatSeconds, which
 * clamps negatives and uses the hour form only when needed. The progress helpers fill
 * caller-supplied format strings with the platform's localized file sizes.
 */
package rene.descartes.quotes.dubapps;

import android.content.Context;
import android.text.format.Formatter;
import java.util.Locale;

/**
 * Texts for play times ("m:ss", or "h:mm:ss" from an hour on) and download progress.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A position or length in milliseconds; a negative value reads "0:00". */
    public static String formatTime(int millis) {
        // Dividing by 1000L widens to long and truncates, so 1999 ms shows as "0:01".
        return formatSeconds(millis / 1000L);
    }

    /** A length in seconds, as AudioItem durations are kept. */
    public static String formatDuration(int seconds) {
        return formatSeconds(seconds);
    }

    private static String formatSeconds(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // 3725 s is 1 h, 2 min and 5 s, giving "1:02:05"; 125 s gives "2:05". Minutes are padded
        // only in the hour form, and Locale.US keeps the digits ASCII.
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills format (two %s: done, total) with the two byte counts as sizes ("1.2 MB"). */
    public static String formatRangeProgressText(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, total));
    }

    /** Fills format (one %s) with the byte count as a size. */
    public static String formatProgressText(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Byte counts in the units of the download ProgressBar (kilobytes), so large files fit an int. */
    public static int toProgressUnits(long bytes) {
        // Truncates: 1536 bytes give 1, and anything under 1024 gives 0.
        return (int) (bytes / 1024);
    }
}
