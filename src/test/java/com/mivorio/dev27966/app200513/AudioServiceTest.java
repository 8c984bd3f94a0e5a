/*
 * Tests AudioService with Robolectric's shadow media player. setUp registers two asset tones and
 * one URL track, each 1000 ms long and taking 100 ms to prepare, then starts and binds the service
 * and gives it a three-track playlist. A receiver records each player broadcast as the last word
 * of its action plus the extra it carries. command() sends an action straight to onStartCommand,
 * and heard() advances the paused main looper's clock by a given time and returns what was
 * broadcast meanwhile. Tests can therefore check the exact order of state changes against
 * simulated time.
 */
package com.mivorio.dev27966.app200513;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String P = "com.mivorio.dev27966.app200513.";
    /**
     * URL track; nothing fetches it, and the shadow player is given its media info, or an error,
     * instead.
     */
    private static final String TRACK3 = "http://127.0.0.1:8080/audio19186/track3.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast as its action's last word and the extra it carries, e.g. "STATE_CHANGED Playing".
     */
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws IOException
    {
        // The player's data source of an asset is its descriptor, which each openFd makes anew.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String tone : new String[]{"tone1.wav", "tone2.wav"})
        {
            AssetFileDescriptor file = context.getAssets().openFd("Audio19186/playlist_2/" + tone);
            // MediaInfo(1000, 100): a 1000 ms track whose prepare completes 100 ms after it
            // starts.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 100));
            // The descriptor can be closed because the registered key is only the offset string.
            file.close();
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK3), new ShadowMediaPlayer.MediaInfo(1000, 100));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
        {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // If several of these extras are present, only the last one in this list is kept.
                String extra = "";
                for (String key : new String[]{"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"})
                {
                    if (intent.hasExtra(P + "extra." + key))
                    {
                        extra = " " + intent.getExtras().get(P + "extra." + key);
                    }
                }
                broadcasts.add(intent.getAction().substring((P + "broadcast.").length()) + extra);
            }
        }, filter);
        Intent start = new Intent(P + "audio.action.START");
        // The service is created and started with START before binding, as a screen would do.
        controller = Robolectric.buildService(AudioService.class, start).create().startCommand(0, 1);
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        // The first name is the screen class that the notification opens; the source types make
        // the two tones assets and Track 3 a URL file.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(P + "Audio19186", "Audio19186/playlist_2");
        service.setPlaylist(builder.addTracks(new String[]{"tone1.wav", "tone2.wav", TRACK3},
                new String[]{"Tone 1", "Tone 2", "Track 3"}, new String[]{"", "", ""},
                new String[]{"ASSET", "ASSET", "FILE"}).build());
    }

    @After
    public void tearDown()
    {
        controller.destroy();
    }

    private void command(String action, int index)
    {
        // startId 2 follows the 1 used by the START in setUp; idling runs the work the command
        // posted.
        service.onStartCommand(new Intent(action, null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The broadcasts since the last call.
     */
    private List<String> heard(long millis)
    {
        // Advancing the clock fires prepare completions and track ends that fall within the given
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        List<String> heard = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return heard;
    }

    @Test
    public void playingAnAssetGoesFromPreparingToPlayingInTheForeground()
    {
        // Index 1 is Tone 2.
        command(service.getPlayAction(), 1);

        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Tone 2", "STATE_CHANGED Preparing"), heard(0));
        // Before the 100 ms prepare completes the duration is unknown and reads -1.
        assertEquals(-1, service.getDuration());
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), heard(100));
        assertEquals(1000, service.getDuration());
        assertEquals("Tone 2", service.getNowPlayingText());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification opens the playlist's screen, marked as coming from the notification.
        assertEquals(P + "Audio19186", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode()
    {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 1);
        heard(100);
        // With ONE_TRACK, the end of Tone 2 at 1000 ms restarts the same track, which begins
        // preparing again.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Tone 2", "STATE_CHANGED Preparing"), heard(1000));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Repeat now OFF: Tone 2 prepares in 100 ms, plays for 1000 ms and hands over to Track 3,
        // all within 1100 ms.
        assertEquals(Arrays.asList("STATE_CHANGED Playing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Track 3",
                "STATE_CHANGED Preparing"), heard(1100));
        // Track 3 is the last track, so with repeat off its end stops the player and takes the
        // service out of the foreground.
        assertEquals(Arrays.asList("STATE_CHANGED Playing", "STATE_CHANGED Stopped"), heard(1100));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pauseResumeNextPreviousSeekAndStop()
    {
        command(service.getPlayAction(), 0);
        heard(100);
        // The seek is broadcast as POSITION_CHANGED before the pause, and the position is kept
        // while paused.
        service.seekTo(500);
        command(service.getPauseAction(), 0);
        assertEquals(Arrays.asList("POSITION_CHANGED 500", "STATE_CHANGED Paused"), heard(0));
        assertEquals(500, service.getPosition());

        command(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), heard(0));
        command(service.getNextAction(), 0);
        assertEquals("Tone 2", service.getCurrentItem().title);
        command(service.getPreviousAction(), 0);
        assertEquals("Tone 1", service.getCurrentItem().title);
        heard(100);
        command(service.getStopAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), heard(0));
        // Stopping resets the position to -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aLoadedPlaylistReplacesTheSameOneKeepingTheTrack()
    {
        command(service.getPlayAction(), 1);
        Playlist other = new Playlist.PlaylistBuilder(P + "Audio19316", "").addTracks(new String[0], new String[0],
                new String[0], new String[0]).build();
        Playlist loaded = new Playlist.PlaylistBuilder(P + "Audio19186", "Audio19186/playlist_2").addTracks(
                new String[]{TRACK3, "tone2.wav"}, new String[]{"Track 3", "Tone 2"}, new String[]{"", ""},
                new String[]{"FILE", "ASSET"}).build();
        // The loaded list is for the same screen class, so it replaces the current one; the list
        // for another class leaves it in place.
        AudioService.onPlaylistLoaded(loaded);
        AudioService.onPlaylistLoaded(other);
        heard(0);

        assertSame(loaded, service.getPlaylist());
        // Tone 2, which was playing, sits at index 1 in the loaded list.
        assertEquals(1, loaded.getCurrentIndex());
    }

    @Test
    public void aDownloadedItemPlaysFromItsFile() throws IOException
    {
        // Points the cache directory at the app's cache folder so the test can create the track's
        // file there.
        AudioCacheMap.directory = context.getCacheDir().getPath();
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPinned(TRACK3, true);
        String path = cache.getFilePath(TRACK3);
        // An empty file stands for the downloaded track; the shadow player gets its media info by
        // path.
        new java.io.File(path).createNewFile();
        // Published under the shared name, so the service finds the pinned entry for TRACK3.
        AudioCacheService.putCache(AudioCacheMap.SHARED_FILE, cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 100));
        // The URL would fail: playing shows that the file was used.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK3), new IOException("not downloaded"));
        command(service.getPlayAction(), 2);
        heard(100);

        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // Playing from the file instead of the URL means the service is not streaming.
        assertTrue(!service.isStreaming());
        AudioCacheService.putCache(AudioCacheMap.SHARED_FILE, null);
    }

    @Test
    public void aSourceThatCantPlayBroadcastsAnError()
    {
        // Makes setting the URL as data source throw, so preparing fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK3), new IOException("refused"));
        command(service.getPlayAction(), 2);

        // The error stops the player first, then reports the failure with the track's title,
        // counted once.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Track 3"), heard(0));
        assertEquals(1, service.errorCount);
    }
}
