/*
 * Streams the body of one HTTP GET into a file in fixed-size chunks. The callback supplies the
 * chunk size, receives the Content-Length and a running byte count after each chunk, and can stop
 * the transfer by returning true. The connection is disconnected on every exit once it is opened.
 */
package com.mivorio.dev27966.app200513;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches one URL with an HTTP GET into a file, for FileDownloader.
 */
final class HttpDownloader
{
    interface DownloadCallback
    {
        /** Called after each buffer written with the bytes read so far; true cancels the download. */
        boolean onProgress(long readBytes);

        /** Bytes read between two progress reports; asked once, after setTotalBytes. */
        int getBufferSize();

        /** The answer's Content-Length, -1 when the server does not tell it. */
        void setTotalBytes(long total);
    }

    private HttpDownloader()
    {
    }

    /**
     * Writes the body of src to dest. An answer whose media type is in unacceptableMimeTypes (an HTML
     * error page, say) fails with an IOException before dest is touched. A download that fails or is
     * cancelled while writing leaves no partial file behind.
     */
    static void download(String src, File dest, String accept, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
        if(accept != null)
        {
            connection.setRequestProperty("Accept", accept);
        }
        // getInputStream sends the request and throws for an HTTP error status, so an error body
        // never reaches the file.
        try(InputStream in = connection.getInputStream())
        {
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, lower-cased: "Text/HTML;
            // charset=utf-8" is checked as "text/html". The entries of the set must be lower-case
            // to match.
            if(type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
            {
                throw new IOException("Unacceptable content type " + type + " from " + src);
            }
            // getContentLength returns -1 when the length is unknown and also when it exceeds the
            // int range.
            callback.setTotalBytes(connection.getContentLength());

            boolean complete = false;
            try(OutputStream out = new FileOutputStream(dest))
            {
                byte[] buffer = new byte[callback.getBufferSize()];
                long readBytes = 0;
                int n = 0;
                while(n != -1)
                {
                    int filled = 0;
                    // Fills the whole buffer before writing, because read may return fewer bytes
                    // than asked. With an 8192-byte buffer and reads of 3000 bytes, three reads
                    // (3000, 3000, 2192) make one report at 8192. When read returns -1, n stays -1
                    // and ends the outer loop after the last partial chunk.
                    while(filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) != -1)
                    {
                        filled += n;
                    }
                    if(filled > 0)
                    {
                        out.write(buffer, 0, filled);
                        readBytes += filled;
                        if(callback.onProgress(readBytes))
                        {
                            // Returning here leaves complete false, so the finally below deletes
                            // the partial file.
                            return;
                        }
                    }
                }
                complete = true;
            }
            finally
            {
                // Reached on cancel or on any exception while reading or writing. The output
                // stream is already closed by try-with-resources when this runs.
                if(!complete)
                {
                    //noinspection ResultOfMethodCallIgnored
                    dest.delete();
                }
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
