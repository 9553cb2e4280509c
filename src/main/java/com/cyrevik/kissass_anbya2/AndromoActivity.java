/*
 * Base activity that runs a fixed sequence of hooks for subclasses. onCreate calls
 * setContentView(), sets up the action bar from isParentReachable() and isToolbarEnabled(), and
 * posts onDelayedAdLoad() to run later. onPostCreate passes the toolbar colours to
 * onToolbarSwatchReady, and onStart logs the screen. The home button goes up to the first loadable
 * class in getParentClassNamesArray(), which NavigationHelper resolves.
 */
package com.cyrevik.kissass_anbya2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout through the {@link #setContentView()}
 * hook, titles the action bar, navigates up to the parent screen, hands the toolbar's colours to the
 * screen and starts the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final String TAG = "AndromoActivity";

    /** Sets the screen's layout; called by {@link #onCreate(Bundle)} before the screen looks up views. */
    protected abstract void setContentView();

    /** Class names of the screens this one navigates up to, the first one reachable being used. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Runs once the screen is laid out; the screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    /** Gives the toolbar's background and text colours, -1 for either that is unknown. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses set their layout here, before the action bar is read below;
        // getSupportActionBar can return null, for instance under a theme without an action bar,
        // hence the null checks.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        if (!isToolbarEnabled() && actionBar != null) {
            actionBar.hide();
        }
        // post defers the Runnable to a later message on the main thread, so onDelayedAdLoad runs
        // after onCreate returns; the isFinishing check skips it if the screen was finished in
        // between.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onStart, once the theme is in place; the background is the theme's
        // colorPrimary, or -1 when that attribute is unset.
        onToolbarSwatchReady(themeColor(R.attr.colorPrimary, getTheme()), toolbarTextColor());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // No analytics service is part of the app: the screen view is only logged.
        Log.i(TAG, "screen view: " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
    }

    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        }
    }

    /** Finishes the options menu the screen has inflated; every screen passes false. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = NavigationHelper.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP together with SINGLE_TOP brings an existing parent instance to the
                // front, closes the screens above it, and delivers the intent to that instance
                // instead of creating a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // Reached even when no parent class loaded, so up still leaves this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the toolbar_theme attribute from the activity theme; a value of 0 means it is unset
     * and gives -1. Otherwise the style is applied to a fresh Theme and its textColorPrimary is
     * read there, so the activity's own theme is never changed.
     */
    private int toolbarTextColor() {
        int[] style = {R.attr.toolbar_theme};
        TypedArray a = obtainStyledAttributes(style);
        int themeId = a.getResourceId(0, 0);
        a.recycle();
        if (themeId == 0) {
            return -1;
        }
        android.content.res.Resources.Theme theme = getResources().newTheme();
        theme.applyStyle(themeId, true);
        return themeColor(android.R.attr.textColorPrimary, theme);
    }

    private static int themeColor(int attr, android.content.res.Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        // getColor returns the default -1 when the attribute is absent; recycle returns the
        // TypedArray to its pool.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /** Tells whether a screen has a parent screen to go up to. */
    public static class NavigationHelper {

        public boolean isReachable(Activity activity, String theme) {
            return findParent(activity) != null;
        }

        /**
         * Returns null for activities outside this hierarchy and when no listed name loads;
         * otherwise the first name that loads wins, even when later names would load too.
         */
        static Class<?> findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // not in this build: try the next one
                }
            }
            return null;
        }
    }
}
