/*
 * Gives the app's screens one shared lifecycle. onCreate lets the subclass install its layout and
 * then wires the toolbar. onStart and onStop bracket an Analytics screen whose name comes from the
 * subclass's type and title. onPostCreate schedules the ad hook on a Handler, and onDestroy
 * cancels it. Up navigation is off unless a subclass overrides isParentReachable;
 * onOptionsItemSelected then picks its target with ParentChecker.findParent over
 * getParentClassNamesArray.
 */
package rene.descartes.quotes.dubapps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen of the app. Its onCreate installs the screen's layout through the
 * {@link #setContentView()} hook and, when {@link #isToolbarEnabled()}, sets the layout's
 * Toolbar (R.id.toolbar) as the action bar. It reports the screen to Analytics, loads the ads a
 * moment after the screen is built ({@link #onDelayedAdLoad()}), and handles Up navigation:
 * a detail screen goes back to the list that opened it, any other screen goes to the first of
 * {@link #getParentClassNamesArray()} that the app declares.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Delay after the screen is built before the ads are loaded, in milliseconds. */
    private static final long AD_LOAD_DELAY_MS = 500;

    /**
     * Created on the thread that builds the activity, normally the main thread, so the delayed ad
     * load runs there as well.
     */
    private final Handler adHandler = new Handler();

    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Checks whether a screen has a parent screen that Up navigation can reach.
     */
    public static class ParentChecker {

        /**
         * True when the activity is an AndromoActivity that names, in
         * getParentClassNamesArray(), an activity the app declares. The style is the app's
         * navigation style (the screens pass "material"); Up works alike in every style.
         */
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity
                    && findParent(activity, ((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }

        /**
         * Returns the first name that resolves to an activity declared in this app, or null for a
         * null or empty array or when none does; e.g. {"a.Missing", "a.Home"} gives "a.Home" when
         * only that one is declared.
         */
        static String findParent(Activity activity, String[] classNames) {
            if (classNames != null) {
                for (String className : classNames) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                        return className;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not declared in this app; try the next one.
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.initialize(this);
        // The layout must be in place before the toolbar is looked up below, so the subclass hook
        // runs first.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without R.id.toolbar is allowed; such a screen keeps the theme's own action
            // bar, if it has one.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is taken from any art here, so the screens get "no swatch".
        onToolbarSwatchReady(-1, -1);
        // onPostCreate runs after onCreate and state restore are done, so the ads wait until the
        // screen is built and the delay has passed.
        adHandler.postDelayed(adLoader, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen name is the type, then the title in brackets: type "Audio" and title
        // "Episodes" give "Audio (Episodes)".
        Analytics.startScreen(this, getActivityTypeForAnalytics() + " (" + getActivityTitleForAnalytics() + ")");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.onActivityStop(this);
        Analytics.stopScreen(this);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable keeps onDelayedAdLoad from running on a destroyed screen
        // that closed within the delay.
        adHandler.removeCallbacks(adLoader);
        super.onDestroy();
    }

    /**
     * Installs the screen's layout with setContentView(int). Called by onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * True for a screen that shows one item of a list; its Up goes back to that list.
     */
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether the screen colours the window itself. The base never changes the window's colours.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the toolbar colours are known; -1 means no colour (take it from the theme).
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Class names of the screens Up navigation may go to, first declared one wins.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Whether Up navigation is offered (the toolbar shows the Up arrow).
     */
    protected boolean isParentReachable() {
        // False in the base, so no Up arrow is shown and Home taps fall through to the superclass.
        return false;
    }

    /**
     * Called a moment after the screen is built; screens load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu) after it inflated its menu with the inflater;
     * show says whether the menu is to be shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Returns show only when the framework's own result is also true.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // A detail screen gets no parent, so it just finishes and the list below it in the
            // back stack shows again.
            String parent = isDetailActivity() ? null : ParentChecker.findParent(this, getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP closes the screens above an instance of the parent already in this
                // task, so no second copy is stacked on top of them.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // The screen finishes whether or not a parent was found; when no declared parent
            // exists, Up acts as a plain back step.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
