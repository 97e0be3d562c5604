/*
 * Sets up the shared lifecycle of the audio screens. onCreate asks the subclass for its layout and
 * installs the toolbar as the action bar only when the subclass allows it and the layout really
 * holds a Toolbar. It shows the Up arrow only when a parent is reachable. onPostCreate then reads
 * two colours from the theme and passes them to onToolbarSwatchReady, which subclasses override.
 * The subclass supplies the layout, the parent class names and the flags through the abstract
 * methods.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the audio screens: it sets the screen's layout and toolbar, hands the toolbar colours to
 * the screen, and takes Up to the first parent screen that exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent it can go Up to. The style tag is not used.
     */
    public static class ParentHelper {
        public boolean isReachable(AndromoActivity activity, String style) {
            // Reachable means at least one name in the subclass's array loads as a class, so an
            // array of only unknown names gives false.
            return parentClass(activity) != null;
        }
    }

    /**
     * The first class named by getParentClassNamesArray that exists, or null.
     */
    static Class<?> parentClass(AndromoActivity activity) {
        // An empty array skips the loop and gives null, the same as an array where no name loads.
        for (String name : activity.getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // Try the next name.
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        View toolbar = findViewById(R.id.toolbar);
        // A layout with no toolbar, or with a view of that id that is not a Toolbar, keeps the
        // theme's own action bar, if the theme has one.
        if (isToolbarEnabled() && toolbar instanceof Toolbar) {
            setSupportActionBar((Toolbar) toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme has no action bar and no toolbar was set, and
        // then no Up arrow is shown.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the screen's onCreate, so its controls exist when the colours reach them. -1
     * stands for a colour the theme does not give.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int textColor = -1;
        TypedValue toolbarTheme = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.toolbar_theme, toolbarTheme, true) && toolbarTheme.resourceId != 0) {
            TypedArray text = obtainStyledAttributes(toolbarTheme.resourceId, new int[]{android.R.attr.textColorPrimary});
            textColor = text.getColor(0, -1);
            text.recycle();
        }
        // Pure opaque white is 0xFFFFFFFF, which as an int equals -1, so the receiver cannot tell
        // that colour from a missing one.
        TypedArray primary = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int toolbarColor = primary.getColor(0, -1);
        primary.recycle();
        onToolbarSwatchReady(toolbarColor, textColor);
    }

    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Called when ads may be loaded later; the screens reload their banner here.
     */
    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP drops any screens above an existing instance of the parent, and finish
            // removes this one, so Up leaves no copy of this screen on the stack.
            startActivity(new Intent(this, parentClass(this)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
