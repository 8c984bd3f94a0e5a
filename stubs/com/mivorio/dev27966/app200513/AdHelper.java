package com.mivorio.dev27966.app200513;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which can't be had here: the screens' ad calls do nothing and
 * their contentAdLayout stays empty.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    /**
     * Would load an ad into the layout; the stand-in leaves it empty.
     */
    public static void loadAd(Activity activity, LinearLayout contentAdLayout)
    {
    }

    /**
     * Would reset the ad network's limits when a screen returns; the stand-in has none.
     */
    public static void refresh()
    {
    }
}
