package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static RecyclerView start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(android.R.id.list);
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    /** The README's start command runs this: it prints what the launcher shows. */
    @Test
    public void startsAndListsEntries() {
        RecyclerView list = start();
        String[] classes = list.getResources().getStringArray(R.array.launcher_classes);
        assertEquals(classes.length, list.getAdapter().getItemCount());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(title(list, i));
        }
        assertEquals(list.getResources().getString(R.string.Market36037_activity_title),
                title(list, classes.length - 1));
    }

    @Test
    public void storeEntryOpensTheStoreThenTheWebAddress() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        RecyclerView list = start();
        int store = list.getAdapter().getItemCount() - 1;
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=syvito.somaligabay"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());

        list.scrollToPosition(store);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(store).itemView.performClick();
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=syvito.somaligabay"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        list.findViewHolderForAdapterPosition(store).itemView.performClick();
        assertEquals(market.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void storeEntryWithNoStoreOrBrowserShowsItsMessage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        new Market36037().runIntent(app);
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gridKeepsOneColumnInPortrait() {
        assertEquals(1, ((GridLayoutManager) start().getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w960dp-h470dp")
    public void gridAddsColumnsOfAboutThePortraitWidthWhenWide() {
        // Portrait width 470: two columns of 480 come closest.
        assertEquals(2, ((GridLayoutManager) start().getLayoutManager()).getSpanCount());
    }

    @Test
    public void listDropsItsAdapterWhenDetached() {
        RecyclerView list = start();
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Application app = RuntimeEnvironment.getApplication();
        LinearLayout row = new LinearLayout(app);
        TextView title = new TextView(app);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        new CustomCheckboxPreference(app).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertTrue(title.getMaxLines() > 1);
    }

    @Test
    public void glideTakesTheModulesDecodeFormat() throws Exception {
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
