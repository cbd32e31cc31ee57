package com.mivorio.dev459376.app768917;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Texts for playback times and download sizes. */
public final class FormatUtils {
    private FormatUtils() {
    }

    /** A position in milliseconds as m:ss, or h:mm:ss from one hour on. */
    public static String formatTime(int millisecs) {
        return formatDuration(millisecs / 1000);
    }

    /** A length in seconds as m:ss, or h:mm:ss from one hour on. */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** format takes the bytes done and the total as sizes, such as "1.2 MB". */
    public static String formatBytesProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** format takes the bytes done as a size, such as "1.2 MB". */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Bytes as whole kilobytes, which fit a progress bar's int range. */
    public static int toProgressKb(long bytes) {
        return (int) (bytes / 1024);
    }
}
