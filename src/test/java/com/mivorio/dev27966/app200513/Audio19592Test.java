/*
 * Tests Audio19592 alone, opened through ScreenHarness: a six-row playlist expanded from its feed,
 * bundled tones, track info for files and a live stream, sharing, ringtone setting and downloads.
 * Some steps are driven by hand here. The tests call onOptionsItemSelected with a RoboMenuItem,
 * click row views and the dialog's button1 directly, and answer the permission request themselves.
 * Each test gets a fresh harness, which is closed after it.
 */
package com.mivorio.dev27966.app200513;

import static com.mivorio.dev27966.app200513.ScreenHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio19592's jobs, through the screen as the home screen starts it: its own manager, arrays,
 * tones and track-info helpers, and the jobs it does as Audio19186 does them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio19592Test
{
    /**
     * URL of row 2's remote file, which the share text and the download path are checked against.
     */
    private static final String TRACK3 = "http://127.0.0.1:8080/audio19592/track3.mp3";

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

    /**
     * Reads the text of a dialog view by id; the cast fails if the view is not a TextView.
     */
    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsPlaylistExpandedLoadsItSavedAndRefreshes()
    {
        ActivityController<Audio19592> first = harness.open(Audio19592.class);
        assertEquals(6, list(first.get()).getItemCount());
        assertEquals("Episode 1", ((AudioItem) list(first.get()).getItem(4)).title);
        first.pause().stop().destroy();
        harness.pump();

        // The second open leaves the feed count at 1, so the expanded list came from what the
        // first close saved.
        Audio19592 again = harness.open(Audio19592.class).get();
        assertEquals(6, list(again).getItemCount());
        assertEquals(1, harness.served.get("/audio19592/feed.xml").get());

        // Calling onOptionsItemSelected with a RoboMenuItem carrying the refresh id reaches the
        // screen's handling without the built menu, and the fetch count must then reach 2.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        harness.pump();
        assertEquals(2, harness.served.get("/audio19592/feed.xml").get());
    }

    @Test
    public void aTapPlaysItsBundledToneAndTheNotificationReopensIt()
    {
        ActivityController<Audio19592> controller = harness.open(Audio19592.class);
        Audio19592 screen = controller.get();
        rowView(screen, 1).performClick();
        harness.pump();
        harness.play(100);
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        assertEquals("Tone 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // The screen is destroyed while the tone plays; the last foreground notification must
        // still lead back to Audio19592.
        controller.pause().stop().destroy();
        Notification notification = shadowOf(harness.audio).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio19592.class.getName(), reopen.getComponent().getClassName());
    }

    @Test
    public void trackInfoShowsTheStationOfALiveStreamAndTheTagsOfABundledFile() throws Exception
    {
        Audio19592 screen = harness.open(Audio19592.class).get();
        harness.choose(screen, 3, "Track info");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        assertTrue(text(dialog, R.id.title_text).endsWith("Night Song"));
        dialog.dismiss();

        // Offsets key the source, so the one built from tone2.wav matches what the screen reads
        // for row 1. Artist and year come from the metadata shadow, while the description is not
        // among the values registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone = screen.getAssets().openFd("Audio19592/playlist_5/tone2.wav");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        tone.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        harness.choose(screen, 1, "Track info");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("A second of another tone", text(dialog, R.id.description_text));
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain()
    {
        AtomicInteger asked = new AtomicInteger();
        // Added before the screen opens, this more specific context takes /7.html ahead of the
        // root handler and answers 404; its own counter must end at 1 after two rounds.
        harness.server.createContext("/7.html", exchange ->
        {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        Audio19592 screen = harness.open(Audio19592.class).get();
        for (int i = 0; i < 2; i++)
        {
            harness.choose(screen, 3, "Track info");
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Live stream", text(dialog, R.id.title_text));
            // Without a status page the station text is hidden.
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            dialog.dismiss();
        }
        assertEquals(1, asked.get());
    }

    @Test
    public void keepsTheTrackInfoDialogAcrossRotation()
    {
        ActivityController<Audio19592> controller = harness.open(Audio19592.class);
        harness.choose(controller.get(), 3, "Track info");
        controller.recreate();
        harness.pump();
        // Robolectric restores no managed dialog: the platform would reopen it from the new screen.
        controller.get().showDialog(2);
        // The reopened dialog must show the stream's title and listener count again.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.title_text).endsWith("Night Song"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 12"));
    }

    @Test
    public void sharesThePlayingTrackFromTheToolbarAndAnyRowFromItsMenu()
    {
        Audio19592 screen = harness.open(Audio19592.class).get();
        rowView(screen, 1).performClick();
        harness.pump();
        // After row 1 is tapped, the toolbar share reached through onOptionsItemSelected names
        // Tone 2; the row-menu share of row 2 adds TRACK3.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Tone 2", shared(screen));
        harness.choose(screen, 2, "Share");
        assertEquals("Listening to Track 3 " + TRACK3, shared(screen));
    }

    @Test
    public void setsARowAsNotificationSoundOnceSettingsAndStorageMayBeWritten()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = harness.app.getSystemService(AppOpsManager.class);
        String app = harness.app.getPackageName();
        // The write-settings op is refused first, so the dialog's positive button leads to the
        // settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ERRORED);
        Audio19592 screen = harness.open(Audio19592.class).get();
        harness.choose(screen, 0, "Set as notification sound");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        harness.pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ALLOWED);
        // Returning RESULT_OK after the op is allowed moves on to the storage request with code 2,
        // answered here with 0, which is PackageManager.PERMISSION_GRANTED.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Intent set = shadowOf(harness.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(ScreenHarness.P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone 1", ((AudioItem) set.getParcelableExtra(ScreenHarness.P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void downloadsARowAndDeletesTheDownload()
    {
        Audio19592 screen = harness.open(Audio19592.class).get();
        // Row 3, the live stream, has no Download; after row 2's file is deleted, its state goes
        // back to READY.
        assertFalse(rowMenu(screen, 3).contains("Download"));
        harness.choose(screen, 2, "Download");
        assertEquals("DOWNLOADED", rowState(screen, 2));
        File file = new File(AudioCacheMap.getDownloadedPath(TRACK3));
        assertTrue(file.exists());
        assertEquals(Arrays.asList("Play", "Delete download"), rowMenu(screen, 2).subList(5, 7));

        harness.choose(screen, 2, "Delete download");
        assertFalse(file.exists());
        assertEquals("READY", rowState(screen, 2));
    }

    @Test
    public void theRowMenuPlaysPausesResumesAndStopsTheRow()
    {
        Audio19592 screen = harness.open(Audio19592.class).get();
        // Row 1 plays Tone 2, and its menu lists Pause, Stop and Restart from index 5. Pause,
        // Resume and Stop each take effect with no pump() between the choice and the check.
        harness.choose(screen, 1, "Play");
        harness.play(100);
        assertEquals("Tone 2", harness.audio.getCurrentItem().title);
        assertEquals(Arrays.asList("Pause", "Stop", "Restart from the beginning"), rowMenu(screen, 1).subList(5, 8));
        harness.choose(screen, 1, "Pause");
        assertEquals(AudioService.PlayerState.Paused, harness.audio.getState());
        harness.choose(screen, 1, "Resume");
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        harness.choose(screen, 1, "Stop");
        assertEquals(AudioService.PlayerState.Stopped, harness.audio.getState());
    }
}
