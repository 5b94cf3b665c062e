package com.bellarix.dangdutevie;

import java.util.Locale;

/**
 * Formats a playback time for the music controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Whole minutes and two-digit seconds, "m:ss" (0 gives "0:00", 65000 gives "1:05").
     */
    public static String format(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
