/*
 * IntentService that reads one cache index file on its worker thread and reports the result by
 * local broadcast. A LOADED receiver finds the map through AudioCacheService.getCache under the
 * same filename; FILE_NOT_FOUND and ERROR register nothing. Requests are handled one at a time, in
 * arrival order.
 */
package com.mivorio.dev27966.app200513;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Loads the index file named by FILENAME (in the app's files folder) into
 * AudioCacheService.putCache, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FILENAME");
        String action = "com.mivorio.dev27966.app200513.AudioCacheLoader.broadcast.LOADED";
        if(!getFileStreamPath(filename).exists())
        {
            action = "com.mivorio.dev27966.app200513.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        else
        {
            try
            {
                // Registered before LOADED goes out: the receiver takes the map from there.
                AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            }
            catch(IOException | ClassNotFoundException e)
            {
                e.printStackTrace();
                action = "com.mivorio.dev27966.app200513.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request are copied back, so the receiver can tell which file and which
        // MERGE_AND_DELETE choice the broadcast answers.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
