package com.welletec.devocionales.cristianos;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the subclass inflate its layout through the
 * setContentView() hook, installs the layout's Toolbar as the action bar (with Up when the parent
 * is reachable); onPostCreate reports the toolbar's colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** The toolbar's colours are reported once the subclass's onCreate has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            TypedValue value = new TypedValue();
            int background = -1;
            if (getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true)
                    && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                background = value.data;
            }
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            int titleColor = toolbarTheme == 0 ? -1
                    : ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            onToolbarSwatchReady(background, titleColor);
        }
    }

    /** Sets the action bar title, when there is an action bar. */
    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    /** Ends a subclass's onCreateOptionsMenu; the menu is shown when show is true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    /** Up (the home button) goes back to the screen below. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook subclasses extend to (re)load their ads. The ad service is not rebuilt (see the
     * AdManager stand-in), so the base has nothing to do.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called from onPostCreate with the toolbar's background colour (the theme's colorPrimary) and
     * its title text colour (from R.attr.toolbar_theme); -1 for a colour that is not known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
    }

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Class names, relative to the package, of the screens this one belongs to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Inflates the screen's layout. */
    protected abstract void setContentView();

    /** Tells whether a screen has a parent screen to go Up to. */
    public static class NavigationHelper {
        /**
         * True when the activity's parent class list names a class other than its own. The
         * themeName (e.g. "material") does not change the answer.
         */
        public boolean isReachable(Activity activity, String themeName) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String ownName = activity.getClass().getName();
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!ownName.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
