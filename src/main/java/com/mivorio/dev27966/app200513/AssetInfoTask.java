/*
 * Reads the tags of one bundled file off the UI thread and hands them to a callback back on the UI
 * thread. doInBackground points a MediaMetadataRetriever at the descriptor's slice of bytes and
 * builds a TrackInfo from it. If the retriever throws, the result is null. The finally block
 * releases the retriever and closes the descriptor on both paths, and onPostExecute passes the
 * result, null included, to the callback.
 */
package com.mivorio.dev27966.app200513;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a bundled file's tags. Executed as execute(new AssetFileDescriptor[]{afd}); the descriptor
 * is closed when done.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements MetadataTask
{
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The start offset and length limit reading to this file's own bytes, because a
            // bundled file's descriptor refers to a range inside the larger package file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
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
                retriever.release();
                file.close();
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
        // This also runs after a failed read, so the callback must accept null.
        callback.onTrackInfo(trackInfo);
    }
}
