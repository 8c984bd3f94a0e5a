/*
 * Looks up the app's label as a string resource id from the application info, and turns such an id
 * into its text; callers keep the id and resolve it when needed.
 */
package com.mivorio.dev27966.app200513;

import android.content.Context;

/**
 * The app's name, as shared texts give it.
 */
public final class AppNameUtil
{
    private AppNameUtil()
    {
    }

    public static int getNameResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameResId)
    {
        return context.getString(nameResId);
    }
}
