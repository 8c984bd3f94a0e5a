/*
 * IntentService that writes one in-memory cache index to its file as a foreground service and
 * reports SAVED or ERROR by local broadcast. It finds the map by the same filename that
 * AudioCacheLoader registers it under. Its notification builder is shared with AudioCacheUpdater.
 * Requests run one at a time on the worker thread, so two saves never overlap.
 */
package com.mivorio.dev27966.app200513;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCache holds under FILENAME to that index file, then
 * broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** The notification the saver and the updater show while they write an index file. */
    static Notification notification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The service goes foreground before any file work.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        String filename = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FILENAME");
        String action = "com.mivorio.dev27966.app200513.AudioCacheSaver.broadcast.ERROR";
        // A null map means nothing is registered under that filename; the broadcast is then ERROR,
        // and nothing is written.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if(map != null)
        {
            try
            {
                map.save(this, filename);
                action = "com.mivorio.dev27966.app200513.AudioCacheSaver.broadcast.SAVED";
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and the updater, only FILENAME is passed back, not the request's other
        // extras.
        broadcast.putExtra("com.mivorio.dev27966.app200513.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
