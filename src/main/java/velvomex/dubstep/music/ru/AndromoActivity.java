package velvomex.dubstep.music.ru;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. It sets the screen's layout through the {@link #setContentView()}
 * hook, shows the toolbar with an Up button that goes to the first parent screen named by
 * {@link #getParentClassNamesArray()}, hands the toolbar's colours to
 * {@link #onToolbarSwatchReady(int, int)} and calls {@link #onDelayedAdLoad()} a while after start.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MS = 5000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent can be reached: the first class that the screen names as
     * its parent is an activity declared in this app.
     */
    public static class ParentHelper {
        /** style is the navigation the screen uses; "material" is the toolbar's Up button. */
        public boolean isReachable(AndromoActivity activity, String style) {
            Intent parent = activity.getParentIntent();
            return parent != null && activity.getPackageManager().resolveActivity(parent, 0) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /**
     * Once the screen has built its views, the toolbar's colours are handed to it: the theme's
     * primary colour and the text colour of the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = ColorNames.defaultColor(this);
        int toolbarTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        Context toolbarContext = toolbarTheme != 0 ? ThemeAttrs.resolveTheme(this, toolbarTheme) : this;
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(color);
        }
        onToolbarSwatchReady(color, ThemeAttrs.getTextColor(toolbarContext));
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Up goes back from a detail screen, or else to the parent screen when it can be reached. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (isParentReachable()) {
                startActivity(getParentIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screens inflate their own items, then come here so that the menu is shown.
     * addBaseItems asks for the base screen's own items; it has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Sets the title that the toolbar shows. */
    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The intent of the first parent screen, or null when the screen names none. */
    Intent getParentIntent() {
        String[] parents = getParentClassNamesArray();
        return parents.length == 0 ? null : new Intent().setClassName(this, parents[0]);
    }

    /** Called a while after the screen is created, to load its ad again. */
    public void onDelayedAdLoad() {
    }

    /** Called once the toolbar's background and text colours are known. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the window's status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True for a detail screen, whose Up goes back to the screen it came from. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The class names of the screen's parents; Up goes to the first. */
    public abstract String[] getParentClassNamesArray();
}
