package syvito.somaligabay;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. It shows no ad: it adds no view, loads no SDK and uses no network.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into the container, which may be null. Does nothing.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would refresh the ads when a screen restarts. Does nothing.
     */
    public static void refresh() {
    }
}
