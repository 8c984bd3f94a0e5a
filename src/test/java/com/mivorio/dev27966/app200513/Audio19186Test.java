package com.mivorio.dev27966.app200513;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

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

    private static PlaylistAdapter list(Audio19186 screen)
    {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static void menu(Audio19186 screen, int id)
    {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private void row(Audio19186 screen, int position)
    {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        harness.pump();
    }

    private void context(Audio19186 screen, int group, int position)
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        harness.pump();
    }

    @Test
    public void opensWithItsPlaylistExpandedThenLoadsItSaved()
    {
        ActivityController<Audio19186> first = harness.open(Audio19186.class);

        assertEquals(6, list(first.get()).getItemCount());
        assertEquals("Episode 1", ((AudioItem) list(first.get()).getItem(4)).title);
        first.pause().stop().destroy();
        harness.pump();

        Audio19186 again = harness.open(Audio19186.class).get();
        assertEquals(6, list(again).getItemCount());
        assertEquals(1, harness.served.get("/audio19186/feed.xml").get());
    }

    @Test
    public void refreshExpandsThePlaylistAgain()
    {
        Audio19186 screen = harness.open(Audio19186.class).get();
        menu(screen, R.id.refresh);
        harness.pump();

        assertEquals(2, harness.served.get("/audio19186/feed.xml").get());
        assertEquals(6, list(screen).getItemCount());
    }

    @Test
    public void aTapPlaysTheRowAndTheControlsCommandThePlayer()
    {
        Audio19186 screen = harness.open(Audio19186.class).get();
        row(screen, 1);
        harness.play(100);
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        assertEquals("Tone 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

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
        Audio19186 screen = harness.open(Audio19186.class).get();
        row(screen, 0);
        harness.play(100);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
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
        ScreenHarness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        ScreenHarness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        android.content.SharedPreferences modes = screen.getSharedPreferences(ScreenHarness.P + "AudioActivity", 0);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
    }

    @Test
    public void playbackGoesOnAfterTheScreenClosesAndItsNotificationReopensIt()
    {
        ActivityController<Audio19186> controller = harness.open(Audio19186.class);
        row(controller.get(), 2);
        controller.pause().stop().destroy();
        harness.play(100);

        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        Notification notification = shadowOf(harness.audio).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio19186.class.getName(), reopen.getComponent().getClassName());
    }

    @Test
    public void trackInfoShowsTheStationOfALiveStreamAndTheTagsOfABundledFile() throws Exception
    {
        Audio19186 screen = harness.open(Audio19186.class).get();
        context(screen, 6, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String station = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(station, station.contains("Listeners: 12 (9 unique)") && station.contains("Bitrate: 128 kbps"));
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Night Song"));
        dialog.dismiss();

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone = screen.getAssets().openFd("Audio19186/playlist_2/tone1.wav");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        tone.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        context(screen, 6, 0);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone Maker", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void upReturnsHome()
    {
        Audio19186 screen = harness.open(Audio19186.class).get();
        menu(screen, android.R.id.home);

        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
