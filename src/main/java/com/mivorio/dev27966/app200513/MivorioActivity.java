/*
 * Fixes the order of each screen's creation: the subclass's layout first, then the toolbar setup,
 * then a one-second delayed ad hook on a private handler that onDestroy clears. Up resolves the
 * parent class again on each tap. The remaining overridables return fixed defaults for subclasses
 * to change.
 */
package com.mivorio.dev27966.app200513;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. It sets the content through the setContentView() hook, shows the
 * toolbar with the screen's title and, when the parent is reachable, Up to the first parent that
 * getParentClassNamesArray() names. The analytics and window colour hooks are only declared.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * The ad is loaded a moment after the screen is created, so it doesn't slow the start.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Built with the activity on the main thread, so the delayed hook runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Kept in a field so onDestroy can remove this same instance.
     */
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /**
     * Under the material style the parent is reached through the toolbar's Up, so it is reachable
     * when the screen's theme has a toolbar.
     */
    public static class ThemeHelper
    {
        /**
         * Both conditions must hold: the style must be "material", and the theme's windowActionBar
         * must resolve to a non-zero value. A theme without the attribute gives false.
         */
        public boolean isReachable(Context context, String style)
        {
            TypedValue value = new TypedValue();
            return "material".equals(style)
                    && context.getTheme().resolveAttribute(R.attr.windowActionBar, value, true)
                    && value.data != 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar is looked up and set up below.
        setContentView();

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null)
        {
            if (isToolbarEnabled())
            {
                // Up shows only when the subclass allows it and a parent class loads. With the
                // defaults (false and an empty array) it stays off.
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClass() != null);
            }
            else
            {
                toolbar.hide();
            }
        }
        // A screen destroyed within this second never gets onDelayedAdLoad, because onDestroy
        // removes the post.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The toolbar has no image to take a palette from: -1 keeps the theme's colours.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onDestroy()
    {
        // This handler holds nothing but the ad load, so removing it leaves nothing queued.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Resolved again on each tap. Home is handled whenever a parent resolves, even if Up was
        // not enabled.
        Class<?> parent = getParentClass();
        if (item.getItemId() == android.R.id.home && parent != null)
        {
            // CLEAR_TOP brings back a parent already in the task and closes the screens above it.
            // finish also ends this screen when the parent was not in the stack.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screens inflate their own menu first; the base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
    {
        // The inflater and addDefaultItems are not used; only the menu is passed to the framework.
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    private Class<?> getParentClass()
    {
        // Names are tried in order, and the first that loads and is not this screen's own class
        // wins. For example, on HomeActivity the array
        // {"com.mivorio.dev27966.app200513.HomeActivity", "x.Other"} skips the first entry and
        // returns x.Other if it loads.
        for (String name : getParentClassNamesArray())
        {
            try
            {
                Class<?> parent = Class.forName(name);
                if (parent != getClass())
                {
                    return parent;
                }
            }
            catch (ClassNotFoundException e)
            {
                // Not in this build: try the next name.
            }
        }
        // null turns Up off in onCreate and lets Home fall through to the default handling.
        return null;
    }

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is set up.
     */
    protected abstract void setContentView();

    /**
     * Empty by default, so a screen has no parent unless it overrides this.
     */
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected String getActivityTypeForAnalytics()
    {
        return null;
    }

    protected String getActivityTitleForAnalytics()
    {
        return null;
    }

    public void onDelayedAdLoad()
    {
    }

    /**
     * toolbarColor is the colour taken for the toolbar, -1 for none; textColor is the colour for
     * text on it, -1 for the theme's.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
    }
}
