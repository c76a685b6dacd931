/*
 * Formats millisecond times for display.
 */
package syvito.somaligabay;

import java.util.Locale;

/**
 * The seek bar's time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * A position or duration in ms as m:ss, or h:mm:ss from one hour on. 0 and negative values
     * (unknown) give 0:00.
     */
    public static String format(int millis) {
        if (millis <= 0) {
            return "0:00";
        }
        // Fractions of a second are dropped. 3,725,000 ms is 3725 s, which gives 1 h, 2 min and 5
        // s and so "1:02:05"; 59,999 ms gives "0:59".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
