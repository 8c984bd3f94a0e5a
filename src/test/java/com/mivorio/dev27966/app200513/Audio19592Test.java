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
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio19592's jobs, through the screen as the home screen starts it: its own manager, arrays,
 * tones and track-info helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio19592Test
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

    private static PlaylistAdapter list(Audio19592 screen)
    {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private void context(Audio19592 screen, int group, int position)
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        harness.pump();
    }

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

        Audio19592 again = harness.open(Audio19592.class).get();
        assertEquals(6, list(again).getItemCount());
        assertEquals(1, harness.served.get("/audio19592/feed.xml").get());

        again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        harness.pump();
        assertEquals(2, harness.served.get("/audio19592/feed.xml").get());
    }

    @Test
    public void aTapPlaysItsBundledToneAndTheNotificationReopensIt()
    {
        ActivityController<Audio19592> controller = harness.open(Audio19592.class);
        Audio19592 screen = controller.get();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        harness.pump();
        harness.play(100);
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        assertEquals("Tone 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        controller.pause().stop().destroy();
        Notification notification = shadowOf(harness.audio).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio19592.class.getName(), reopen.getComponent().getClassName());
    }

    @Test
    public void trackInfoShowsTheStationOfALiveStreamAndTheTagsOfABundledFile() throws Exception
    {
        Audio19592 screen = harness.open(Audio19592.class).get();
        context(screen, 6, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        assertTrue(text(dialog, R.id.title_text).endsWith("Night Song"));
        dialog.dismiss();

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone = screen.getAssets().openFd("Audio19592/playlist_5/tone2.wav");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        tone.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        context(screen, 6, 1);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("A second of another tone", text(dialog, R.id.description_text));
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain()
    {
        harness.server.createContext("/7.html", exchange ->
        {
            harness.served.computeIfAbsent("/7.html", p -> new java.util.concurrent.atomic.AtomicInteger())
                    .incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        Audio19592 screen = harness.open(Audio19592.class).get();
        for (int i = 0; i < 2; i++)
        {
            context(screen, 6, 3);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Live stream", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            dialog.dismiss();
        }
        assertEquals(1, harness.served.get("/7.html").get());
    }
}
