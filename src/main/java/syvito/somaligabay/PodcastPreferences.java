/*
 * Reads the stored player type from the app's default shared preferences file and maps it to a
 * PlayerType constant.
 */
package syvito.somaligabay;

import android.content.Context;

/**
 * The podcast settings the screens read.
 */
public final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The player type stored under "player_type" in the default preferences, as a constant name.
     * STREAM when it is unset or unknown.
     */
    public static PlayerType getPlayerType(Context context) {
        NetworkState.attach(context);
        // The package name plus "_preferences" is the file that the default shared preferences
        // use.
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences",
            Context.MODE_PRIVATE).getString(KEY_PLAYER_TYPE, null);
        if (name != null) {
            try {
                // valueOf needs the exact, case-sensitive constant name. Anything else throws and
                // falls through to STREAM.
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // Unknown value: the default below.
            }
        }
        return PlayerType.STREAM;
    }
}
