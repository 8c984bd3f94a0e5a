package com.mivorio.dev27966.app200513;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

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
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][]{
                {Audio19590.class, 6, "/audio19590/feed.xml", "Audio19590/playlist_4"},
                {Audio19591.class, 4, null, "Audio19591/playlist_6"}});
    }

    private final Class<? extends Activity> screenClass;
    private final int rows;
    /** The feed the playlist expands, null for a fixed playlist. */
    private final String feed;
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

    static PlaylistAdapter list(Activity screen)
    {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    static void menu(Activity screen, int id)
    {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
    }

    void row(Activity screen, int position)
    {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        harness.pump();
    }

    void context(Activity screen, int group, int position)
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        harness.pump();
    }

    @Test
    public void opensWithItsPlaylistAndAnExpandedOneIsLoadedSavedNextTime()
    {
        ActivityController<? extends Activity> first = open();
        assertEquals(rows, list(first.get()).getItemCount());
        assertEquals("Tone 1", ((AudioItem) list(first.get()).getItem(0)).title);
        if (feed == null)
        {
            assertTrue(harness.served.isEmpty());
            return;
        }
        assertEquals("Episode 1", ((AudioItem) list(first.get()).getItem(4)).title);
        first.pause().stop().destroy();
        harness.pump();

        Activity again = open().get();
        assertEquals(rows, list(again).getItemCount());
        assertEquals(1, harness.served.get(feed).get());
    }

    @Test
    public void refreshExpandsTheFeedAgain()
    {
        assumeTrue(feed != null);
        Activity screen = open().get();
        menu(screen, R.id.refresh);
        harness.pump();

        assertEquals(2, harness.served.get(feed).get());
        assertEquals(rows, list(screen).getItemCount());
    }

    @Test
    public void aTapPlaysTheRowAndTheControlsCommandThePlayer()
    {
        Activity screen = open().get();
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
        Activity screen = open().get();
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
        Activity screen = open().get();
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
        ActivityController<? extends Activity> controller = open();
        row(controller.get(), 2);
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
        context(screen, 6, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String station = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(station, station.contains("Listeners: 12 (9 unique)") && station.contains("Bitrate: 128 kbps"));
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Night Song"));
        dialog.dismiss();

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone = screen.getAssets().openFd(assetFolder + "/tone1.wav");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        tone.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        context(screen, 6, 0);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone Maker", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void aStreamWithoutAStatusPageIsShownBareAndNotAskedAgain()
    {
        Activity screen = open().get();
        harness.server.removeContext("/");
        harness.server.createContext("/", exchange ->
        {
            harness.served.computeIfAbsent(exchange.getRequestURI().getPath(), p -> new AtomicInteger()).incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        for (int i = 0; i < 2; i++)
        {
            context(screen, 6, 3);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Live stream", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            dialog.dismiss();
        }
        assertEquals(1, harness.served.get("/7.html").get());
    }

    @Test
    public void upReturnsHome()
    {
        Activity screen = open().get();
        menu(screen, android.R.id.home);

        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
