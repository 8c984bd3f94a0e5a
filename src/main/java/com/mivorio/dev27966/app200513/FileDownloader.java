/*
 * Runs file downloads one at a time on an IntentService worker thread and reports each stage as a
 * local broadcast that carries the request's extras. onStartCommand sees every incoming intent
 * first. A CANCEL either flags the running download, through the volatile cancelled field and the
 * current ProgressReporter, or is kept in waitingCancels for a request that has not started.
 * onHandleIntent then reads the request, applies any stored cancel and calls downloadFile.
 * downloadFile resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * HttpDownloader with a ProgressReporter as its callback.
 */
package com.mivorio.dev27966.app200513;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService
{
    /**
     * Set in onCreate; every broadcast here, including those from ProgressReporter, goes through
     * it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Fields of the current request, written in onHandleIntent on the worker thread and read by
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Reporter of the current or last download; onStartCommand and onDestroy set its cancelled
     * flag while a transfer may be running.
     */
    volatile ProgressReporter progressReporter;
    /** Cancels for requests still waiting in the queue: source URL to the cancel's timestamp. */
    private final Map<String, Long> waitingCancels = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or when it exists and overwrite is false. Returns null
     * when src or path is null, or after an IOException has been broadcast as ERROR. The
     * IllegalArgumentException for an unknown file name is not caught here.
     */
    private File downloadFile(String src, String path, String accept, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent requestIntent)
    {
        File result = null;

        if(null == src || null == path) return result;

        File file = new File(path);
        // A directory target gets a name guessed from the URL; a source ending in /report.pdf
        // saved to a directory D becomes D/report.pdf.
        if(file.isDirectory())
        {
            // Name the target file after the source URL
            String filename = URLUtil.guessFileName(src, null, null);
            if(filename == null)
            {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // An existing file is reused with no network access and no DOWNLOADING broadcast, yet
        // onHandleIntent still reports it as DOWNLOADED.
        if(!overwrite && file.exists())
        {
            result = file;
        }
        else
        {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try
            {
                //noinspection ConstantConditions
                if(wifiLock != null)
                {
                    // Not reference counted, so the single release in finally frees the lock
                    // however it was taken; a failed acquire is only logged and the download goes
                    // on without the lock.
                    wifiLock.setReferenceCounted(false);
                    try
                    {
                        wifiLock.acquire();
                    }
                    catch(UnsupportedOperationException e)
                    {
                        e.printStackTrace();
                    }
                }

                String savedTo = file.getAbsolutePath();

                Intent i = new Intent();
                i.setAction("com.mivorio.dev27966.app200513.FileDownloader.broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                //noinspection ConstantConditions
                if(requestIntent != null)
                {
                    // Request extras are copied first so that the FROM_URI and TO_PATH put below
                    // overwrite any keys of the same name.
                    i.putExtras(requestIntent.getExtras());
                }
                i.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI", src);
                i.putExtra("com.mivorio.dev27966.app200513.extra.TO_PATH", savedTo);
                broadcastManager.sendBroadcast(i);

                // A fresh reporter per download, kept in the field so that the cancel paths can
                // reach it; it gets a copy of the request intent.
                progressReporter = new ProgressReporter(src, new Intent(requestIntent));
                HttpDownloader.download(src, file, accept, unacceptableMimeTypes, progressReporter);

                // Reached only when download returned without an IOException.
                result = file;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                broadcastError(src, e.getMessage(), requestIntent);
            }
            finally
            {
                //noinspection ConstantConditions
                if(wifiLock != null && wifiLock.isHeld())
                {
                    // Released only if held, since acquire may have failed.
                    wifiLock.release();
                }
            }
        }

        return result;
    }

    private void broadcastCancelled(String src, final Intent requestIntent)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev27966.app200513.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        //noinspection ConstantConditions
        if(requestIntent != null)
        {
            i.putExtras(requestIntent.getExtras());
        }
        i.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI", src);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String src, String errorMessage, final Intent requestIntent)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev27966.app200513.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        //noinspection ConstantConditions
        if(requestIntent != null)
        {
            i.putExtras(requestIntent.getExtras());
        }
        i.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI", src);
        // The message may be null when the exception carried none.
        i.putExtra("com.mivorio.dev27966.app200513.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Sets both flags, so any later onProgress of a running transfer sends nothing and returns
        // true.
        cancelled = true;
        if(progressReporter != null)
        {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was applied in onStartCommand; it is no download request.
        if("com.mivorio.dev27966.app200513.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Each request starts uncancelled; sourceUri is cleared first, so that a late cancel of the
        // previous download can't reach this one.
        sourceUri = null;
        cancelled = false;
        sourceUri = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FROM_URI");
        // A missing timestamp reads as 0, which isValidTimestamp treats as unknown and accepts.
        timestamp = intent.getLongExtra("com.mivorio.dev27966.app200513.extra.TIMESTAMP", 0);
        // A cancel that came while this request waited applies unless it is older than the request.
        Long cancelledAt = sourceUri == null ? null : waitingCancels.remove(sourceUri);
        if(cancelledAt != null && isValidTimestamp(cancelledAt, timestamp)) cancelled = true;
        String toPath = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.TO_PATH");
        String accept = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev27966.app200513.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev27966.app200513.extra.OVERWRITE", true);

        // Bad parameters end the request with ERROR, possibly with a null source, and no download.
        if(null == sourceUri || null == toPath)
        {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);

            return;
        }

        // A request already cancelled skips downloadFile and goes straight to the CANCELLED
        // broadcast.
        File result = cancelled ? null : downloadFile(sourceUri, toPath, accept, unacceptableMimeTypes, overwrite, intent);

        // Checked before result, so a cancelled run never reports DOWNLOADED even if a file came
        // back. This is the one CANCELLED broadcast of a cancelled request.
        if(cancelled)
        {
            broadcastCancelled(sourceUri, intent);
        }
        else if(result != null)
        {
            // The path sent may differ from TO_PATH when TO_PATH named a directory.
            String savedTo = result.getAbsolutePath();

            Intent i = new Intent();
            i.setAction("com.mivorio.dev27966.app200513.FileDownloader.broadcast.DOWNLOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            //noinspection ConstantConditions
            if(intent != null)
            {
                i.putExtras(intent.getExtras());
            }
            i.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI", sourceUri);
            i.putExtra("com.mivorio.dev27966.app200513.extra.TO_PATH", savedTo);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * A cancel request older than the download does not apply to it. A timestamp of 0 means
     * unknown and is accepted. A cancel stamped 100 is ignored for a download stamped 200.
     */
    private static boolean isValidTimestamp(long cancelTimestamp, long downloadTimestamp)
    {
        return cancelTimestamp == 0 || downloadTimestamp == 0 || cancelTimestamp >= downloadTimestamp;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            //noinspection ConstantConditions
            if(action != null)
            {
                // With a null source, the cancel hits whatever is running. Otherwise && binds
                // before ||, so the source must be non-empty, equal the current one and be stamped
                // no earlier than it. A cancel stamped 100 against a running download of the same
                // source stamped 200 fails and is stored for later instead.
                if(action.equals("com.mivorio.dev27966.app200513.FileDownloader.action.CANCEL"))
                {
                    String src = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FROM_URI");
                    long ts = intent.getLongExtra("com.mivorio.dev27966.app200513.extra.TIMESTAMP", 0);
                    boolean validTimestamp = isValidTimestamp(ts, timestamp);
                    // The comparison uses the timestamp of the current or last request, because
                    // onHandleIntent sets it and never clears it.
                    if(src == null || 0 < src.length() && src.equals(sourceUri) && validTimestamp)
                    {
                        cancelled = true;
                        if(progressReporter != null)
                        {
                            progressReporter.cancelled = true;
                        }
                    }
                    else if(0 < src.length())
                    {
                        // Not running now: it is skipped when its turn comes.
                        waitingCancels.put(src, ts);
                    }
                }
            }
        }
        // Every intent, cancels included, is still handed to the superclass; onHandleIntent skips
        // the cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A non-static inner class, so it sends through the service's broadcastManager.
     */
    final class ProgressReporter implements HttpDownloader.DownloadCallback
    {
        private long totalBytes;
        private Intent requestIntent;
        private String sourceUri;

        /**
         * Volatile because it is set on the main thread while onProgress runs on the worker.
         */
        volatile boolean cancelled;

        ProgressReporter(String src, Intent requestIntent)
        {
            this.sourceUri = src;
            this.requestIntent = requestIntent;
        }

        @Override
        public final boolean onProgress(long readBytes)
        {
            // Once cancelled, no further PROGRESS broadcasts are sent, and true is returned on
            // every call.
            if(!cancelled)
            {
                Intent i = new Intent();
                i.setAction("com.mivorio.dev27966.app200513.FileDownloader.broadcast.PROGRESS");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                //noinspection ConstantConditions
                if(requestIntent != null)
                {
                    i.putExtras(requestIntent.getExtras());
                }
                i.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI", sourceUri);
                i.putExtra("com.mivorio.dev27966.app200513.extra.PROGRESS_BYTES", readBytes);
                // 0 until setTotalBytes has been called.
                i.putExtra("com.mivorio.dev27966.app200513.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(i);
            }

            return cancelled;
        }

        @Override
        public final int getBufferSize()
        {
            // Five percent of the total size, but never below 2097152 bytes: a total of 100000000
            // gives 5000000, while 10000000 gives 500000 and so 2097152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }
}
