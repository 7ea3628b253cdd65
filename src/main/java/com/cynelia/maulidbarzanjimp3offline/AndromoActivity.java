/*
 * Subclasses supply the layout, the toolbar choice and the parent names through the abstract
 * hooks. onCreate inflates the layout, installs the toolbar and shows the Up arrow. onPostCreate
 * passes the theme's primary color to onToolbarSwatchReady, which does nothing unless overridden.
 * onOptionsItemSelected turns an Up tap into a restart of the parent screen that
 * ReachabilityHelper.findParent resolves.
 */
package com.cynelia.maulidbarzanjimp3offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the subclass's content, makes its toolbar the action bar and
 * leads Up to the first parent screen that getParentClassNamesArray names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the toolbar lookup below; with no layout inflated yet, findViewById
        // would find no toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // isParentReachable only decides whether the arrow shows; a tap still needs findParent to
        // resolve a class before it navigates.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflated are there to be colored.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The text color argument is always -1 here; only an overriding subclass uses either
        // value.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void onToolbarSwatchReady(int colorPrimary, int textColorPrimary) {
    }

    /**
     * Falls back to the window title when there is no action bar, e.g. when the toolbar is
     * disabled and the theme gives none.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean searchEnabled) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up is handled, and only when a parent is reachable; any other item, or a parent
        // that does not resolve, goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ReachabilityHelper.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP returns to an instance of the parent already in the task and closes
                // the screens above it, and finish removes this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    static class ReachabilityHelper {

        /**
         * True when the screen names a parent screen other than itself.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * Returns the first name, in array order, that is not this screen's own class and that
         * Class.forName resolves. A null array, null entries, the own name and unknown names are
         * skipped, and null comes back when none is left. E.g. with {own name, unknown name, known
         * screen}, the third entry's class is returned.
         */
        static Class<?> findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    if (name != null && ! name.equals(activity.getClass().getName())) {
                        try {
                            return Class.forName(name);
                        } catch (ClassNotFoundException e) {
                            // not a screen of this app
                        }
                    }
                }
            }
            return null;
        }
    }
}
