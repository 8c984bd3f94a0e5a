/*
 * Reads colours and style resources from a context's theme, with a fixed fallback when an
 * attribute is absent. getThemedContext wraps a context in a chosen theme so the colour getters
 * read that theme. Each TypedArray is recycled right after its single read.
 */
package com.mivorio.dev27966.app200513;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and themes that the screens read from their theme attributes.
 */
public final class ThemeUtil
{
    private ThemeUtil()
    {
    }

    /**
     * The style resource a theme attribute names, or 0 when the theme doesn't set it.
     */
    public static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references, so an attribute that points to
        // another attribute still ends at a real resource id.
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryColor(Context themedContext)
    {
        return getAttrColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour; without one, the primary colour at half opacity.
     */
    public static int getSecondaryTextColor(Context themedContext, int primaryColor)
    {
        TypedArray colors = themedContext.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        // The fallback keeps the primary colour's RGB bits and sets alpha to 0x80: an opaque
        // 0xFF202020 becomes 0x80202020.
        int color = colors.getColor(0, (primaryColor & 0x00FFFFFF) | 0x80000000);
        colors.recycle();
        return color;
    }

    public static int getAttrColor(Context context, int attr)
    {
        TypedArray colors = context.obtainStyledAttributes(new int[] {attr});
        // A theme without the attribute yields 0, which is fully transparent black.
        int color = colors.getColor(0, 0);
        colors.recycle();
        return color;
    }
}
