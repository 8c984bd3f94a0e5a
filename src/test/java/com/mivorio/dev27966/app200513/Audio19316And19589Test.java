/*
 * Parameterised Robolectric tests that run the same scenarios against three screens. Each row of
 * screens() gives a screen class, its asset folder, whether a feed expands its playlist, and the
 * toast expected from an empty progress dialog. The constructor derives the feed path, the remote
 * track's URL, the playlist manager's name and the row count from those values. That lets one test
 * body assert on every screen, branching only on expandable. Each test builds a fresh
 * ScreenHarness and closes it afterwards.
 */
package com.mivorio.dev27966.app200513;

import static com.mivorio.dev27966.app200513.ScreenHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of Audio19316 (a playlist with a podcast feed), Audio19315 (written as Audio19316, with
 * a fixed playlist) and Audio19589 (a fixed playlist), through each screen as the home screen
 * starts it. All do them alike.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio19316And19589Test
{
    /**
     * The name pattern puts the screen class into each run's name, so a failure shows which screen
     * it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return Arrays.asList(new Object[][]{
            {Audio19316.class, "Audio19316/playlist_8", true, "There is no track to get info for"},
            {Audio19315.class, "Audio19315/playlist_7", false, "There is no track to get info for"},
            {Audio19589.class, "Audio19589/playlist_3", false, "Unable to get the track info"}});
    }

    private final Class<? extends Activity> screenClass;
    /**
     * The asset folder holding the screen's bundled tones. It is also expected as the ringtone
     * service's folder extra.
     */
    private final String folder;
    /**
     * True only for the screen with a feed. It decides the row count, whether Refresh is offered,
     * and whether SAVE and LOAD are expected.
     */
    private final boolean expandable;
    /** What the screen toasts when its progress dialog finds no track to ask about. */
    private final String noTrackToast;
    /**
     * The path on the local server, from the lowercased class name: Audio19316 gives
     * /audio19316/feed.xml.
     */
    private final String feed;
    /**
     * The remote row's URL. It is the feed path with feed.xml swapped for track3.mp3, put after
     * the local server's origin.
     */
    private final String track3;
    /** The playlist manager's name: its action prefix and status preferences. */
    private final String manager;
    /**
     * Six with the feed's two episodes, four without.
     */
    private final int rows;
    private ScreenHarness harness;

    public Audio19316And19589Test(Class<? extends Activity> screenClass, String folder, boolean expandable,
            String noTrackToast)
    {
        this.screenClass = screenClass;
        this.folder = folder;
        this.expandable = expandable;
        this.noTrackToast = noTrackToast;
        feed = "/" + screenClass.getSimpleName().toLowerCase() + "/feed.xml";
        track3 = "http://127.0.0.1:8080" + feed.replace("feed.xml", "track3.mp3");
        manager = ScreenHarness.P + screenClass.getSimpleName() + ".PlaylistManager";
        // Two tones, a remote file and a live stream; the feed brings two episodes.
        rows = expandable ? 6 : 4;
    }

    @Before
    public void setUp() throws Exception
    {
        harness = new ScreenHarness();
    }

    @After
    public void tearDown()
    {
        harness.close();
    }

    private Activity open()
    {
        return harness.open(screenClass).get();
    }

    private int served(String path)
    {
        // A path that was never requested has no entry, so the new counter reads it as 0. The
        // fixed-playlist screens rely on this because their feed is never fetched.
        return harness.served.getOrDefault(path, new AtomicInteger()).get();
    }

    private static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Selects by id with a bare RoboMenuItem, then pumps. Being a member method, it shadows
     * ScreenHarness.menu for every call in this class.
     */
    private void menu(Activity screen, int id)
    {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        harness.pump();
    }

    @Test
    public void opensWithItsPlaylistListedAndAnExpandedOneSaved()
    {
        ActivityController<? extends Activity> first = harness.open(screenClass);
        assertEquals(rows, list(first.get()).getItemCount());
        if (expandable)
        {
            // Only the feed screen has episodes after the four fixed rows.
            assertEquals("Episode 1", ((AudioItem) list(first.get()).getItem(4)).title);
        }
        first.pause().stop().destroy();
        harness.pump();

        assertEquals(rows, list(open()).getItemCount());
        // A fixed playlist never fetches the feed. The feed screen fetched it once, and then
        // loaded its saved list.
        assertEquals(expandable ? 1 : 0, served(feed));
    }

    @Test
    public void refreshIsOfferedForTheFeedAndExpandsItAgain()
    {
        Activity screen = open();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Refresh is in the options menu exactly when the screen has a feed.
        assertEquals(expandable, refresh != null);
        if (expandable)
        {
            screen.onOptionsItemSelected(refresh);
            harness.pump();
            // Two fetches: the opening expansion and the refresh.
            assertEquals(2, served(feed));
            assertEquals(rows, list(screen).getItemCount());
        }
    }

    @Test
    public void aTapPlaysTheRowAndTheControlsCommandThePlayer()
    {
        Activity screen = open();
        harness.row(screen, 1);
        harness.play(100);
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        // Row 1 is Tone 2 on every screen, and the title above the controls follows it.
        assertEquals("Tone 2", text(screen, R.id.track_title));

        ScreenHarness.click(screen, R.id.pause);
        harness.pump();
        assertEquals(AudioService.PlayerState.Paused, harness.audio.getState());
        ScreenHarness.click(screen, R.id.play);
        harness.pump();
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        ScreenHarness.click(screen, R.id.next);
        harness.pump();
        // Shuffle starts off, so Next from Tone 2 reaches Track 3 in list order.
        assertEquals("Track 3", harness.audio.getCurrentItem().title);
        ScreenHarness.click(screen, R.id.prev);
        harness.pump();
        assertEquals("Tone 2", harness.audio.getCurrentItem().title);
        // This helper pumps on its own, so the stopped state can be checked at once.
        menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, harness.audio.getState());
    }

    @Test
    public void theSeekBarSeeksThePlayingTrack()
    {
        Activity screen = open();
        harness.row(screen, 0);
        harness.play(100);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called as a drag would call it, and the player is expected at the bar's
        // progress of 600.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        harness.pump();

        assertEquals(600, harness.audio.getPosition());
    }

    @Test
    public void shuffleAndRepeatTellTheirModesAndKeepThem()
    {
        Activity screen = open();
        ScreenHarness.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat moves through its modes: the current track first, then all tracks.
        ScreenHarness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        ScreenHarness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        // All three screens store their modes in the same AudioActivity preferences file.
        android.content.SharedPreferences modes = screen.getSharedPreferences(ScreenHarness.P + "AudioActivity", 0);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
    }

    @Test
    public void playbackGoesOnAfterTheScreenClosesAndItsNotificationReopensIt()
    {
        ActivityController<? extends Activity> controller = harness.open(screenClass);
        harness.row(controller.get(), 2);
        // Playback starts only after the screen is gone, so the service alone carries it.
        controller.pause().stop().destroy();
        harness.play(100);

        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        Notification notification = shadowOf(harness.audio).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification reopens whichever screen started playback, never a fixed one.
        assertEquals(screenClass.getName(), reopen.getComponent().getClassName());
    }

    @Test
    public void trackInfoShowsTheStationOfALiveStreamAndTheTagsOfABundledFile() throws Exception
    {
        Activity screen = open();
        // Here choose returns the dialog it opened. Row 3 is the live stream.
        Dialog dialog = harness.choose(screen, 3, "Track info");
        String station = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(station, station.contains("Listeners: 12 (9 unique)") && station.contains("Bitrate: 128 kbps"));
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Night Song"));
        dialog.dismiss();

        // The fake retriever keys metadata by data source. This mapping lets the test build the
        // key that the screen's read of the tone will use.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The tone lives in each screen's own folder, so the registered key differs from run to
        // run.
        AssetFileDescriptor tone = screen.getAssets().openFd(folder + "/tone1.wav");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        tone.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        dialog = harness.choose(screen, 0, "Track info");
        assertEquals("Tone Maker", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain()
    {
        AtomicInteger asked = new AtomicInteger();
        // This handler answers the status page with 404, so the stream looks like a server without
        // one.
        harness.server.createContext("/7.html", exchange ->
        {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        Activity screen = open();
        Dialog dialog = harness.choose(screen, 3, "Track info");
        // With no status to show, the dialog keeps a plain title and hides the station line.
        assertEquals("Live stream", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        // A second Track info must not ask the server again. The handler is hit once for both
        // dialogs.
        assertEquals("Live stream", ((TextView) harness.choose(screen, 3, "Track info").findViewById(R.id.title_text)).getText().toString());
        assertEquals(1, asked.get());
    }

    @Test
    public void theProgressDialogWithNoTrackToAskAboutTellsSo()
    {
        Activity screen = open();
        // Dialog 3 is shown before any track is chosen. Each screen answers with its own toast,
        // which the parameter row supplies.
        screen.showDialog(3);
        harness.pump();

        assertEquals(noTrackToast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesThePlayingTrackFromTheToolbarAndAnyRowFromItsMenu()
    {
        Activity screen = open();
        menu(screen, R.id.share);
        // With nothing played, Share names the first row.
        assertEquals("Listening to Tone 1", shared(screen));
        harness.row(screen, 1);
        menu(screen, R.id.share);
        assertEquals("Listening to Tone 2", shared(screen));
        harness.choose(screen, 2, "Share");
        // Only the row-menu share adds the URL, which differs per screen through the feed path.
        assertEquals("Listening to Track 3 " + track3, shared(screen));
    }

    @Test
    public void setsARowAsNotificationSoundOnceSettingsAndStorageMayBeWritten()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = harness.app.getSystemService(AppOpsManager.class);
        String app = harness.app.getPackageName();
        // With write-settings denied, the flow first has to send the user to the system settings
        // page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ERRORED);
        Activity screen = open();
        harness.choose(screen, 0, "Set as notification sound");
        harness.ok();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // Write-settings is allowed before the result comes back, as if the user had allowed it on
        // that page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grant(screen, 2);
        Intent set = shadowOf(harness.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(ScreenHarness.P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone 1", ((AudioItem) set.getParcelableExtra(ScreenHarness.P + "SetRingtoneService.AUDIO_ITEM")).title);
        // Beyond the type and the row, the service must get this run's asset folder.
        assertEquals(folder, set.getStringExtra(ScreenHarness.P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void asksForStorageWithItsReasonAndRefusesALiveStream()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity screen = open();
        // With a rationale due, the screen shows its reason first, and ok accepts it before the
        // grant.
        shadowOf(harness.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        harness.choose(screen, 3, "Set as alarm sound");
        harness.ok();
        grant(screen, 3);

        // Even with storage granted, the live stream is refused, and no ringtone service starts.
        assertEquals("A live stream cannot be the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(harness.app).getNextStartedService());
    }

    @Test
    public void downloadsARowThenPlaysItsFile()
    {
        ActivityController<? extends Activity> controller = harness.open(screenClass);
        // From index 5 on, the entries follow the row's state. The live stream is never offered a
        // download.
        assertEquals(Arrays.asList("Download and play", "Download", "Play"), rowMenu(controller.get(), 2).subList(5, 8));
        assertFalse(rowMenu(controller.get(), 3).contains("Download"));
        harness.choose(controller.get(), 2, "Download and play");
        harness.play(100);

        assertEquals("Track 3", harness.audio.getCurrentItem().title);
        // After Download and play, the track plays from its local file, not from the stream.
        assertFalse(harness.audio.isStreaming());
        assertEquals("DOWNLOADED", rowState(controller.get(), 2));
        // Before the recreate the row reads DOWNLOADED. Afterwards it must read PLAYING.
        controller.recreate();
        harness.pump();
        assertEquals("PLAYING", rowState(controller.get(), 2));
    }

    @Test
    public void downloadsARowAndDeletesTheDownload()
    {
        Activity screen = open();
        harness.choose(screen, 2, "Download");
        assertEquals("DOWNLOADED", rowState(screen, 2));
        // The file sits at the path AudioCacheMap derives from the track's URL.
        File file = new File(AudioCacheMap.getDownloadedPath(track3));
        assertTrue(file.exists());
        assertEquals(Arrays.asList("Play", "Delete download"), rowMenu(screen, 2).subList(5, 7));

        // Deleting removes the file and returns the row to READY with Download on offer again.
        harness.choose(screen, 2, "Delete download");
        assertFalse(file.exists());
        assertEquals("READY", rowState(screen, 2));
        assertTrue(rowMenu(screen, 2).contains("Download"));
    }

    @Test
    public void cancelsAQueuedDownload()
    {
        Activity screen = open();
        // With false the download stays queued on row 2, the remote track, so Cancel download is
        // offered.
        harness.choose(screen, 2, "Download", false);
        assertEquals(Arrays.asList("Cancel download", "Play"), rowMenu(screen, 2).subList(5, 7));
        harness.choose(screen, 2, "Cancel download", false);

        // The first started service is the download request and is discarded. The second must be
        // the cancel.
        shadowOf(harness.app).getNextStartedService();
        Intent cancel = shadowOf(harness.app).getNextStartedService();
        assertEquals(ScreenHarness.P + "FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel names the row by the same URL that track3 holds.
        assertEquals(track3, cancel.getStringExtra(ScreenHarness.P + "extra.FROM_URI"));
    }

    @Test
    public void theRowMenuPlaysPausesResumesRestartsAndStopsTheRow()
    {
        Activity screen = open();
        harness.choose(screen, 1, "Play");
        // Playing on to 600 makes the later restart show up as a position under 100.
        harness.play(600);
        assertEquals("Tone 2", harness.audio.getCurrentItem().title);
        assertEquals(Arrays.asList("Pause", "Stop", "Restart from the beginning"), rowMenu(screen, 1).subList(5, 8));
        assertFalse(rowMenu(screen, 0).contains("Restart from the beginning"));
        harness.choose(screen, 1, "Pause");
        assertEquals(AudioService.PlayerState.Paused, harness.audio.getState());
        // A paused row offers Resume where Pause was.
        harness.choose(screen, 1, "Resume");
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        harness.choose(screen, 1, "Restart from the beginning");
        assertTrue(harness.audio.getPosition() < 100);
        harness.choose(screen, 1, "Stop");
        assertEquals(AudioService.PlayerState.Stopped, harness.audio.getState());
    }

    @Test
    public void anAutoplayedTrackPlaysOnThroughRotation()
    {
        if (expandable)
        {
            return; // Audio19316 autoplays a loaded list only while its service prepares (isPreparing)
        }
        // The screen is built directly so the AutoPlayTrack extra can pick row 1 at launch.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass,
                new Intent(harness.app, screenClass).putExtra("AutoPlayTrack", 1)).setup();
        harness.pump();
        harness.play(500);
        assertEquals("Tone 2", harness.audio.getCurrentItem().title);
        controller.recreate();
        harness.pump();

        // After playing to 500, a position of at least 400 after the recreate shows the rotation
        // did not restart the track.
        assertTrue(harness.audio.getPosition() >= 400);
        controller.pause().stop().destroy();
    }

    @Test
    public void showsABundledTracksInfoRestoredWhileThePlaylistLoads()
    {
        // The harness restores a Track info dialog before the playlist loads. It must still name
        // the bundled Tone 1.
        Dialog dialog = harness.trackInfoRestoredBeforeThePlaylist(harness.open(screenClass));
        assertEquals("Tone 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void keepsTheTrackInfoDialogAcrossRotationAndTheListPositionForTheNextVisit()
    {
        ActivityController<? extends Activity> controller = harness.open(screenClass);
        harness.choose(controller.get(), 3, "Track info");
        // Recreating mimics a rotation with the dialog open. The new screen must still hold the
        // stream's details for dialog 2.
        controller.recreate();
        harness.pump();
        // Robolectric restores no managed dialog: the platform would reopen it from the new screen.
        controller.get().showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Night Song"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 12"));
        dialog.dismiss();

        ((RecyclerView) controller.get().findViewById(R.id.recycler)).scrollToPosition(rows - 2);
        assertEquals(rows - 2, firstRow(controller.get()));
        // A destroyed screen keeps no instance state for the next open, so the position has to be
        // stored elsewhere to come back.
        controller.pause().stop().destroy();
        harness.pump();
        assertEquals(rows - 2, firstRow(open()));
    }

    @Test
    public void keepsTheRefreshSpinnerAcrossRotationUntilTheListIsExpanded()
    {
        ActivityController<? extends Activity> controller = harness.open(screenClass);
        if (!expandable)
        {
            // A fixed playlist has nothing to refresh: its menu has no Refresh.
            assertNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh));
            return;
        }
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The manager has begun the expansion on its worker thread (the harness runs it below).
        harness.app.getSharedPreferences(manager, 0).edit().putString("STATUS", "EXPANDING").commit();
        // The screen is recreated while the stored status says EXPANDING, so the new menu must
        // show the spinner.
        controller.recreate();
        // This runs only main-looper work, so the expansion is still pending when the spinner is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());

        // Once pump completes the expansion, the spinner collapses and all rows show.
        harness.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(rows, list(controller.get()).getItemCount());
    }

    @Test
    public void savesAnExpandedPlaylistOnStopAndLoadsItOnReturn()
    {
        ActivityController<? extends Activity> controller = harness.open(screenClass);
        controller.pause().stop();
        // A fixed playlist sends no SAVE on stop. The feed screen must send one.
        assertEquals(expandable, askedManager("SAVE"));
        harness.pump();
        controller.restart();
        // Likewise, only the feed screen sends LOAD when it restarts.
        assertEquals(expandable, askedManager("LOAD"));
        controller.resume();
        harness.pump();

        assertEquals(rows, list(controller.get()).getItemCount());
        // There is at most one fetch: the feed screen's list came back from its save.
        assertEquals(expandable ? 1 : 0, served(feed));
    }

    /**
     * Whether the screen has asked its playlist manager for that action since the last pump.
     */
    private boolean askedManager(String action)
    {
        for (Intent started : shadowOf(harness.app).getAllStartedServices())
        {
            // The expected action is the manager's name plus .action. and the verb, for example
            // Audio19316.PlaylistManager.action.SAVE after the package prefix.
            if ((manager + ".action." + action).equals(started.getAction()))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void upReturnsHome()
    {
        Activity screen = open();
        // On every screen, Up must start HomeActivity and finish the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
