/*
 * Runs one set of screen tests against two playlist screens, opening each through ScreenHarness
 * and driving it by rows, menus and controls. Each parameter row gives a run its screen class,
 * expected row count, feed path and asset folder. A null feed marks the fixed playlist, and
 * several tests stop early there after checking that case. Every test builds its own harness and
 * closes it afterwards. The harness's served map counts requests per path on the local server, and
 * that count is how tests tell a freshly fetched feed from a saved one.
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of Audio19590 (an expandable playlist with a podcast feed) and Audio19591 (a fixed
 * playlist), through each screen as the home screen starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio19590And19591Test
{
    /**
     * The values are screen class, row count, feed path or null, and asset folder, in the
     * constructor's order; the name pattern puts the class into each run's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][]{
                {Audio19590.class, 6, "/audio19590/feed.xml", "Audio19590/playlist_4"},
                {Audio19591.class, 4, null, "Audio19591/playlist_6"}});
    }

    private final Class<? extends Activity> screenClass;
    /**
     * Item count the list must have once the screen is open; for the feed screen this is the count
     * after expansion, since index 4 is checked to be an episode.
     */
    private final int rows;
    /** The feed the playlist expands, null for a fixed playlist. */
    private final String feed;
    /**
     * Folder the bundled tones are read from; the track-info test opens tone1.wav under it and the
     * ringtone test expects it as the service's folder extra.
     */
    private final String assetFolder;
    ScreenHarness harness;

    public Audio19590And19591Test(Class<? extends Activity> screenClass, int rows, String feed, String assetFolder)
    {
        this.screenClass = screenClass;
        this.rows = rows;
        this.feed = feed;
        this.assetFolder = assetFolder;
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

    ActivityController<? extends Activity> open()
    {
        return harness.open(screenClass);
    }

    /** The screen's remote file. */
    String track3()
    {
        return "http://127.0.0.1:8080/" + screenClass.getSimpleName().toLowerCase() + "/track3.mp3";
    }

    @Test
    public void opensWithItsPlaylistAndAnExpandedOneIsLoadedSavedNextTime()
    {
        ActivityController<? extends Activity> first = open();
        assertEquals(rows, list(first.get()).getItemCount());
        assertEquals("Tone 1", ((AudioItem) list(first.get()).getItem(0)).title);
        // The fixed playlist fetches nothing, so served stays empty and the save-and-reload half
        // of the test does not apply.
        if (feed == null)
        {
            assertTrue(harness.served.isEmpty());
            return;
        }
        assertEquals("Episode 1", ((AudioItem) list(first.get()).getItem(4)).title);
        // Closing the screen fully and pumping lets the expanded list be saved before the second
        // open.
        first.pause().stop().destroy();
        harness.pump();

        Activity again = open().get();
        assertEquals(rows, list(again).getItemCount());
        // Still one fetch after the second open, so the list came back from the saved copy and not
        // from the feed.
        assertEquals(1, harness.served.get(feed).get());
    }

    @Test
    public void refreshExpandsTheFeedAgain()
    {
        Activity screen = open().get();
        if (feed == null)
        {
            // A fixed playlist has nothing to refresh: its menu has no Refresh.
            assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
            return;
        }
        // Refresh is the only second fetch in this test, so a count of 2 shows it went back to the
        // server; the row count is the same after the list is expanded again.
        menu(screen, R.id.refresh);
        harness.pump();

        assertEquals(2, harness.served.get(feed).get());
        assertEquals(rows, list(screen).getItemCount());
    }

    @Test
    public void aTapPlaysTheRowAndTheControlsCommandThePlayer()
    {
        Activity screen = open().get();
        // Tapping row 1 selects Tone 2, which the title view must then show.
        harness.row(screen, 1);
        harness.play(100);
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        assertEquals("Tone 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // Each control is followed by pump() before the player is read. Next from Tone 2 lands on
        // Track 3 and prev returns to Tone 2, while Stop is reached from the options menu rather
        // than a button.
        ScreenHarness.click(screen, R.id.pause);
        harness.pump();
        assertEquals(AudioService.PlayerState.Paused, harness.audio.getState());
        ScreenHarness.click(screen, R.id.play);
        harness.pump();
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        ScreenHarness.click(screen, R.id.next);
        harness.pump();
        assertEquals("Track 3", harness.audio.getCurrentItem().title);
        ScreenHarness.click(screen, R.id.prev);
        harness.pump();
        assertEquals("Tone 2", harness.audio.getCurrentItem().title);
        menu(screen, R.id.stop);
        harness.pump();
        assertEquals(AudioService.PlayerState.Stopped, harness.audio.getState());
    }

    @Test
    public void theSeekBarSeeksThePlayingTrack()
    {
        Activity screen = open().get();
        harness.row(screen, 0);
        harness.play(100);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, and 600 must reach the player as its
        // position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        harness.pump();

        assertEquals(600, harness.audio.getPosition());
    }

    @Test
    public void shuffleAndRepeatTellTheirModesAndKeepThem()
    {
        Activity screen = open().get();
        ScreenHarness.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat cycles with each click: the first click repeats the current track, the second
        // repeats all tracks, as the two toasts show.
        ScreenHarness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        ScreenHarness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        // The modes are stored in the AudioActivity preferences file named with ScreenHarness.P in
        // front; after two repeat clicks the stored value is ALL_TRACKS, and the shuffle click
        // stores SHUFFLE.
        android.content.SharedPreferences modes = screen.getSharedPreferences(ScreenHarness.P + "AudioActivity", 0);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
    }

    @Test
    public void playbackGoesOnAfterTheScreenClosesAndItsNotificationReopensIt()
    {
        ActivityController<? extends Activity> controller = open();
        harness.row(controller.get(), 2);
        // The screen is destroyed after the tap but before play(100), so the player must keep
        // going without it, and its foreground notification's content intent must name the same
        // screen class.
        controller.pause().stop().destroy();
        harness.play(100);

        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        Notification notification = shadowOf(harness.audio).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screenClass.getName(), reopen.getComponent().getClassName());
    }

    @Test
    public void trackInfoShowsTheStationOfALiveStreamAndTheTagsOfABundledFile() throws Exception
    {
        Activity screen = open().get();
        // Row 3 is the live stream; its dialog shows station details read from the local server,
        // here 12 listeners with 9 unique and 128 kbps.
        harness.choose(screen, 3, "Track info");
        Dialog dialog = ShadowDialog.getLatestDialog();
        String station = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(station, station.contains("Listeners: 12 (9 unique)") && station.contains("Bitrate: 128 kbps"));
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Night Song"));
        dialog.dismiss();

        // The transform keys file-descriptor sources by their offset, so the source built here
        // from tone1.wav matches the one the screen builds from the same asset, and the artist
        // registered for it shows in row 0's dialog. It has to be set before toDataSource is
        // called.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone = screen.getAssets().openFd(assetFolder + "/tone1.wav");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        tone.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        harness.choose(screen, 0, "Track info");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone Maker", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void aStreamWithoutAStatusPageIsShownBareAndNotAskedAgain()
    {
        Activity screen = open().get();
        // The root handler is replaced by one that answers 404 to every path but still counts
        // requests in served, so the count checked below stays meaningful.
        harness.server.removeContext("/");
        harness.server.createContext("/", exchange ->
        {
            harness.served.computeIfAbsent(exchange.getRequestURI().getPath(), p -> new AtomicInteger()).incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        for (int i = 0; i < 2; i++)
        {
            harness.choose(screen, 3, "Track info");
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Live stream", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            dialog.dismiss();
        }
        // A single request for /7.html across two rounds of track info shows that the missing
        // status page is remembered and not asked for again.
        assertEquals(1, harness.served.get("/7.html").get());
    }

    @Test
    public void sharesThePlayingTrackFromTheToolbarAndAnyRowFromItsMenu()
    {
        Activity screen = open().get();
        // Before any tap, the toolbar share names Tone 1 from the first row; after row 1 is tapped
        // it names Tone 2. The row menu shares row 2 without playing it, and that text adds the
        // track's URL.
        menu(screen, R.id.share);
        assertEquals("Listening to Tone 1", shared(screen));
        harness.row(screen, 1);
        menu(screen, R.id.share);
        assertEquals("Listening to Tone 2", shared(screen));
        harness.choose(screen, 2, "Share");
        assertEquals("Listening to Track 3 " + track3(), shared(screen));
    }

    @Test
    public void setsARowAsNotificationSoundOnceSettingsAndStorageMayBeWritten()
    {
        // With storage mounted and the write-settings app op refused, the first attempt has to go
        // through the system settings screen, started for result with request code 50.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = harness.app.getSystemService(AppOpsManager.class);
        String app = harness.app.getPackageName();
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ERRORED);
        Activity screen = open().get();
        harness.choose(screen, 0, "Set as notification sound");
        harness.ok();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // Allowing the op and returning RESULT_OK resumes the same request; only after
        // grant(screen, 2) is SetRingtoneService started, carrying the notification type, row 0's
        // item and the screen's asset folder.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grant(screen, 2);
        Intent set = shadowOf(harness.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(ScreenHarness.P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone 1", ((AudioItem) set.getParcelableExtra(ScreenHarness.P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(assetFolder, set.getStringExtra(ScreenHarness.P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void asksForStorageWithItsReasonAndRefusesALiveStream()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity screen = open().get();
        // With the rationale flag set, the storage request goes through the screen's reason. Once
        // storage is granted for row 3, the live stream is refused with a toast and no service is
        // started.
        shadowOf(harness.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        harness.choose(screen, 3, "Set as alarm sound");
        harness.ok();
        grant(screen, 3);

        assertEquals("A live stream cannot be the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(harness.app).getNextStartedService());
    }

    @Test
    public void downloadsARowThenPlaysItsFile()
    {
        ActivityController<? extends Activity> controller = open();
        // Menu entries from index 5 on change with the row's state: a remote file offers the
        // download choices, while the live stream on row 3 offers none.
        assertEquals(Arrays.asList("Download and play", "Download", "Play"), rowMenu(controller.get(), 2).subList(5, 8));
        assertFalse(rowMenu(controller.get(), 3).contains("Download"));
        harness.choose(controller.get(), 2, "Download and play");
        harness.play(100);

        // After Download and play, the player runs Track 3 from the local file rather than the
        // stream, and the row reads DOWNLOADED until the screen is recreated and shows PLAYING.
        assertEquals("Track 3", harness.audio.getCurrentItem().title);
        assertFalse(harness.audio.isStreaming());
        assertEquals("DOWNLOADED", rowState(controller.get(), 2));
        controller.recreate();
        harness.pump();
        assertEquals("PLAYING", rowState(controller.get(), 2));
    }

    @Test
    public void downloadsARowAndDeletesTheDownload()
    {
        Activity screen = open().get();
        harness.choose(screen, 2, "Download");
        assertEquals("DOWNLOADED", rowState(screen, 2));
        // The download path comes from the cache map for the track's URL; the file must exist
        // after Download and be gone after Delete download.
        File file = new File(AudioCacheMap.getDownloadedPath(track3()));
        assertTrue(file.exists());
        assertEquals(Arrays.asList("Play", "Delete download"), rowMenu(screen, 2).subList(5, 7));

        harness.choose(screen, 2, "Delete download");
        assertFalse(file.exists());
        assertTrue(rowMenu(screen, 2).contains("Download"));
    }

    @Test
    public void cancelsOrPinsAQueuedDownload()
    {
        Activity screen = open().get();
        harness.choose(screen, 2, "Download", false);
        if (screenClass == Audio19590.class)
        {
            // Audio19590's group 13 pins the download instead.
            assertEquals(Arrays.asList("Pin", "Play"), rowMenu(screen, 2).subList(5, 7));
            harness.choose(screen, 2, "Pin", false);

            assertTrue(harness.cache.getItem(track3()).cached);
            assertEquals(Arrays.asList("Play", "Delete download"), rowMenu(screen, 2).subList(5, 7));
            return;
        }
        assertEquals(Arrays.asList("Cancel download", "Play"), rowMenu(screen, 2).subList(5, 7));
        harness.choose(screen, 2, "Cancel download", false);

        // The first started service is discarded; the cancel is the second one, and it names the
        // download by its URL.
        shadowOf(harness.app).getNextStartedService();
        Intent cancel = shadowOf(harness.app).getNextStartedService();
        assertEquals(ScreenHarness.P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(track3(), cancel.getStringExtra(ScreenHarness.P + "extra.FROM_URI"));
    }

    @Test
    public void theRowMenuPlaysPausesResumesRestartsAndStopsTheRow()
    {
        Activity screen = open().get();
        harness.choose(screen, 1, "Play");
        // play(600) moves the position well past 100, so Restart's effect shows as a position
        // under 100.
        harness.play(600);
        assertEquals("Tone 2", harness.audio.getCurrentItem().title);
        assertEquals(Arrays.asList("Pause", "Stop", "Restart from the beginning"), rowMenu(screen, 1).subList(5, 8));
        // Row 0 is not the playing row, so its menu has no Restart.
        assertFalse(rowMenu(screen, 0).contains("Restart from the beginning"));
        harness.choose(screen, 1, "Pause");
        assertEquals(AudioService.PlayerState.Paused, harness.audio.getState());
        harness.choose(screen, 1, "Resume");
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        harness.choose(screen, 1, "Restart from the beginning");
        assertTrue(harness.audio.getPosition() < 100);
        harness.choose(screen, 1, "Stop");
        assertEquals(AudioService.PlayerState.Stopped, harness.audio.getState());
    }

    @Test
    public void aPausedTrackBlinksOnlyWhileTheScreenIsStarted()
    {
        ActivityController<? extends Activity> controller = open();
        harness.row(controller.get(), 0);
        harness.play(200);
        ScreenHarness.click(controller.get(), R.id.pause);
        harness.pump();
        View time = controller.get().findViewById(R.id.time_current);
        // The time view is looked up before stopping; while the screen is stopped, four 250 ms
        // steps must all leave it visible.
        controller.pause().stop();
        for (int i = 0; i < 4; i++)
        {
            harness.play(250);
            assertEquals(View.VISIBLE, time.getVisibility());
        }

        // Once the screen is started again, at least one of four steps must find the view
        // invisible; the OR makes the result independent of where the blink phase falls.
        controller.restart().resume();
        boolean hidden = false;
        for (int i = 0; i < 4; i++)
        {
            harness.play(250);
            hidden |= time.getVisibility() == View.INVISIBLE;
        }
        assertTrue(hidden);
    }

    @Test
    public void keepsTheTrackInfoDialogAcrossRotationAndTheListPositionForTheNextVisit()
    {
        ActivityController<? extends Activity> controller = open();
        harness.choose(controller.get(), 3, "Track info");
        controller.recreate();
        harness.pump();
        // Robolectric restores no managed dialog: the platform would reopen it from the new screen.
        controller.get().showDialog(2);
        // The reopened dialog must still show the stream's title and listeners after the recreate.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Night Song"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 12"));
        dialog.dismiss();

        ((RecyclerView) controller.get().findViewById(R.id.recycler)).scrollToPosition(2);
        // Row 2 becomes the first visible row, and after a full close and reopen the same first
        // row shows the position was kept.
        assertEquals(2, firstRow(controller.get()));
        controller.pause().stop().destroy();
        harness.pump();
        assertEquals(2, firstRow(open().get()));
    }

    @Test
    public void keepsTheRefreshSpinnerAcrossRotationUntilTheListIsExpanded()
    {
        if (feed == null)
        {
            return; // covered by refreshExpandsTheFeedAgain: a fixed playlist has no Refresh
        }
        ActivityController<? extends Activity> controller = open();
        menu(controller.get(), R.id.refresh);
        // The manager has begun the expansion on its worker thread (the harness runs it below).
        harness.app.getSharedPreferences(ScreenHarness.P + screenClass.getSimpleName() + ".PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());

        harness.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(rows, list(controller.get()).getItemCount());
    }

    @Test
    public void savesAnExpandedPlaylistOnStopAndLoadsItOnReturn()
    {
        ActivityController<? extends Activity> controller = open();
        controller.pause().stop();
        // Manager actions are this prefix plus SAVE or LOAD, for example the screen's simple name
        // followed by .PlaylistManager.action.SAVE.
        String manager = ScreenHarness.P + screenClass.getSimpleName() + ".PlaylistManager.action.";
        if (feed == null)
        {
            // A fixed playlist is built from its arrays again: it is not saved.
            Intent next = shadowOf(harness.app).peekNextStartedService();
            // The fixed screen may start some other service or none, but the next one must not be
            // SAVE.
            assertTrue(next == null || !(manager + "SAVE").equals(next.getAction()));
            return;
        }
        // peek leaves each intent queued. Stop starts SAVE and restart starts LOAD, and the feed
        // is still fetched only once.
        assertEquals(manager + "SAVE", shadowOf(harness.app).peekNextStartedService().getAction());
        harness.pump();
        controller.restart();
        assertEquals(manager + "LOAD", shadowOf(harness.app).peekNextStartedService().getAction());
        controller.resume();
        harness.pump();

        assertEquals(rows, list(controller.get()).getItemCount());
        assertEquals(1, harness.served.get(feed).get());
    }

    @Test
    public void upReturnsHome()
    {
        Activity screen = open().get();
        // Up must start HomeActivity and finish this screen.
        menu(screen, android.R.id.home);

        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
