/*
 * Turns milliseconds into a clock string, dropping the leftover milliseconds and treating
 * negatives as zero.
 */
package com.mivorio.dev27966.app200513;

import java.util.Locale;

/**
 * Playback times as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    public static String format(int millis)
    {
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600)
        {
            // 3,725,000 ms is 3725 s, printed as 1:02:05.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
