/*
 * Base activity for the app's screens: subclasses supply the layout through setContentView() and
 * can override the boolean and string hooks that follow it. onCreate installs the layout's toolbar
 * as the action bar when isToolbarEnabled() is true, and shows the Up arrow only when
 * isParentReachable() says so. Pressing Up resolves the parent with findParentClassName(), starts
 * it with flags that reuse an existing instance, and finishes this activity. Parent candidates
 * come from getParentClassNamesArray(), which is empty by default, so by default there is no Up
 * target.
 */
package com.ixlerel.dev257677.app807177;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent to go Up to: the first class named by
     * getParentClassNamesArray() that can be loaded and is not the activity itself.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParentClassName(activity) != null;
        }
    }

    /**
     * Walks the candidate names in order, skips the activity's own class, and returns the first
     * name Class.forName can load. With candidates {"a.Self", "a.Missing", "a.Home"}, where only
     * "a.Home" loads and "a.Self" is this activity, the result is "a.Home". An empty array or no
     * loadable candidate gives null.
     */
    private static String findParentClassName(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            if (name.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                Class.forName(name);
                return name;
            } catch (ClassNotFoundException e) {
                // Not in this build, try the next one
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subclass layout must be set before the toolbar lookup below. When isToolbarEnabled()
        // is true, that layout must contain R.id.toolbar, or getSupportActionBar() returns null on
        // the next lines.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // isParentReachable() is false unless overridden, so the Up arrow stays hidden by
            // default.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Drops the inflater and the flag, and only the menu reaches the framework method.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The parent is looked up again on every Up press rather than cached from onCreate.
            String parent = findParentClassName(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance in the task
                // instead of stacking a new copy. finish() then removes this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when ads may be loaded after the screen is up; the ad service stand-in never does.
     */
    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatch, int textColor) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * String.valueOf turns a null title into the text "null" rather than throwing.
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }
}
