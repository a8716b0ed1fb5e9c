package com.welletec.devocionales.cristianos;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times and download progress.
 */
public final class FormatUtils {
    private FormatUtils() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on; negative gives "0:00". */
    public static String formatTime(int ms) {
        return formatDuration(ms < 0 ? 0 : ms / 1000);
    }

    /** Seconds in the same format as formatTime. */
    public static String formatDuration(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        long secs = seconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** The format with the size of bytes as its one argument. */
    public static String formatProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** The format with the sizes of bytes and total as its two arguments. */
    public static String formatProgressOfTotal(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }

    /** Bytes in KB, so a ProgressBar max fits in an int. */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
