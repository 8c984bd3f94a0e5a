/*
 * Unit tests of Playlist, its builder and file class, and AudioItem, built on the Audio19186
 * resource arrays. They cover building from arrays, moving through tracks under the repeat and
 * shuffle modes, and saving and loading JSON with its save time. They also cover expanding the
 * podcast entry from a feed on a local server, and sending an item through a Parcel. Every test
 * builds its own playlist. The expansion helper starts and stops its own server on a free port for
 * each call.
 */
package com.mivorio.dev27966.app200513;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * A format template: %1$s becomes the server's base URL plus /audio19186. Of its three items,
     * News has no enclosure, and the expansion test expects only the two episodes to appear.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
            + "<title>Audio19186 podcast</title><description>The feed</description>"
            + "<item><title>Episode 1</title><description>The first</description>"
            + "<enclosure url=\"%1$s/episode1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>News</title><description>Nothing to play</description></item>"
            + "<item><title>Episode 2</title><enclosure url=\"%1$s/episode2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds from the four arrays without fetching any feed, so the podcast entry stays a single
     * item, which is why the first test counts 5.
     */
    private Playlist buildAudio19186()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio19186/playlist_2";
        builder.id = "Audio19186";
        return builder.setPlaylistItems(context, R.array.Audio19186_track_files, R.array.Audio19186_track_titles,
                R.array.Audio19186_track_descriptions, R.array.Audio19186_track_types).build();
    }

    /**
     * Expands Audio19186's arrays with the feed entry pointing at feedPath on a local server that
     * serves FEED at the array's own feed path.
     */
    private Playlist.PlaylistBuilder expandAudio19186(String feedPath) throws IOException
    {
        // Port 0 lets the system pick a free port, so unlike the manager tests no retry is needed.
        // base reads back the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/audio19186/feed.xml", exchange ->
        {
            // The template is formatted per request with base, so the episode URLs point back at
            // this same server.
            byte[] feed = String.format(FEED, base + "/audio19186").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        try
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(R.array.Audio19186_track_files);
            // Entry 4 is the podcast one, as the first test asserts. It is pointed at the local
            // server. A feedPath outside the served context, such as /audio19186/missing.xml, gets
            // a 404.
            files[4] = base + feedPath;
            // The server stops in finally before the callers call build(), so whatever the feed
            // adds has to be read inside addTracks.
            return new Playlist.PlaylistBuilder("Audio19186", "Audio19186/playlist_2").addTracks(files,
                    resources.getStringArray(R.array.Audio19186_track_titles),
                    resources.getStringArray(R.array.Audio19186_track_descriptions),
                    resources.getStringArray(R.array.Audio19186_track_types));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void buildsTheScreenPlaylistFromItsArrays()
    {
        // Expected to be expandable because the arrays include a podcast entry.
        assertTrue(Playlist.isExpandable(context, R.array.Audio19186_track_types, R.array.Audio19186_track_files));
        Playlist playlist = buildAudio19186();
        assertEquals(5, playlist.size());
        assertEquals("Audio19186/playlist_2", playlist.folder);
        assertEquals("Audio19186/playlist_2", playlist.title);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("tone1.wav", playlist.getCurrentItem().uri);
        // Track 0 is an asset with no shareable URI. Track 2 is cacheable and shareable. Track 3
        // is a live stream and is not cacheable.
        assertTrue(playlist.getItem(0).isAsset() && !playlist.getItem(0).hasShareableUri());
        assertTrue(playlist.getItem(2).isCacheable() && playlist.getItem(2).hasShareableUri());
        assertTrue(playlist.getItem(3).type.isLiveStream() && !playlist.getItem(3).isCacheable());
        assertEquals(Playlist.TrackType.PODCAST, playlist.getItem(4).type);
    }

    @Test
    public void trackEndFollowsRepeatModeWhileManualMovesWrap()
    {
        Playlist playlist = buildAudio19186();
        // previous() from track 0 wraps to the last track, 4.
        playlist.previous();
        assertEquals(4, playlist.getCurrentIndex());
        // At the last track, with the repeat mode the builder sets, a track end returns false and
        // stays put, while a manual move wraps to 0.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(4, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, a track end returns true but stays on the same track. A manual move
        // still goes on to the next one.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(4);
        // Under ALL_TRACKS, a track end at the last track wraps to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne()
    {
        Playlist playlist = buildAudio19186();
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After shuffle, the order is expected to start at the current track, 2. That is why 2 is
        // recorded before advancing, and the advances that return true add the other four.
        playlist.shuffle();
        List<Integer> played = new ArrayList<>(Arrays.asList(2));
        while (playlist.advance(Playlist.AdvanceReason.TRACK_END))
        {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(5, played.size());
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(played));
        // previous() walks the shuffled order back: played[3], then played[2] down to played[0].
        for (int i = 3; i >= 0; i--)
        {
            playlist.previous();
            assertEquals((int) played.get(i), playlist.getCurrentIndex());
        }
        // One more previous() from the first shuffled track wraps to the last one, played[4].
        playlist.previous();
        assertEquals((int) played.get(4), playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(2);
        // SEQUENTIAL goes back to index order, so 2 moves to 3.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsSaveTime() throws IOException
    {
        Playlist playlist = buildAudio19186();
        playlist.setCurrentIndex(3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.author = "Mivorio";
        playlist.maxLevel = 2;
        // The snapshot gets its timestamp on save, which is why saved.timestamp is checked only
        // after save().
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile(playlist);
        saved.save(context, "Audio19186_playlist.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "Audio19186_playlist.json");
        Playlist loaded = file.toPlaylist(context);
        assertTrue(saved.timestamp > 0);
        assertEquals(saved.timestamp, file.timestamp);
        // Equivalent after the round trip. The checks after it show the file also keeps the
        // current index, the repeat mode, the folder, author, maxLevel and the track descriptions.
        assertTrue(loaded.isEquivalent(playlist));
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Audio19186/playlist_2", loaded.folder);
        assertEquals("Mivorio", loaded.author);
        assertEquals(2, loaded.maxLevel);
        assertEquals("A live stream", loaded.getItem(3).description);

        // Changing only the id breaks the equivalence, so the id is part of it.
        loaded.id = "Audio19316";
        assertFalse(loaded.isEquivalent(playlist));
        // No file of that name was ever saved.
        assertThrows(FileNotFoundException.class,
                () -> new Playlist.PlaylistFile().load(context, "Audio19316_playlist.json"));
    }

    @Test
    public void expandingPutsTheFeedEpisodesInPlaceOfTheFeed() throws IOException
    {
        // Five entries, with the podcast entry at 4 replaced by its two episodes (News is dropped
        // for lacking an enclosure), give 6. The live stream stays at 3.
        Playlist playlist = expandAudio19186("/audio19186/feed.xml").build();
        assertEquals(6, playlist.size());
        assertEquals("Live stream", playlist.getItem(3).title);
        AudioItem episode = playlist.getItem(4);
        assertTrue(episode.uri.endsWith("/audio19186/episode1.mp3"));
        assertEquals("Episode 1", episode.title);
        assertEquals("The first", episode.description);
        assertTrue(episode.isCacheable());
        assertEquals("Episode 2", playlist.getItem(5).title);
        assertEquals("Audio19186", playlist.id);
        assertEquals("Audio19186/playlist_2", playlist.folder);
    }

    @Test
    public void aFeedThatCannotBeReadFailsTheExpansion() throws IOException
    {
        Playlist.PlaylistBuilder builder = expandAudio19186("/audio19186/missing.xml");
        // An unreadable feed makes build() return null. isCancelled() being false tells this
        // failure apart from a cancellation.
        assertNull(builder.build());
        assertFalse(builder.isCancelled());
    }

    @Test
    public void audioItemTravelsInAParcel()
    {
        AudioItem item = buildAudio19186().getItem(3);
        item.artist = "Mivorio";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start. Without it, createFromParcel would read from after the written
        // data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(item));
        assertEquals("A live stream", copy.description);
        assertEquals("Mivorio", copy.artist);
        // The empty item matches none of the built tracks.
        assertFalse(AudioItem.empty().matches(item));
    }
}
