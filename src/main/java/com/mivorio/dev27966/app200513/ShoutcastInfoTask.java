/*
 * Fetches a SHOUTcast server's status page on a background thread and turns its seven
 * comma-separated fields into StreamMetadata. On every failure, doInBackground stores the URI and
 * an error code in fields and returns null. onPostExecute then runs on the main thread and gives
 * the callback either the metadata or that URI and code. Like any AsyncTask, each instance runs
 * only once.
 */
package com.mivorio.dev27966.app200513;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's host and port, and reports
 * it on the main thread. Executed as execute(new String[]{streamUri}).
 */
public class ShoutcastInfoTask extends AsyncTask<String, Void, StreamMetadata> implements MetadataTask
{
    /**
     * The page is not a status page: its body is not seven comma-separated fields.
     */
    private static final int NOT_A_STATUS_PAGE = -1;

    /**
     * The server could not be reached or the page not read; a later try may work.
     */
    private static final int UNREACHABLE = -2;

    /**
     * The server answered with an HTTP error, for example 404: it has no status page.
     */
    private static final int HTTP_ERROR = -3;

    public interface LoadCallback
    {
        void onLoaded(StreamMetadata metadata);

        /**
         * @param uri  the stream URI the task was executed with
         * @param code -1: the server's page is not a SHOUTcast status page; -3: the server answered
         *             with an HTTP error, so it has none. Both are lasting, so the caller may skip
         *             this URI from then on. -2: the server could not be reached or read; a later
         *             try may work.
         */
        void onError(String uri, int code);
    }

    private final LoadCallback callback;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
     * main thread.
     */
    private String uri;
    private int errorCode;

    public ShoutcastInfoTask(LoadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris)
    {
        uri = uris[0];
        try
        {
            // A relative spec that starts with a slash replaces the stream's path but keeps its
            // scheme, host and port, so a stream at /stream on port 8000 resolves to /7.html on
            // the same host and port 8000.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // SHOUTcast servers send the status page to browsers only; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                // Any status other than 200 counts as the server having no status page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    errorCode = HTTP_ERROR;
                    return null;
                }
                return parse(read(connection.getInputStream()));
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            errorCode = UNREACHABLE;
            return null;
        }
    }

    /**
     * The body (inside <body>..</body>, or the whole page) holds current listeners, status, peak
     * listeners, max listeners, unique listeners, bitrate and the song title, which may itself hold
     * commas.
     */
    private StreamMetadata parse(String page)
    {
        // The lowercase copy is used only to find the tags, so <BODY> matches too. The body is cut
        // from the original page, and without both tags in order the whole page is parsed.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        String body = (start >= 0 && end > start) ? page.substring(start + "<body>".length(), end) : page;
        // The limit of 7 keeps commas in the title: 3,1,10,100,5,128,Artist, Song splits into six
        // numbers and "Artist, Song".
        String[] fields = body.split(",", 7);
        // Fewer than seven fields, or a non-integer among the first six, ends in
        // NOT_A_STATUS_PAGE.
        if (fields.length == 7)
        {
            try
            {
                return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            }
            catch (NumberFormatException e)
            {
                // Falls through to the error below.
            }
        }
        errorCode = NOT_A_STATUS_PAGE;
        return null;
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, n);
            }
            // The whole body is buffered and then decoded as UTF-8; the stream is closed in every
            // case.
            return bytes.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata)
    {
        // A null result always comes with an error code, since every path that returns null sets
        // one first.
        if (metadata != null)
        {
            callback.onLoaded(metadata);
        }
        else
        {
            callback.onError(uri, errorCode);
        }
    }
}
