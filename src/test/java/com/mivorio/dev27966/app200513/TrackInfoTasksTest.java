/*
 * Checks three background lookups. A local JDK HttpServer plays the Shoutcast status host, and
 * Robolectric's shadow MediaMetadataRetriever supplies tags keyed by data source. Each task is
 * executed and waited on, then the main looper is drained so its callback runs. The callback
 * writes its argument into a one-slot array that the assertions read.
 */
package com.mivorio.dev27966.app200513;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
    /**
     * Set by serve() and stopped after each test, so a failed assertion does not leave the port
     * bound.
     */
    private HttpServer server;

    @After
    public void stopServer()
    {
        if (server != null)
        {
            server.stop(0);
        }
    }

    @Test
    public void shoutcastTaskReadsTheStatusPage() throws Exception
    {
        StreamMetadata metadata = (StreamMetadata) lookUp(serve("<html><body>3,1,9,100,2,128,Artist, Song</body></html>"))[0];
        // The body splits into six numbers in order: current 3, status 1, peak 9, max 100, unique
        // 2, bitrate 128. The rest becomes the title, and its own comma survives, so splitting
        // stops after the sixth field.
        assertArrayEquals(new int[]{3, 1, 9, 100, 2, 128}, new int[]{metadata.currentListeners, metadata.status,
                metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners, metadata.bitrate});
        assertEquals("Artist, Song", metadata.getStreamTitle());
    }

    @Test
    public void shoutcastTaskReportsWhatFailed() throws Exception
    {
        String notStatus = serve("<html><body>not a status page</body></html>");
        // A reachable page that is not a status line gives code -1.
        assertArrayEquals(new Object[]{notStatus, -1}, lookUp(notStatus));
        server.stop(0);
        String noPage = serve(null);
        // With no /7.html context the server answers 404, which gives -3.
        assertArrayEquals(new Object[]{noPage, -3}, lookUp(noPage));
        server.stop(0);
        // The same URI once the server is down: the connection fails, which gives -2.
        assertArrayEquals(new Object[]{noPage, -2}, lookUp(noPage));
    }

    @Test
    public void assetTaskReadsTheTags() throws Exception
    {
        File file = File.createTempFile("track", ".mp3");
        // 100 zero bytes; their content does not matter, because the shadow retriever answers by
        // data source rather than by decoding.
        Files.write(file.toPath(), new byte[100]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        // For this key to match, the task must give the retriever the descriptor with offset 0 and
        // length 100.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        final TrackInfo[] got = new TrackInfo[1];
        run(new AssetInfoTask(new TrackInfoCallback()
        {
            @Override
            public void onTrackInfo(TrackInfo trackInfo)
            {
                got[0] = trackInfo;
            }
        }).execute(afd));
        assertArrayEquals(new String[]{"Artist", "Album", "2001"},
                new String[]{got[0].artist, got[0].album, got[0].year});
    }

    @Test
    public void httpTaskReadsTheTagsOrReportsNull() throws Exception
    {
        // Port 1 is never contacted; the shadow retriever answers registered URLs without network
        // access.
        String url = "http://127.0.0.1:1/track.mp3";
        String bad = "http://127.0.0.1:1/bad.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        // A registered exception makes setDataSource on this URL throw, and the task must then
        // report null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
        assertEquals("Artist", readTags(url).artist);
        assertNull(readTags(bad));
    }

    private TrackInfo readTags(String url) throws Exception
    {
        // Seeded with a non-null TrackInfo, so a null result proves the callback ran with null
        // rather than never ran.
        final TrackInfo[] got = {new TrackInfo(new MediaMetadataRetriever())};
        run(new HttpMetadataTask(new TrackInfoCallback()
        {
            @Override
            public void onTrackInfo(TrackInfo trackInfo)
            {
                got[0] = trackInfo;
            }
        }).execute(url));
        return got[0];
    }

    /**
     * Starts a server whose /7.html answers with the page (none: 404) and returns a stream URI on it.
     */
    private String serve(final String page) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        if (page != null)
        {
            server.createContext("/7.html", new HttpHandler()
            {
                @Override
                public void handle(HttpExchange exchange) throws IOException
                {
                    byte[] body = page.getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
            });
        }
        server.start();
        // Only /7.html is served and /stream never is, so the task must derive the status page
        // from the stream's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * Returns {metadata} or {uri, code}.
     */
    private Object[] lookUp(String uri) throws Exception
    {
        // One slot that the anonymous callback can write to. It stays null if neither callback
        // runs, which fails the callers' comparisons.
        final Object[][] got = new Object[1][];
        run(new ShoutcastInfoTask(new ShoutcastInfoTask.LoadCallback()
        {
            @Override
            public void onLoaded(StreamMetadata metadata)
            {
                got[0] = new Object[]{metadata};
            }

            @Override
            public void onError(String uri, int code)
            {
                got[0] = new Object[]{uri, code};
            }
        }).execute(uri));
        return got[0];
    }

    private static void run(AsyncTask<?, ?, ?> task) throws Exception
    {
        // Waits up to ten seconds for the background work, then idles the main looper, where the
        // task's completion callback is posted.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
