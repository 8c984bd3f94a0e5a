/*
 * IntentService that marks one finished download as pinned and DOWNLOADED in a cache index and
 * writes that index to its file. It uses the map registered with AudioCacheService when there is
 * one, otherwise it reads the file. It reports SAVED or ERROR by local broadcast with all the
 * request's extras.
 */
package com.mivorio.dev27966.app200513;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY) as kept and DOWNLOADED in the index file it
 * was started for (AUDIO_CACHE_FILENAME; the map in memory, else the file) and writes that file,
 * then broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.KEY");
        String action = "com.mivorio.dev27966.app200513.AudioCacheUpdater.broadcast.SAVED";
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // With no map in memory, the file is read instead, and the change reaches only the
            // file, not AudioCacheService. A missing file makes openFileInput throw an
            // IOException, which ends in ERROR.
            if(map == null)
            {
                map = AudioCacheMap.load(this, filename);
            }
            // Pinning comes before the status change, and the save comes after both, so the file
            // holds both changes.
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        }
        catch(IOException | ClassNotFoundException e)
        {
            e.printStackTrace();
            action = "com.mivorio.dev27966.app200513.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
