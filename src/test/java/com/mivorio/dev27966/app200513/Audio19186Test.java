/*
 * Robolectric tests that drive the Audio19186 screen through a ScreenHarness and check what the
 * user would see. They cover opening and refreshing the playlist, the player controls, sharing,
 * ringtones, downloads, the track info dialog and going home. Each test acts on the screen, then
 * calls pump or play before asserting, so queued work such as the feed expansion has finished. The
 * rows are, in order: Tone 1 and Tone 2 from assets, the remote Track 3, the live stream, then the
 * two feed episodes.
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
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio19186's jobs, through the screen as the home screen starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio19186Test
{
    /**
     * Built anew in setUp and closed in tearDown. Its app, audio and served fields are read
     * throughout.
     */
    private ScreenHarness harness;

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

    @Test
    public void opensWithItsPlaylistExpandedThenLoadsItSaved()
    {
        ActivityController<Audio19186> first = harness.open(Audio19186.class);

        // The six rows are four fixed ones plus two episodes from the feed, and the first episode
        // lands at index 4.
        assertEquals(6, list(first.get()).getItemCount());
        assertEquals("Episode 1", ((AudioItem) list(first.get()).getItem(4)).title);
        // Stopping the screen sends SAVE to its playlist manager, as
        // savesThePlaylistOnStopAndLoadsItOnReturn shows. Pumping lets the save finish before the
        // second screen opens.
        first.pause().stop().destroy();
        harness.pump();

        Audio19186 again = harness.open(Audio19186.class).get();
        assertEquals(6, list(again).getItemCount());
        // The feed was fetched only once across both screens, so the second screen's six rows came
        // from the saved list, not from a new expansion.
        assertEquals(1, harness.served.get("/audio19186/feed.xml").get());
    }

    @Test
    public void refreshExpandsThePlaylistAgain()
    {
        Audio19186 screen = harness.open(Audio19186.class).get();
        menu(screen, R.id.refresh);
        harness.pump();

        // Two fetches: one when the screen opened and one for Refresh. So Refresh expands the feed
        // again instead of reusing the saved list.
        assertEquals(2, harness.served.get("/audio19186/feed.xml").get());
        assertEquals(6, list(screen).getItemCount());
    }

    @Test
    public void aTapPlaysTheRowAndTheControlsCommandThePlayer()
    {
        Audio19186 screen = harness.open(Audio19186.class).get();
        harness.row(screen, 1);
        harness.play(100);
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        // Row 1 is Tone 2, and the title above the controls follows the row tapped.
        assertEquals("Tone 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        ScreenHarness.click(screen, R.id.pause);
        harness.pump();
        assertEquals(AudioService.PlayerState.Paused, harness.audio.getState());
        ScreenHarness.click(screen, R.id.play);
        harness.pump();
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        // Shuffle is off at the start, so Next from Tone 2 moves to Track 3 in list order and Prev
        // comes back.
        ScreenHarness.click(screen, R.id.next);
        harness.pump();
        assertEquals("Track 3", harness.audio.getCurrentItem().title);
        ScreenHarness.click(screen, R.id.prev);
        harness.pump();
        assertEquals("Tone 2", harness.audio.getCurrentItem().title);
        // Stop is a toolbar menu item, not one of the control buttons.
        menu(screen, R.id.stop);
        harness.pump();
        assertEquals(AudioService.PlayerState.Stopped, harness.audio.getState());
    }

    @Test
    public void theSeekBarSeeksThePlayingTrack()
    {
        Audio19186 screen = harness.open(Audio19186.class).get();
        harness.row(screen, 0);
        harness.play(100);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. The
        // player's position is then expected to equal the bar's progress of 600.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        harness.pump();

        assertEquals(600, harness.audio.getPosition());
    }

    @Test
    public void shuffleAndRepeatTellTheirModesAndKeepThem()
    {
        Audio19186 screen = harness.open(Audio19186.class).get();
        ScreenHarness.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each tap on repeat moves to the next mode: first the current track, then all tracks.
        ScreenHarness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        ScreenHarness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        // The modes are stored, not only toasted. This preferences file keeps each one as its enum
        // name.
        android.content.SharedPreferences modes = screen.getSharedPreferences(ScreenHarness.P + "AudioActivity", 0);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
    }

    @Test
    public void playbackGoesOnAfterTheScreenClosesAndItsNotificationReopensIt()
    {
        ActivityController<Audio19186> controller = harness.open(Audio19186.class);
        harness.row(controller.get(), 2);
        // The screen is destroyed before playback starts, so only the service can keep the track
        // playing.
        controller.pause().stop().destroy();
        harness.play(100);

        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        // The foreground notification's content intent names this screen's class, so tapping it
        // reopens Audio19186.
        Notification notification = shadowOf(harness.audio).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio19186.class.getName(), reopen.getComponent().getClassName());
    }

    @Test
    public void trackInfoShowsTheStationOfALiveStreamAndTheTagsOfABundledFile() throws Exception
    {
        Audio19186 screen = harness.open(Audio19186.class).get();
        // Row 3 is the live stream. Its dialog shows the listener and bitrate figures from the
        // station's status page.
        harness.choose(screen, 3, "Track info");
        Dialog dialog = ShadowDialog.getLatestDialog();
        String station = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(station, station.contains("Listeners: 12 (9 unique)") && station.contains("Bitrate: 128 kbps"));
        // The title line ends with the stream's current song.
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Night Song"));
        dialog.dismiss();

        // Robolectric's fake retriever looks up metadata by data source. Mapping a descriptor to a
        // string of its offset lets the test build the same key the screen's read of the bundled
        // tone will produce.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone = screen.getAssets().openFd("Audio19186/playlist_2/tone1.wav");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        tone.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        // Row 0 is Tone 1, so its dialog's artist line shows the tag registered just above.
        harness.choose(screen, 0, "Track info");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone Maker", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void sharesThePlayingTrackFromTheToolbarAndAnyRowFromItsMenu()
    {
        Audio19186 screen = harness.open(Audio19186.class).get();
        // With nothing played yet, the toolbar Share names the first row.
        menu(screen, R.id.share);
        assertEquals("Listening to Tone 1", shared(screen));
        harness.row(screen, 1);
        menu(screen, R.id.share);
        assertEquals("Listening to Tone 2", shared(screen));
        harness.choose(screen, 2, "Share");
        // Only the row-menu share of the remote track adds its URL. The toolbar shares of the
        // tones carry just the title.
        assertEquals("Listening to Track 3 http://127.0.0.1:8080/audio19186/track3.mp3", shared(screen));
    }

    @Test
    public void setsARowAsNotificationSoundOnceSettingsAndStorageMayBeWritten()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = harness.app.getSystemService(AppOpsManager.class);
        String app = harness.app.getPackageName();
        // With write-settings denied, choosing a sound must first send the user to the system
        // settings page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ERRORED);
        Audio19186 screen = harness.open(Audio19186.class).get();
        harness.choose(screen, 0, "Set as notification sound");
        harness.ok();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings page is started for a result, so the screen hears when the user comes back.
        assertEquals(50, settings.requestCode);

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ALLOWED);
        // Write-settings is switched to allowed before the result arrives, as if the user had
        // allowed it on that page.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Once storage is also granted, the ringtone service must start with the notification type
        // and the chosen row.
        grant(screen, 2);
        Intent set = shadowOf(harness.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(ScreenHarness.P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // The row travels as a Parcelable AudioItem: Tone 1, from row 0.
        assertEquals("Tone 1", ((AudioItem) set.getParcelableExtra(ScreenHarness.P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void asksForStorageWithItsReasonAndRefusesALiveStream()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio19186 screen = harness.open(Audio19186.class).get();
        // With a rationale due, the screen explains why it needs storage, and the test accepts
        // that with ok before granting.
        shadowOf(harness.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        harness.choose(screen, 3, "Set as alarm sound");
        harness.ok();
        grant(screen, 3);

        // Even with storage granted, the live stream is refused with a toast, and no ringtone
        // service starts.
        assertEquals("A live stream cannot be the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(harness.app).getNextStartedService());
    }

    @Test
    public void downloadsARowThenPlaysItsFile()
    {
        ActivityController<Audio19186> controller = harness.open(Audio19186.class);
        // The menu entries from index 5 on change with the row's state. A not-yet-downloaded
        // remote row lists these three, and the live stream is never offered a download.
        assertEquals(Arrays.asList("Download and play", "Download", "Play"), rowMenu(controller.get(), 2).subList(5, 8));
        assertFalse(rowMenu(controller.get(), 3).contains("Download"));
        harness.choose(controller.get(), 2, "Download and play");
        harness.play(100);

        assertEquals("Track 3", harness.audio.getCurrentItem().title);
        // After Download and play, Track 3 plays from its local file, so the player does not
        // report streaming.
        assertFalse(harness.audio.isStreaming());
        assertEquals("DOWNLOADED", rowState(controller.get(), 2));
        // Before the recreate the playing row still reads DOWNLOADED. The rebuilt screen must show
        // it as PLAYING.
        controller.recreate();
        harness.pump();
        assertEquals("PLAYING", rowState(controller.get(), 2));
    }

    @Test
    public void downloadsARowAndDeletesTheDownload()
    {
        Audio19186 screen = harness.open(Audio19186.class).get();
        harness.choose(screen, 2, "Download");
        assertEquals("DOWNLOADED", rowState(screen, 2));
        // The downloaded copy sits at the path AudioCacheMap derives from the track's URL.
        File file = new File(AudioCacheMap.getDownloadedPath("http://127.0.0.1:8080/audio19186/track3.mp3"));
        assertTrue(file.exists());
        // Once downloaded, the row offers Delete download in place of the download entries.
        assertEquals(Arrays.asList("Play", "Delete download"), rowMenu(screen, 2).subList(5, 7));

        harness.choose(screen, 2, "Delete download");
        assertFalse(file.exists());
        // Deleting removes the file, returns the row to READY and offers Download again.
        assertEquals("READY", rowState(screen, 2));
        assertTrue(rowMenu(screen, 2).contains("Download"));
    }

    @Test
    public void cancelsAQueuedDownload()
    {
        Audio19186 screen = harness.open(Audio19186.class).get();
        // With false the download stays queued, so the row's menu offers Cancel download.
        harness.choose(screen, 4, "Download", false);
        assertEquals(Arrays.asList("Cancel download", "Play"), rowMenu(screen, 4).subList(5, 7));
        harness.choose(screen, 4, "Cancel download", false);

        // The first started service is the download request, which is discarded. The second must
        // be the cancel.
        shadowOf(harness.app).getNextStartedService();
        Intent cancel = shadowOf(harness.app).getNextStartedService();
        assertEquals(ScreenHarness.P + "FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel names the same row by its URI.
        assertEquals(((AudioItem) list(screen).getItem(4)).uri, cancel.getStringExtra(ScreenHarness.P + "extra.FROM_URI"));
    }

    @Test
    public void theRowMenuPlaysPausesResumesRestartsAndStopsTheRow()
    {
        Audio19186 screen = harness.open(Audio19186.class).get();
        harness.choose(screen, 1, "Play");
        // Playing on to 600 makes the later restart show up as a position under 100.
        harness.play(600);
        assertEquals("Tone 2", harness.audio.getCurrentItem().title);
        assertEquals(Arrays.asList("Pause", "Stop", "Restart from the beginning"), rowMenu(screen, 1).subList(5, 8));
        assertFalse(rowMenu(screen, 0).contains("Restart from the beginning"));
        harness.choose(screen, 1, "Pause");
        assertEquals(AudioService.PlayerState.Paused, harness.audio.getState());
        // A paused row's menu offers Resume where Pause was.
        harness.choose(screen, 1, "Resume");
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        harness.choose(screen, 1, "Restart from the beginning");
        assertTrue(harness.audio.getPosition() < 100);
        harness.choose(screen, 1, "Stop");
        assertEquals(AudioService.PlayerState.Stopped, harness.audio.getState());
    }

    @Test
    public void keepsTheTrackInfoDialogAcrossRotationAndTheListPositionForTheNextVisit()
    {
        ActivityController<Audio19186> controller = harness.open(Audio19186.class);
        harness.choose(controller.get(), 3, "Track info");
        // Recreating mimics a rotation while the dialog is open. The new screen must still hold
        // the stream's details for dialog 2.
        controller.recreate();
        harness.pump();
        // Robolectric restores no managed dialog: the platform would reopen it from the new screen.
        controller.get().showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Night Song"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 12"));
        dialog.dismiss();

        ((RecyclerView) controller.get().findViewById(R.id.recycler)).scrollToPosition(4);
        assertEquals(4, firstRow(controller.get()));
        // A destroyed screen keeps no instance state for the next open, so the list position has
        // to be stored elsewhere to come back.
        controller.pause().stop().destroy();
        harness.pump();
        assertEquals(4, firstRow(harness.open(Audio19186.class).get()));
    }

    @Test
    public void showsABundledTracksInfoRestoredWhileThePlaylistLoads()
    {
        // The harness brings back a Track info dialog before the playlist has loaded. It must
        // still name the bundled Tone 1.
        Dialog dialog = harness.trackInfoRestoredBeforeThePlaylist(harness.open(Audio19186.class));
        assertEquals("Tone 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void keepsTheRefreshSpinnerAcrossRotationUntilTheListIsExpanded()
    {
        ActivityController<Audio19186> controller = harness.open(Audio19186.class);
        menu(controller.get(), R.id.refresh);
        // The manager has begun the expansion on its worker thread (the harness runs it below).
        harness.app.getSharedPreferences(ScreenHarness.P + "Audio19186.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        // The screen is recreated while the stored status still says EXPANDING. The new screen
        // must show the refresh item's action view expanded, as a spinner.
        controller.recreate();
        // This runs only main-looper work, so the expansion is still pending when the spinner is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());

        // Once pump completes the expansion, the spinner collapses and all six rows show.
        harness.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(6, list(controller.get()).getItemCount());
    }

    @Test
    public void savesThePlaylistOnStopAndLoadsItOnReturn()
    {
        ActivityController<Audio19186> controller = harness.open(Audio19186.class);
        // Stopping sends SAVE to the manager service. peek leaves that start in the queue.
        controller.pause().stop();
        assertEquals(ScreenHarness.P + "Audio19186.PlaylistManager.action.SAVE",
                shadowOf(harness.app).peekNextStartedService().getAction());
        harness.pump();
        // Restarting sends LOAD before the screen resumes.
        controller.restart();
        assertEquals(ScreenHarness.P + "Audio19186.PlaylistManager.action.LOAD",
                shadowOf(harness.app).peekNextStartedService().getAction());
        controller.resume();
        harness.pump();

        assertEquals(6, list(controller.get()).getItemCount());
        // There is still just one fetch: the list came back from the save, not from the feed.
        assertEquals(1, harness.served.get("/audio19186/feed.xml").get());
    }

    @Test
    public void upReturnsHome()
    {
        Audio19186 screen = harness.open(Audio19186.class).get();
        // Up must both start HomeActivity and finish this screen.
        menu(screen, android.R.id.home);

        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
