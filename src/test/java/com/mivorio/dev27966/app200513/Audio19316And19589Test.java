package com.mivorio.dev27966.app200513;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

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
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return Arrays.asList(new Object[][]{
            {Audio19316.class, "Audio19316/playlist_8", true, "There is no track to get info for"},
            {Audio19315.class, "Audio19315/playlist_7", false, "There is no track to get info for"},
            {Audio19589.class, "Audio19589/playlist_3", false, "Unable to get the track info"}});
    }

    private final Class<? extends Activity> screenClass;
    private final String folder;
    private final boolean expandable;
    /** What the screen toasts when its progress dialog finds no track to ask about. */
    private final String noTrackToast;
    private final String feed;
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
        return harness.served.getOrDefault(path, new AtomicInteger()).get();
    }

    private static PlaylistAdapter list(Activity screen)
    {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void menu(Activity screen, int id)
    {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        harness.pump();
    }

    private void row(Activity screen, int position)
    {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        harness.pump();
    }

    private Dialog trackInfo(Activity screen, int position)
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        harness.pump();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsPlaylistListedAndAnExpandedOneSaved()
    {
        ActivityController<? extends Activity> first = harness.open(screenClass);
        assertEquals(rows, list(first.get()).getItemCount());
        if (expandable)
        {
            assertEquals("Episode 1", ((AudioItem) list(first.get()).getItem(4)).title);
        }
        first.pause().stop().destroy();
        harness.pump();

        assertEquals(rows, list(open()).getItemCount());
        assertEquals(expandable ? 1 : 0, served(feed));
    }

    @Test
    public void refreshIsOfferedForTheFeedAndExpandsItAgain()
    {
        Activity screen = open();
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertEquals(expandable, refresh != null);
        if (expandable)
        {
            screen.onOptionsItemSelected(refresh);
            harness.pump();
            assertEquals(2, served(feed));
            assertEquals(rows, list(screen).getItemCount());
        }
    }

    @Test
    public void aTapPlaysTheRowAndTheControlsCommandThePlayer()
    {
        Activity screen = open();
        row(screen, 1);
        harness.play(100);
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        assertEquals("Tone 2", text(screen, R.id.track_title));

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
        assertEquals(AudioService.PlayerState.Stopped, harness.audio.getState());
    }

    @Test
    public void theSeekBarSeeksThePlayingTrack()
    {
        Activity screen = open();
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
        Activity screen = open();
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
        ActivityController<? extends Activity> controller = harness.open(screenClass);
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
        Activity screen = open();
        Dialog dialog = trackInfo(screen, 3);
        String station = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(station, station.contains("Listeners: 12 (9 unique)") && station.contains("Bitrate: 128 kbps"));
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Night Song"));
        dialog.dismiss();

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone = screen.getAssets().openFd(folder + "/tone1.wav");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        tone.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        dialog = trackInfo(screen, 0);
        assertEquals("Tone Maker", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain()
    {
        AtomicInteger asked = new AtomicInteger();
        harness.server.createContext("/7.html", exchange ->
        {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        Activity screen = open();
        Dialog dialog = trackInfo(screen, 3);
        assertEquals("Live stream", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        assertEquals("Live stream", ((TextView) trackInfo(screen, 3).findViewById(R.id.title_text)).getText().toString());
        assertEquals(1, asked.get());
    }

    @Test
    public void theProgressDialogWithNoTrackToAskAboutTellsSo()
    {
        Activity screen = open();
        screen.showDialog(3);
        harness.pump();

        assertEquals(noTrackToast, ShadowToast.getTextOfLatestToast());
    }
}
