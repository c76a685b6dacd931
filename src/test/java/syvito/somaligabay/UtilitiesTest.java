/*
 * Runs the app's small helpers under Robolectric, whose shadows supply the connection, storage
 * state and themes. Each test walks one helper through its edge cases: time labels, network and
 * cache checks, unique request codes and theme colours. The network test must call
 * PodcastPreferences.getPlayerType before any NetworkState check.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.ContextThemeWrapper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void timeLabelsTruncateToSecondsAndAddHoursFromOneHourOn() {
        // Negative input clamps to 0:00, and 5999 ms shows 0:05, so partial seconds are dropped
        // rather than rounded.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:05", TimeFormatter.format(5999));
        assertEquals("3:07", TimeFormatter.format(187000));
        // 3599999 ms is one millisecond short of an hour and stays m:ss; from 3600000 the hours
        // appear, and 3723000 ms = 3723 s = 1 h 2 min 3 s.
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void cacheFollowsStorageAndDownloadsFollowTheConnection() {
        Application app = RuntimeEnvironment.getApplication();
        // The screens read the player type in onStart; that hands NetworkState its context.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(app));
        // Nothing is shadowed yet, so this checks the connection Robolectric reports by default.
        assertTrue(NetworkState.isAvailable());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network that exists but is disconnected, and then no active network at all, must
        // both read as unavailable.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(NetworkState.isAvailable());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkState.isAvailable());

        // Storage, not the network, decides whether cached files may stay marked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(NetworkState.isCacheAllowed());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(NetworkState.isCacheAllowed());
    }

    @Test
    public void requestCodesNeverRepeat() {
        Set<Integer> codes = new HashSet<>();
        for (int i = 0; i < 1000; i++) {
            // HashSet.add returns false for a value already present, so any repeat among the 1000
            // codes fails here.
            assertTrue(codes.add(RequestCodes.next()));
        }
    }

    @Test
    public void controlColoursComeFromTheToolbarOverlayOfTheAppTheme() {
        // A theme wrapper over the application stands in for an activity that uses AppTheme.
        Context activityLike = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        int res = ThemeUtils.getThemeResId(activityLike, R.attr.toolbar_theme);
        assertTrue(res != 0);
        Context themed = ThemeUtils.getThemedContext(activityLike, res);
        // ThemeOverlay.AppCompat.Dark.ActionBar: white text, secondary text at alpha 0xB3.
        int primary = ThemeUtils.getPrimaryColor(themed);
        assertEquals(0xFFFFFFFF, primary);
        // 0xB3 is 179 of 255; fading alpha 0x80 = 128 by it gives about 89.9, and the expected
        // 0x59 = 89 shows the fraction is dropped.
        assertEquals(0xB3FFFFFF, ThemeUtils.getSecondaryColor(themed, primary));
        // A swatch ink colour keeps its RGB and is faded by the same ratio.
        assertEquals(0x59FF0000, ThemeUtils.getSecondaryColor(themed, 0x80FF0000));

        assertEquals(0xFF1565C0, ThemeUtils.getAttrColor(activityLike, R.attr.colorPrimary));
        // toolbar_theme is a style reference, not a colour: 0 rather than an exception.
        assertEquals(0, ThemeUtils.getAttrColor(activityLike, R.attr.toolbar_theme));
    }

    @Test
    public void aThemeWithoutToolbarOverlayGivesNoResId() {
        Context plain = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            R.style.Theme_AppCompat);
        // Theme.AppCompat sets no toolbar_theme, so the lookup must give 0.
        assertEquals(0, ThemeUtils.getThemeResId(plain, R.attr.toolbar_theme));
    }
}
