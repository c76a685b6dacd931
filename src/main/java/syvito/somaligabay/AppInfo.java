/*
 * Reads the app's label from its application info. getAppId returns the label's string resource
 * id, and getAppName turns that id back into text, falling back to the package manager's label.
 */
package syvito.somaligabay;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's display name, the last fallback of the share text.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string id of the app's label, or 0 when the label is a literal. Never -1, which the
     * screens use for "not read yet".
     */
    public static int getAppId(Context context) {
        NetworkState.attach(context);
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's display name for an id from getAppId. Never null.
     */
    public static String getAppName(Context context, int appId) {
        // An id of 0 goes straight to the label, and an id that throws NotFoundException ends up
        // there too.
        if (appId > 0) {
            try {
                return context.getString(appId);
            } catch (Resources.NotFoundException e) {
                // Falls back to the label below.
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
