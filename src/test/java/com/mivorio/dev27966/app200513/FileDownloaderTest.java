/*
 * Tests FileDownloader by calling its onHandleIntent directly on the test thread against a local
 * HTTP server. The server answers with a body of seeded random bytes, a Content-Type that a test
 * can change, and records the Accept header it received. A receiver keeps the whole broadcast
 * intents so tests can read the progress extras. actions() idles the main looper, checks that
 * every broadcast carries the request's index file name back, and returns the actions' last words.
 */
package com.mivorio.dev27966.app200513;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    private static final String P = "com.mivorio.dev27966.app200513.";
    private static final String B = P + "FileDownloader.broadcast.";

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One full 2097152-byte step plus 1000 bytes, so the download reports progress twice: at
     * 2097152 and at 2098152.
     */
    private final byte[] body = new byte[2097152 + 1000];
    private String type = "audio/mpeg";
    /**
     * Written on the server's thread and read on the test thread.
     */
    private volatile String accepted;
    private HttpServer server;
    private final File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.mp3");

    @Before
    public void setUp() throws Exception
    {
        // A fixed seed gives the same body on every run.
        new Random(1).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            accepted = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try(OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for(String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
        {
            filter.addAction(B + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private Intent request()
    {
        // The request names the URL, the target file, the Accept header to send, the MIME types to
        // refuse and the index file to echo back.
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3")
                .putExtra(P + "extra.TO_PATH", target.getPath())
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")))
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "index.dat");
    }

    private List<String> actions()
    {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for(Intent i : broadcasts)
        {
            // Every broadcast echoes the index file name from the request.
            assertEquals("index.dat", i.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
            actions.add(i.getAction().substring(B.length()));
        }
        return actions;
    }

    @Test
    public void downloadWritesFileAndReportsProgressPerBuffer() throws Exception
    {
        Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(request());

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals("audio/*", accepted);
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        // The first progress extra is one full step, and the second one reaches the whole length,
        // which equals the total.
        assertEquals(2097152, broadcasts.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(body.length, broadcasts.get(2).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(body.length, broadcasts.get(2).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // DOWNLOADED reports the target's absolute path.
        assertEquals(target.getAbsolutePath(), broadcasts.get(3).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void unacceptableContentTypeEndsInError()
    {
        // The type carries a charset parameter, yet it is still refused as text/html.
        type = "text/html; charset=utf-8";
        Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(request());

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        // The refused body is never written to the target.
        assertFalse(target.exists());
    }

    @Test
    public void cancelWithNoExtrasIsNoDownloadAndLeavesTheNextOne()
    {
        // With nothing running, the cancel sends nothing and the next request is still downloaded.
        FileDownloader d = Robolectric.buildIntentService(FileDownloader.class).create().get();
        Intent c = new Intent(P + "FileDownloader.action.CANCEL", null, RuntimeEnvironment.getApplication(), FileDownloader.class);
        d.onStartCommand(c, 0, 1);
        d.onHandleIntent(c);
        // Only this request's broadcasts appear, so the cancel added none of its own.
        d.onHandleIntent(request());
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
    }
}
