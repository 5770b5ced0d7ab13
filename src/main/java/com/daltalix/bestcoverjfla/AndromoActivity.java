package com.daltalix.bestcoverjfla;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the screen's layout, makes its framework Toolbar the action
 * bar (with Up when a parent screen is reachable) and tells the screen the toolbar's colours once
 * its whole layout exists.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * The ad load runs this long after each resume, and only if the screen is not paused first.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private Toolbar toolbar;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen wants the status bar in its primary colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens Up may lead to. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen's Up returns to the screen that opened it instead of starting a parent. */
    protected abstract boolean isDetailActivity();

    /**
     * Read once in onCreate; it decides whether the toolbar shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    /**
     * When false, no toolbar is looked up. The swatch and the title colour both come out as -1,
     * and menu icons keep their own colours.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar's background colour and title colour (each -1 when unknown) after
     * the screen's onCreate, so that views the screen inflates there can be coloured too.
     */
    protected abstract void onToolbarSwatchReady(int swatch, int titleColor);

    /** Sets the screen's layout; it must hold the toolbar when isToolbarEnabled() is true. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the toolbar can be found in it.
        setContentView();
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeAttrs.getColorForAttr(this, R.attr.colorPrimary));
        }
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            setActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Not from onCreate: subclasses inflate part of their layout (view stubs) after
        // super.onCreate returns, and the swatch colours those parts too.
        onToolbarSwatchReady(getToolbarSwatch(), getToolbarTitleColor());
    }

    /**
     * The toolbar's background colour, or -1 when there is no coloured toolbar.
     */
    private int getToolbarSwatch() {
        if (toolbar == null) {
            return -1;
        }
        final Drawable background = toolbar.getBackground();
        final int color = (background instanceof ColorDrawable)
                ? ((ColorDrawable) background).getColor()
                : ThemeAttrs.getColorForAttr(this, R.attr.colorPrimary);
        // A transparent toolbar has no colour to hand on.
        return color != Color.TRANSPARENT ? color : -1;
    }

    /**
     * The title colour of the toolbar theme, or -1 when the theme names no toolbar theme.
     */
    private int getToolbarTitleColor() {
        final int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbar == null || toolbarTheme == 0) {
            return -1;
        }
        return ThemeAttrs.getToolbarColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
    }

    /**
     * Sets the activity title, and also the shown action bar title when there is an action bar.
     * getActionBar() is null when the screen has none.
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its items. Unless the subclass
     * keeps its icon colours, action icons are tinted with the toolbar's title colour, since the
     * bundled icons are drawn black for a light background.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean keepIconColors) {
        // Read again on every menu build rather than cached.
        final int titleColor = getToolbarTitleColor();
        if (!keepIconColors && titleColor != -1) {
            for (int i = 0; i < menu.size(); i++) {
                final Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate(), so the shared drawable keeps its colour elsewhere.
                    icon.mutate().setTint(titleColor);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateUp() {
        // With no parent class found, or on a detail screen, Up only finishes this screen and
        // reveals whatever lies below it.
        final String parent = ParentChecker.findParentClassName(this);
        if (!isDetailActivity() && parent != null) {
            // Brings back the parent's existing instance instead of stacking a new one.
            final Intent intent = new Intent().setClassName(this, parent)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        // Runs in every case, so this screen leaves the stack even after starting its parent.
        finish();
    }

    /** Loads ads once the screen is up, so they never hold back its first frame. */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume and removed in onPause, so a screen paused within the delay never
        // loads its ad.
        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause, so a pending load cannot run once the screen is pausing.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /**
     * Called when an ad should be (re)loaded after the screen is up; subclasses load their ad
     * view after calling super.
     */
    public void onDelayedAdLoad() {
        // A direct call stands for the scheduled one.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
    }

    /**
     * What the subclass wants kept across a configuration change; none in the base.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        // Subclasses override this to keep something; the base keeps nothing.
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Routes the framework call to the hook above, so subclasses override that hook instead.
        return onRetainCustomNonConfigurationInstance();
    }
}
