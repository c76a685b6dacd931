/*
 * Gives every screen the same start-up and Up navigation. onCreate lets the subclass set its
 * layout, installs the layout's toolbar as the action bar when the subclass asks for one, and
 * turns on the Up arrow when isParentReachable says so. It then posts one runnable that calls
 * onToolbarSwatchReady and onDelayedAdLoad, so subclasses override those hooks instead of doing
 * that work in onCreate. Pressing Up goes through findParent, which walks getParentClassNamesArray
 * in order. ParentChecker caches that same lookup.
 */
package syvito.somaligabay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar and Up navigation to a parent
 * screen, and calls the screen's toolbar-colour and ad hooks once the screen's onCreate has
 * finished.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Whether one of getParentClassNamesArray() names a parent screen, so Up is shown.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names of the candidate parent activities, first match wins.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout. Called by onCreate, so the screen's views exist right after
     * super.onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the toolbar lookup below, because findViewById finds nothing until the
        // subclass has set its layout.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without an R.id.toolbar view keeps the theme's own action bar, if the theme
            // has one.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // The theme may give no action bar at all, hence the null check before the Up arrow is
        // turned on.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Posted, so the hooks run after the screen's own onCreate has inflated its controls.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // No swatch is taken from an image: the screens keep their background and use
                // the theme's colours.
                onToolbarSwatchReady(-1, -1);
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Called once after creation with the toolbar swatch colour and the ink colour for the
     * controls; -1 means none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int inkColor) {
    }

    /**
     * Called once after creation, when the screen may load its ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the title of the screen and its toolbar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The end of the screens' onCreateOptionsMenu(Menu). The app has no default menu items to add,
     * so the menu is shown as the screen built it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParent(this);
            if (parent != null) {
                // FLAG_ACTIVITY_CLEAR_TOP closes the screens above the parent when the parent is
                // already in the task, so repeated Up presses do not stack new copies of it.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else {
                // With no usable parent class, Up simply closes this screen.
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first class of getParentClassNamesArray() that is an Activity of this app other than
     * the activity itself, or null.
     */
    static Class<?> findParent(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        // A null array is treated like an empty one: no parent.
        if (names == null) {
            return null;
        }
        for (String name : names) {
            try {
                Class<?> type = Class.forName(name);
                // Names that are not activities are skipped, and so is the activity's own class,
                // so a screen never goes Up to itself. For example, names {"x.Self", "x.Home"} on
                // an x.Self screen yield x.Home.
                if (Activity.class.isAssignableFrom(type) && type != activity.getClass()) {
                    return type;
                }
            } catch (ClassNotFoundException e) {
                // Not a class of this app: try the next name.
            }
        }
        return null;
    }

    /**
     * Tells whether a screen has a parent to go Up to. One checker serves every instance of a
     * screen class, so the answer is found once.
     */
    public static class ParentChecker {

        private Boolean reachable;

        public ParentChecker() {
        }

        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // The lookup runs only for the first activity passed in, and later calls return that
            // cached answer whatever activity they get.
            if (reachable == null) {
                reachable = findParent(activity) != null;
            }
            return reachable;
        }
    }
}
