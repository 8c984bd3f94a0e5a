/*
 * Tests AudioCacheService under Robolectric against a local HTTP server that answers every path
 * with the same short audio body. A receiver records each cache broadcast by the last word of its
 * action. Robolectric only records started services, so run() drains them by hand: intents for the
 * cache service go to its onStartCommand, intents for AudioService are only collected as
 * autoplays, and every other service is built as an IntentService and handled synchronously. setUp
 * binds a fresh service for each test, and tearDown stops the server, destroys the service and
 * passes null to putCache for each index name the tests use. A request under /held/ blocks until
 * the test releases it, so a download can be cancelled while it is running.
 */
package com.mivorio.dev27966.app200513;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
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
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix shared by the app's class names, actions and extras.
     */
    private static final String P = "com.mivorio.dev27966.app200513.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Served for every request; downloaded files are compared with it byte for byte.
     */
    private final byte[] body = "a second of audio".getBytes();
    private final List<String> broadcasts = new ArrayList<>();
    /** Services started for the app's player: the autoplay intents fired. */
    private final List<Intent> played = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cuts the shared prefix, so a broadcast is kept as e.g. "DOWNLOADED", in order of
            // arrival, and tests can compare whole sequences.
            broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Autoplay intent handed to the service; when it fires it shows up in run() as a started
     * AudioService with the PLAY action.
     */
    private PendingIntent play;
    /** A request under /held/ waits for release, as a slow download does. */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Counted down by the test to let a held request answer; the handler waits at most 10 seconds,
     * so a test that never releases cannot block the server indefinitely.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception
    {
        // Runs AsyncTask work inline on the calling thread, so the service's background tasks
        // finish before the next step of a test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            if(exchange.getRequestURI().getPath().startsWith("/held/"))
            {
                // Signals the test that the held download has reached the server, before blocking
                // on release.
                requested.countDown();
                try
                {
                    release.await(10, TimeUnit.SECONDS);
                }
                catch(InterruptedException ignored)
                {
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try(OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for(String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR"})
        {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Added so that broadcasts carrying the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        play = PendingIntent.getService(app, 1, new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), 0);
        bind();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
        // The service is destroyed first, so the index names are cleared only after the service is
        // done with them.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for(String name : new String[]{"audio_cache.dat", "a.dat", "b.dat"})
        {
            AudioCacheService.putCache(name, null);
        }
    }

    /** Creates the service and binds it as the screens do. */
    private void bind()
    {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Tests call the service's methods directly through the reference held by its binder,
        // instead of going through intents.
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Starts the cache service as a screen's menu does. */
    private void start(String action, String uri)
    {
        // Every start asks for autoplay with the PLAY intent, so tests can count how many
        // downloads actually fired it.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
    }

    /**
     * Robolectric only records started services: runs each (the cache service, the downloader, the
     * loader, saver and updater) and delivers the broadcasts, until none is left.
     */
    private void run() throws Exception
    {
        // onHandleIntent is protected in IntentService, so it is reached by reflection.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Idling first delivers anything already posted before the started services are polled.
        shadowOf(Looper.getMainLooper()).idle();
        // Handling one service may start others, such as the downloader and then the saver; the
        // loop ends only when none is left.
        for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            String name = intent.getComponent().getClassName();
            if(name.equals(P + "AudioService"))
            {
                played.add(intent);
            }
            else if(name.equals(AudioCacheService.class.getName()))
            {
                // The startId is always 1, because these tests never check which start the service
                // stops for.
                service.onStartCommand(intent, 0, 1);
            }
            else
            {
                // Each intent gets a new IntentService instance, built with that intent and
                // created, and its handler runs synchronously on the test thread.
                handle.invoke(Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
                        .create().get(), intent);
            }
            // Delivers the broadcasts from this step and lets posted work start further services
            // before the next poll.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadPlaysAnswersFromTheCacheAndDeletes() throws Exception
    {
        String uri = url("a.mp3");
        start("DOWNLOAD", uri);
        run();
        // The file path is taken from the service after the download, so the test follows wherever
        // the index put the file.
        File file = new File(service.getFilePath(uri));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(P + "audio.action.PLAY", played.get(0).getAction());

        // The same URI again is answered from the cache: it broadcasts ALREADY_IN_CACHE and the
        // service leaves the foreground.
        start("DOWNLOAD", uri);
        run();
        assertTrue(shadowOf(service).isForegroundStopped());

        start("DELETE", uri);
        run();
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"), broadcasts);
        // Both downloads asked to autoplay, but the PLAY intent fired only once in total.
        assertEquals(1, played.size());
    }

    @Test
    public void refusedDownloadLeavesNoNotification() throws Exception
    {
        // Static flag, restored in finally so that a failed assertion cannot leave downloads
        // refused for the tests that follow.
        CachePreferences.downloadAllowed = false;
        try
        {
            assertFalse(service.download(url("a.mp3")));
        }
        finally
        {
            CachePreferences.downloadAllowed = true;
        }
        // The refusal happens before any service is started or any foreground notification is
        // posted.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void oldIndexIsMergedAndTheIndexSurvivesARestart() throws Exception
    {
        String uri = url("old.mp3");
        // Builds an index under the old file name with one pinned URI that has no file, and saves
        // it.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setPinned(uri, true);
        old.save(app, "Audio19186_cache.dat");
        service.select("audio_cache.dat");
        // Merges the old index into the selected one; after the drain the old file is gone.
        service.mergeAndDelete("Audio19186_cache.dat");
        run();
        assertFalse(app.getFileStreamPath("Audio19186_cache.dat").exists());

        controller.destroy();
        run();
        // Drops the in-memory index after a restart, so the next select has to read it back from
        // the saved file.
        AudioCacheService.putCache("audio_cache.dat", null);
        bind();
        service.select("audio_cache.dat");
        run();
        // The merged pinned URI survived the restart through the saved index.
        assertTrue(service.isCached(uri));
        // No index yet at the first select: its load reports an error.
        assertEquals(Arrays.asList("ERROR", "LOADED", "LOADED"), broadcasts);
    }

    @Test
    public void downloadForAnEarlierIndexIsRecordedThere() throws Exception
    {
        String uri = url("a.mp3");
        service.select("a.dat");
        // Started while a.dat is selected, but run() only after switching to b.dat, so the
        // download finishes under a different index.
        service.startDownload(uri, false, true, play);
        service.select("b.dat");
        run();
        // The result is read from a.dat's saved file: the download was recorded in the index it
        // started under, not in b.dat.
        assertTrue(AudioCacheMap.load(app, "a.dat").isCached(uri));
        assertFalse(service.isDownloaded(uri));
        assertEquals(1, played.size());
    }

    /**
     * Downloads x and then y through one FileDownloader, whose worker takes its requests one at a
     * time as on a device; cancels one of them while x runs and y waits, and waits for both to end.
     */
    private void downloadBothCancelling(String x, String y, String cancelled) throws Exception
    {
        // One downloader instance receives all the intents, so its worker queues them in order, as
        // it would on a device.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        int startId = 0;
        service.download(x);
        service.download(y);
        // Hands the two download intents to the downloader with increasing startIds.
        for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            downloader.get().onStartCommand(intent, 0, ++startId);
        }
        // Once the held request has reached the server, x is running and y is waiting in the
        // queue.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        service.cancelDownload(cancelled);
        // cancelDownload started a cancel intent; it goes to the same downloader and queues behind
        // x and y.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
        release.countDown();
        // IntentService calls stopSelf with each handled startId, so reaching the last one means
        // all three intents were handled; the wait gives up after 10 seconds.
        for(long end = System.currentTimeMillis() + 10000; shadowOf(downloader.get()).getStopSelfId() < startId && System.currentTimeMillis() < end; )
        {
            Thread.sleep(10);
        }
        // Delivers the broadcasts the worker posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        downloader.destroy();
    }

    @Test
    public void cancelOfAWaitingDownloadSkipsIt() throws Exception
    {
        String x = url("held/x.mp3");
        String y = url("y.mp3");
        downloadBothCancelling(x, y, y);

        assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(x)).toPath()));
        // The waiting download was skipped: it is marked CANCELLED, it has no file, and only x
        // reported DOWNLOADED.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(y).state);
        assertFalse(new File(service.getFilePath(y)).exists());
        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts);
    }

    @Test
    public void cancelOfTheRunningDownloadLetsTheWaitingOneGoOn() throws Exception
    {
        String x = url("held/x.mp3");
        String y = url("y.mp3");
        downloadBothCancelling(x, y, x);

        // Cancelling the running download leaves it CANCELLED with no file, while the waiting one
        // still completes.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(x).state);
        assertFalse(new File(service.getFilePath(x)).exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(y).state);
        assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(y)).toPath()));
        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts);
    }
}
