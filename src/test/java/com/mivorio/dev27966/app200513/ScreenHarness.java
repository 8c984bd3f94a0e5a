package com.mivorio.dev27966.app200513;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the screens as the device would: a server on 127.0.0.1:8080 serves what the playlists
 * name (feeds, the remote tracks, a SHOUTcast 7.html), every source plays for a second, the
 * started services are run as they are started, and the bound services are bound.
 */
final class ScreenHarness
{
    static final String P = "com.mivorio.dev27966.app200513.";

    final Application app = RuntimeEnvironment.getApplication();
    final HttpServer server;
    /** Requests served, by path. */
    final Map<String, AtomicInteger> served = new HashMap<>();
    /**
     * One instance each, made in the constructor. Every start intent that pump routes to these
     * services reaches these same objects.
     */
    final AudioService audio;
    final AudioCacheService cache;
    /**
     * Shared by both services and incremented before each delivery, so start ids begin at 1 and
     * never repeat.
     */
    private int startId;
    /** The screens opened, stopped at the end so that none hears the next test's broadcasts. */
    private final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    ScreenHarness() throws Exception
    {
        server = bind();
        // The context "/" matches every path, so any URL a playlist names gets a 200.
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            // computeIfAbsent creates the counter on the first request to a path, so the first hit
            // counts as 1.
            served.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = body(path).getBytes("UTF-8");
            // .mp3 paths are sent as audio/mpeg. Everything else, feeds included, is sent as
            // text/html.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Every source gets the same info: 1000 ms long, with a 100 ms preparation delay, so any
        // URL can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 100));
        // AsyncTasks run at once on the calling thread, so their results are in place when the
        // triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.putCache(AudioCacheMap.SHARED_FILE, null);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binds to AudioService get audio's binder. Binds to the cache with its START intent get
        // cache's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    private static HttpServer bind() throws Exception
    {
        // The playlists name port 8080; another test run may hold it for a moment.
        for (int tries = 0; ; tries++)
        {
            try
            {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
            }
            catch (BindException e)
            {
                // tries starts at 0, so there are 101 attempts, 100 ms apart, about ten seconds,
                // before the BindException is rethrown.
                if (tries == 100)
                {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static String body(String path)
    {
        if (path.endsWith("/feed.xml"))
        {
            String base = "http://127.0.0.1:8080" + path.replace("feed.xml", "");
            return "<rss version=\"2.0\"><channel><title>Podcast</title>"
                    + "<item><title>Episode 1</title><description>First</description><enclosure url=\"" + base + "e1.mp3\"/></item>"
                    + "<item><title>Episode 2</title><description>Second</description><enclosure url=\"" + base + "e2.mp3\"/></item>"
                    + "</channel></rss>";
        }
        // /7.html gets a fixed comma-separated line in an HTML body.
        if (path.equals("/7.html"))
        {
            return "<html><body>12,1,30,100,9,128,Night Song</body></html>";
        }
        // Any other path, tracks included, gets a short text naming the path.
        return "audio bytes of " + path;
    }

    /**
     * Opens the screen from the home screen, as a person would, and lets it settle.
     */
    <T extends Activity> ActivityController<T> open(Class<T> screen)
    {
        // A new home screen is built on each call.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.screens);
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        // The row position is the class name's index in home_screen_classes, so the screen must be
        // listed there.
        int position = java.util.Arrays.asList(classes).indexOf(screen.getName());
        list.performItemClick(list.getChildAt(position), position, position);
        Intent started = shadowOf(home).getNextStartedActivity();
        shadowOf(home).getNextStartedActivityForResult(); // the same start, as recorded for a result
        // The recorded intent is passed on, so the screen sees the extras home gave it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        opened.add(controller);
        pump();
        return controller;
    }

    /**
     * Runs what was started until nothing more is: services get their intents, the main looper
     * its messages.
     */
    @SuppressWarnings("unchecked")
    void pump()
    {
        // Idling first processes messages posted before any service is started.
        shadowOf(Looper.getMainLooper()).idle();
        // Handling an intent may start further services, so the loop runs until none remain.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
            {
                audio.onStartCommand(intent, 0, ++startId);
            }
            else if (name.equals(AudioCacheService.class.getName()))
            {
                cache.onStartCommand(intent, 0, ++startId);
            }
            else
            {
                try
                {
                    // Any other component is taken to be an IntentService. A fresh one is built
                    // for each intent, as the platform would.
                    IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(
                            (Class<? extends IntentService>) Class.forName(name), intent);
                    service.create().handleIntent();
                    service.destroy();
                }
                catch (ClassNotFoundException e)
                {
                    // An unknown class name fails the test.
                    throw new AssertionError(e);
                }
            }
            // Idling after each intent delivers its broadcasts before the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the players run for the given time.
     */
    void play(long millis)
    {
        // idleFor moves the main looper's clock, so delayed messages due within millis fire. pump
        // then runs any services they started.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }

    static void click(Activity screen, int id)
    {
        screen.findViewById(id).performClick();
    }

    static PlaylistAdapter list(Activity screen)
    {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    static void menu(Activity screen, int id)
    {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
    }

    static View rowView(Activity screen, int position)
    {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // measure(0, 0) is UNSPECIFIED in both directions. A 2000 px tall layout makes enough rows
        // exist for findViewHolderForAdapterPosition to return a holder.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Lays the list out a few rows high: the first row fully shown.
     */
    static int firstRow(Activity screen)
    {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        // At 150 px only the first rows fit, so the result shows which row the list is scrolled
        // to.
        recycler.layout(0, 0, 480, 150);
        return ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    void row(Activity screen, int position)
    {
        rowView(screen, position).performClick();
        pump();
    }

    /**
     * Long-presses the row: the titles of the context menu that opens.
     */
    static List<String> rowMenu(Activity screen, int position)
    {
        rowView(screen, position).performLongClick();
        // The context menu shows as an AlertDialog whose list items are MenuItems.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
        {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /**
     * Long-presses the row and taps the item of that title in its menu; pump lets it all run.
     */
    void choose(Activity screen, int position, String title, boolean pump)
    {
        int index = rowMenu(screen, position).indexOf(title);
        // The index comes from the titles, so an item is chosen by its title, not its place in the
        // menu.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        if (pump)
        {
            pump();
        }
    }

    /**
     * Long-presses the row, taps the item of that title in its menu and lets it all run: the
     * dialog shown then.
     */
    Dialog choose(Activity screen, int position, String title)
    {
        choose(screen, position, title, true);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Asks for row 0's track info with its fetch held back, rotates the screen, whose playlist is
     * then still to load, and shows the progress dialog again as the platform restores it: the
     * dialog shown once it has all run.
     */
    Dialog trackInfoRestoredBeforeThePlaylist(ActivityController<? extends Activity> controller)
    {
        // An executor that drops tasks, so the track info fetch never runs. Runnable::run is
        // restored before recreate, so the recreated screen's own work runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        choose(controller.get(), 0, "Track info", false);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        controller.get().showDialog(3);
        pump();
        return ShadowDialog.getLatestDialog();
    }

    static String rowState(Activity screen, int position)
    {
        return ((TextView) rowView(screen, position).findViewById(R.id.track_row_state)).getText().toString();
    }

    static String shared(Activity screen)
    {
        // The next started activity must be an ACTION_SEND. Its text extra is returned.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    void ok()
    {
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        pump();
    }

    /**
     * The storage permission is asked for with that request code, and granted.
     */
    static void grant(Activity screen, int requestCode)
    {
        assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
        // 0 is PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
    }

    void close()
    {
        // Screens already destroyed are left alone. The rest go through pause, stop and destroy,
        // in that order.
        for (ActivityController<?> controller : opened)
        {
            if (!controller.get().isDestroyed())
            {
                controller.pause().stop().destroy();
            }
        }
        audio.onDestroy();
        cache.onDestroy();
        // Frees port 8080 for the next harness.
        server.stop(0);
    }
}
