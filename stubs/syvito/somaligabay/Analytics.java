package syvito.somaligabay;

import android.util.Log;

/**
 * Stand-in for the analytics service: it sends nothing anywhere and only logs the event.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.d("Analytics", category + " " + action + " " + label);
    }
}
