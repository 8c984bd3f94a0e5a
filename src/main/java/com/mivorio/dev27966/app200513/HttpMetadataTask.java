/*
 * Reads a remote track's tags with MediaMetadataRetriever on a worker thread. It delivers a
 * TrackInfo, or null when the source can't be read, to the callback on the main thread.
 */
package com.mivorio.dev27966.app200513;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags. Executed as execute(new String[]{url}).
 */
public class HttpMetadataTask extends AsyncTask<String, Void, TrackInfo> implements MetadataTask
{
    private final TrackInfoCallback callback;

    public HttpMetadataTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // The retriever can't read the file.
            return null;
        }
        finally
        {
            try
            {
                // The retriever is released whether the read succeeded or failed, so its native
                // resources never outlive the call.
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        // Runs on the main thread. AsyncTask skips it after cancel, so a cancelled lookup never
        // calls back.
        callback.onTrackInfo(trackInfo);
    }
}
