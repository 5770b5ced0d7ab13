package com.daltalix.bestcoverjfla;

import java.util.Locale;

/**
 * Formats a playback time for the controls: m:ss, or h:mm:ss from one hour on.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int milliseconds) {
        // A negative time (no position yet) shows as 0:00 rather than as a negative clock.
        final int totalSeconds = Math.max(milliseconds, 0) / 1000;
        // For example, 3_725_000 ms is 3725 s, which is 1 h, 2 min and 5 s, giving "1:02:05";
        // 65_000 ms gives "1:05".
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
