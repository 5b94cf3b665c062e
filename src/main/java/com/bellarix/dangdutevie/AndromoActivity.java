package com.bellarix.dangdutevie;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: it sets the screen's content through the setContentView()
 * hook, shows the toolbar title, offers Up to the launcher when the screen is reachable from it,
 * and calls the screen's delayed hooks (toolbar colours, ad load) once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen is one that its parent (the launcher) lists. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String theme) {
            if (activity instanceof AndromoActivity) {
                String name = activity.getClass().getName();
                for (String parentClass : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (name.equals(parentClass)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the screens that the parent (the launcher) lists. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // No toolbar image gives a colour swatch here: -1 leaves the screen's own theme colours.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(-1, -1);
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once the screen's views exist, to load its ad. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's background and control colours; -1 means no colour. */
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
    }
}
