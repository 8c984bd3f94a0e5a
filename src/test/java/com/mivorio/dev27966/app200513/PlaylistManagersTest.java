package com.mivorio.dev27966.app200513;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The seven playlist managers through their own intents, with Audio19186's arrays, whose podcast
 * feed entry is served here at the address the arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
    /**
     * Package prefix shared by class names, intent actions, extras and preference file names.
     */
    private static final String P = "com.mivorio.dev27966.app200513.";
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * Two items, each with an enclosure. The tests expect an expansion with this feed to give six
     * tracks, the sixth titled Episode 2.
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><title>Audio19186 podcast</title>"
            + "<item><title>Episode 1</title><enclosure url=\"http://127.0.0.1:8080/audio19186/e1.mp3\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1:8080/audio19186/e2.mp3\"/></item>"
            + "</channel></rss>";
    /**
     * Each id names both a class Audio<id>_PlaylistManager and the action and broadcast prefix
     * Audio<id>.PlaylistManager. All seven are fed the Audio19186 arrays.
     */
    private static final String[] IDS = {"19186", "19315", "19316", "19589", "19590", "19591", "19592"};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast as its action's last word and its STATUS, e.g. "PLAYLIST_NOT_LOADED STALE".
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception
    {
        // The arrays name port 8080; another test run may hold it for a moment.
        for (int tries = 0; server == null; tries++)
        {
            try
            {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
            }
            catch (BindException e)
            {
                // tries starts at 0, so the bind is tried 101 times with 100 ms sleeps between
                // them, about ten seconds in all, before the BindException is rethrown and setUp
                // fails.
                if (tries == 100)
                {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // Only this path is served. The managers' expansion reads the podcast entry's feed from
        // here.
        server.createContext("/audio19186/feed.xml", exchange ->
        {
            // The length comes from the UTF-8 bytes, not the string, so the declared
            // Content-Length matches exactly what is written.
            byte[] feed = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String id : IDS)
        {
            // Five broadcast actions for each of seven managers, 35 in all, so a single receiver
            // hears every manager.
            for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            {
                filter.addAction(P + "Audio" + id + ".PlaylistManager.broadcast." + action);
            }
        }
        // A filter matches only when every category on the intent is in the filter. Adding DEFAULT
        // lets broadcasts that carry it through, and broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(X + "STATUS");
                String action = intent.getAction();
                // For example, action ...Audio19186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
                // with STATUS STALE is recorded as "PLAYLIST_NOT_LOADED STALE". Without a STATUS
                // extra, only the last word is kept.
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // stop(0) releases port 8080 at once, so the next test's setUp can bind it.
        server.stop(0);
    }

    private static Class<?> manager(String id) throws ClassNotFoundException
    {
        // Throws ClassNotFoundException for an id with no manager class.
        return Class.forName(P + "Audio" + id + "_PlaylistManager");
    }

    private static Intent intent(String id, String action, String fileName) throws ClassNotFoundException
    {
        // An explicit intent: the action, no data, and the manager class as its component. The
        // file name travels as an extra and may be null, as it is for CANCEL.
        return new Intent(P + "Audio" + id + ".PlaylistManager.action." + action, null,
                RuntimeEnvironment.getApplication(), manager(id)).putExtra(X + "FILENAME", fileName);
    }

    private static Intent expand(String id, boolean save) throws ClassNotFoundException
    {
        // All four array ids are Audio19186's, whatever the id. save sets SAVE_AFTER_EXPANDING,
        // which the last test expects to add a PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED.
        return intent(id, "EXPAND", "Audio" + id + "_playlist.json")
                .putExtra(X + "FILES_RES_ID", R.array.Audio19186_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio19186_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio19186_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio19186_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", save);
    }

    /**
     * The shell a screen puts in its manager's slot before an expansion.
     */
    private static void putShell(String id) throws ReflectiveOperationException
    {
        // Empty arrays give a playlist with no tracks, carrying only the id and folder name.
        // setCurrentPlaylist is static, so it is invoked with a null receiver.
        Playlist shell = new Playlist.PlaylistBuilder(P + "Audio" + id, "Audio19186/playlist_2").addTracks(
                new String[0], new String[0], new String[0], new String[0]).build();
        manager(id).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, shell);
    }

    private static Playlist current(String id) throws ReflectiveOperationException
    {
        return (Playlist) manager(id).getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    /**
     * Handles intent in a new manager and tells the broadcasts it sent.
     */
    @SuppressWarnings("unchecked")
    private List<String> handle(Intent intent) throws ClassNotFoundException
    {
        // A fresh service is built on every call, so nothing carries over in the instance. Between
        // calls, only the static playlist slot, the preferences and saved files persist.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(
                (Class<IntentService>) Class.forName(intent.getComponent().getClassName()), intent);
        // handleIntent runs onHandleIntent on the test thread, so the work is finished when it
        // returns.
        controller.create().handleIntent();
        controller.destroy();
        // LocalBroadcastManager delivers through the main looper. Idling it here is what puts the
        // sent broadcasts into the list.
        shadowOf(Looper.getMainLooper()).idle();
        // The list is copied and then cleared, so the next handle() starts empty and returns only
        // its own broadcasts.
        List<String> heard = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return heard;
    }

    private String status(String id)
    {
        // Mode 0 is MODE_PRIVATE. The result is null if the manager never wrote a STATUS.
        return context.getSharedPreferences(P + "Audio" + id + ".PlaylistManager", 0).getString("STATUS", null);
    }

    @Test
    public void eachManagerExpandsSavesAndLoads() throws Exception
    {
        for (String id : IDS)
        {
            putShell(id);
            assertEquals(id, Collections.singletonList("PLAYLIST_EXPANDED"), handle(expand(id, false)));
            assertEquals(id, "EXPANDED", status(id));
            // The shell had no tracks, so all six come from the expansion.
            assertEquals(id, 6, current(id).size());
            assertEquals(id, "Episode 2", current(id).getItem(5).title);

            assertEquals(id, Collections.singletonList("PLAYLIST_SAVED"), handle(intent(id, "SAVE", "Audio" + id + "_playlist.json")));
            // The cast makes null the single argument. A bare null would be taken as a null
            // argument array, meaning no arguments at all, and invoke would reject the count.
            manager(id).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Object) null);
            // With the slot emptied, the LOAD must read the file SAVE just wrote.
            assertEquals(id, Collections.singletonList("PLAYLIST_LOADED"), handle(intent(id, "LOAD", "Audio" + id + "_playlist.json")));
            // The status is EXPANDED after an expansion and FRESH after a load from a file.
            assertEquals(id, "FRESH", status(id));
            assertEquals(id, 6, current(id).size());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aMissingOrStaleFileIsNotLoadedAndNoNameOrACancelIsAnError() throws Exception
    {
        for (String id : IDS)
        {
            String fileName = "Audio" + id + "_playlist.json";
            // No file exists yet, so LOAD reports NOT_FOUND.
            assertEquals(id, Collections.singletonList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(intent(id, "LOAD", fileName)));
            putShell(id);
            // The file is written directly through PlaylistFile, not through the manager, so it
            // exists with a save time.
            new Playlist.PlaylistFile(current(id)).save(context, fileName);
            // Waiting 5 ms makes the file older than the 1 ms MAX_AGE given next, so STALE does
            // not depend on timing.
            Thread.sleep(5);
            assertEquals(id, Collections.singletonList("PLAYLIST_NOT_LOADED STALE"),
                    handle(intent(id, "LOAD", fileName).putExtra(X + "MAX_AGE_MILLISECS", 1L)));
            // An empty file name is expected to give an ERROR broadcast with ERROR_LOADING, not
            // NOT_FOUND.
            assertEquals(id, Collections.singletonList("ERROR ERROR_LOADING"), handle(intent(id, "LOAD", "")));

            // The service is created with the LOAD intent but not yet handled.
            IntentServiceController<?> controller = Robolectric.buildIntentService(
                    (Class<IntentService>) manager(id), intent(id, "LOAD", fileName)).create();
            // CANCEL reaches onStartCommand before the queued LOAD runs, so handling that LOAD is
            // expected to report CANCELLED_LOADING.
            controller.get().onStartCommand(intent(id, "CANCEL", null), 0, 1);
            controller.handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            // handle() is not used here, so broadcasts is read and cleared directly.
            assertEquals(id, Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts);
            broadcasts.clear();
        }
    }

    /**
     * A download's PLAY of a playlist that the service doesn't hold and that isn't saved yet: the
     * load finds no file, the screen expands, and the load sent once more plays the track.
     */
    @Test
    public void playOfAPlaylistTheServiceDoesntHoldPlaysItOnceItsManagerHasIt() throws Exception
    {
        // Gives the shadow player a known source at track 3's URL: 1000 ms long, with no
        // preparation delay. Without it, the shadow would not accept that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8080/audio19186/track3.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        // Wrapped in a PendingIntent and sent with PLAY, so the service can fire the load itself
        // when it does not hold the playlist.
        Intent load = Audio19186_PlaylistManager.buildLoadIntent(context, "Audio19186_playlist.json");
        // TRACK_INDEX 2 is the third track, whose title "Track 3" is checked at the end.
        service.onStartCommand(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", P + "Audio19186")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio19186_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Track 3")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)), 0, 1);
        // The started service is the load the service fired. With no saved file, it reports
        // NOT_FOUND.
        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED NOT_FOUND"),
                handle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));

        putShell("19186");
        // With save on, the expansion sends EXPANDED and then SAVED, in that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand("19186", true)));
        // A second load has been started, the one sent again. The file now exists, so it loads and
        // the service can play.
        assertEquals(Collections.singletonList("PLAYLIST_LOADED"),
                handle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));

        assertEquals("Track 3", service.getCurrentItem().title);
        // PLAY is expected to have gone through once the playlist arrived, without a second PLAY
        // intent.
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        controller.destroy();
    }
}
