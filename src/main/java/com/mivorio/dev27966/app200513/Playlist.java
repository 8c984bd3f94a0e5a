/*
 * Keeps a screen's items in a list with a current index, and computes moves from a play order.
 * That order is either plain index order or a shuffled permutation, made lazily, whose first entry
 * is the current track. The builder turns resource arrays into items and fetches podcast RSS feeds
 * on a worker thread; its volatile cancel flag is checked between entries and between XML events.
 * The file class writes and reads the playlist as JSON in app-private storage, with a volatile
 * state that a cancel can change during a load.
 */
package com.mivorio.dev27966.app200513;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks with the current track and the shuffle and repeat modes. Indexes are positions
 * in the list as the screen shows it; shuffling changes only the order in which advance() and
 * previous() visit them. A screen builds its playlist from its resource arrays, its manager expands
 * podcast feeds into it and saves and loads it, and the audio service plays it.
 */
public class Playlist extends PlaylistInfo
{
    /**
     * The kinds of track; a screen's *_track_types array holds these words.
     */
    public enum TrackType
    {
        /**
         * A file bundled under the playlist's asset folder.
         */
        ASSET,
        /**
         * A remote file, which the cache can download.
         */
        FILE,
        LIVE_STREAM,
        /**
         * A podcast feed: expanding the playlist puts the feed's episodes in its place.
         */
        PODCAST;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the playlist moves on: the user asked (next), or the track came to its end.
     */
    public enum AdvanceReason
    {
        MANUAL, TRACK_END
    }

    public enum PlaylistSource
    {
        AUTOMATIC
    }

    /**
     * The asset folder of the ASSET tracks.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The audio service's state, as a screen last took it; screens save it by name.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * The list is not copied: a playlist made by PlaylistBuilder holds the builder's own list.
     */
    private final List<AudioItem> items;
    private int currentIndex;
    /**
     * The order of play under SHUFFLE; made by shuffle().
     */
    private List<Integer> shuffledOrder;

    private Playlist(List<AudioItem> items)
    {
        this.items = items;
        // An empty list starts at -1, so getCurrentItem returns null and advance returns false.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Whether the playlist of these arrays must be loaded or expanded by the screen's manager: true
     * when an entry is a podcast feed. The type alone tells, so the files are not read.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
    {
        // valueOf needs exact upper-case constant names and throws IllegalArgumentException for
        // any other word.
        for (String type : context.getResources().getStringArray(typesArrayRes))
        {
            if (TrackType.valueOf(type) == TrackType.PODCAST)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare the service's playlist with theirs. A playlist
     * keeps no state apart from its own fields, so there is nothing to bring up to date.
     */
    public static void syncState()
    {
    }

    public int size()
    {
        return items.size();
    }

    /**
     * The item at index, or null when there is none.
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * The current track's index, -1 when there is none.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // The index is not checked. An invalid one makes getCurrentItem return null, and advance
        // then moves to the first entry of the play order.
        currentIndex = index;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    /**
     * The cache key of the item at index, which is its uri; null when there is no item.
     */
    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The index of the first item that matches item, or -1.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).matches(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // TextUtils.equals lets a null uri match a null argument.
            if (TextUtils.equals(items.get(i).uri, uri))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random order of play that starts at the current track.
     */
    public void shuffle()
    {
        // Shuffles every index, then moves the current one to the front. With four tracks and
        // current 2, a shuffle of [3,0,2,1] becomes [2,3,0,1].
        List<Integer> order = indexes();
        Collections.shuffle(order);
        if (isValidIndex(currentIndex))
        {
            // Integer.valueOf makes remove delete the element 2 rather than the element at
            // position 2.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffledOrder = order;
    }

    /**
     * Moves to the previous track in the order of play; the first wraps to the last.
     */
    public void previous()
    {
        List<Integer> order = playOrder();
        if (!order.isEmpty())
        {
            int position = order.indexOf(currentIndex);
            // A position of 0 or -1 takes the last entry. In order [2,3,0,1], from track 2
            // (position 0) this goes to 1; from track 0 (position 2) it goes to 3.
            currentIndex = order.get((position <= 0 ? order.size() : position) - 1);
        }
    }

    /**
     * Moves to the next track in the order of play and tells whether there is a track to play. At a
     * track's end, ONE_TRACK stays on it and the last track wraps to the first only under
     * ALL_TRACKS; under OFF the playlist stays on the last track and this returns false. A MANUAL
     * move always wraps.
     */
    public boolean advance(AdvanceReason reason)
    {
        // Under ONE_TRACK the index does not move; the result only tells whether there is a
        // current track to replay.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK)
        {
            return isValidIndex(currentIndex);
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when the current track is not in the order, so the move starts at the
        // order's first entry.
        int position = order.indexOf(currentIndex) + 1;
        // Past the end: in order [0,1,2] with current 2, the position is 3.
        if (position == order.size())
        {
            // An empty order has nothing to wrap to. Under OFF at a track's end, the index stays
            // on the last track. MANUAL moves and ALL_TRACKS wrap to position 0.
            if (order.isEmpty() || (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.OFF))
            {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Whether other is the same playlist: the one of the same owner screen.
     */
    public boolean isSameAs(Playlist other)
    {
        // Identity rests on id alone, so playlists with equal ids but different items count as the
        // same. Two null ids also match.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Whether other is this very playlist, so a shuffle of one is a shuffle of the other.
     */
    public boolean hasSameOrder(Playlist other)
    {
        return other == this;
    }

    /**
     * Whether other is the same playlist with matching items in the same order.
     */
    public boolean isEquivalent(Object other)
    {
        if (!(other instanceof Playlist))
        {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Items are compared pairwise in order with matches, and the loop stops at the first
        // mismatch.
        boolean equivalent = isSameAs(playlist) && playlist.size() == size();
        for (int i = 0; equivalent && i < size(); i++)
        {
            equivalent = items.get(i).matches(playlist.items.get(i));
        }
        return equivalent;
    }

    private List<Integer> indexes()
    {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            indexes.add(i);
        }
        return indexes;
    }

    private List<Integer> playOrder()
    {
        // SEQUENTIAL builds a fresh 0..n-1 list on each call.
        if (shuffleMode != ShuffleMode.SHUFFLE)
        {
            return indexes();
        }
        // Made the first time SHUFFLE is used. It then stays until shuffle() is called again, so
        // switching modes back and forth keeps the same shuffled order.
        if (shuffledOrder == null)
        {
            shuffle();
        }
        return shuffledOrder;
    }

    /**
     * Builds a playlist. A screen builds its fixed playlist from its resource arrays, or an empty
     * shell for its manager to expand; the manager expands the arrays on its worker thread, fetching
     * each podcast feed, and may cancel that from another thread.
     */
    public static class PlaylistBuilder extends PlaylistInfo
    {
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * "AudioNNNNN/playlist_K": the playlist's asset folder, and its title when no title is set.
         */
        public String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because addTracks runs on a worker thread while cancel, isPending and isRunning
         * may be called from others.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String title)
        {
            // The title is stored as name; build() uses it as the folder, and as the title when
            // none is set by then.
            this.id = id;
            name = title;
        }

        /**
         * Adds the tracks of the four parallel arrays as they are; a podcast feed is not fetched.
         */
        public PlaylistBuilder setPlaylistItems(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The arrays are parallel. Each must have at least files.length entries, or indexing
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++)
            {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays, each podcast feed replaced by its episodes.
         * Feeds are fetched over HTTP, so this runs off the main thread. A feed that can't be read
         * fails the build.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types)
        {
            // Set before any work, so isPending turns false at once.
            started = true;
            try
            {
                // cancelled is checked before each entry, so a cancel takes effect between
                // entries. Items added so far stay in the list, but build returns null.
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    TrackType type = TrackType.valueOf(types[i]);
                    if (type == TrackType.PODCAST)
                    {
                        // The feed entry's own title and description are not used; each episode
                        // brings its own.
                        addEpisodes(files[i]);
                    }
                    else
                    {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            }
            catch (IOException | XmlPullParserException e)
            {
                // The first failing feed ends the loop, because the exception leaves it. Earlier
                // items stay in the list, but build returns null.
                failed = true;
            }
            // Set after the catch, so a feed error still ends isRunning.
            finished = true;
            return this;
        }

        /**
         * Adds an RSS feed's episodes as remote files: each item's enclosure url, title and
         * description. An item without an enclosure has nothing to play and is left out.
         */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try
            {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                boolean inItem = false;
                String uri = null;
                String title = null;
                String description = null;
                // cancelled is checked on every event too, so a cancel stops a long feed
                // mid-parse.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next())
                {
                    // getName is null for text events, which the string comparisons below treat as
                    // no match.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag))
                    {
                        inItem = true;
                        // Clears the fields so that nothing from a previous item carries over.
                        uri = title = description = null;
                    }
                    else if (event == XmlPullParser.END_TAG && "item".equals(tag))
                    {
                        inItem = false;
                        // <item><title>A</title><enclosure url="u"/></item> adds a FILE item with
                        // uri u and title A. Without the enclosure, the item adds nothing.
                        if (uri != null)
                        {
                            items.add(new AudioItem(uri, title, description, TrackType.FILE));
                        }
                    }
                    else if (inItem && event == XmlPullParser.START_TAG)
                    {
                        // Only tags inside an item are read, so the channel's own title and
                        // description are ignored.
                        if ("enclosure".equals(tag))
                        {
                            uri = parser.getAttributeValue(null, "url");
                        }
                        else if ("title".equals(tag))
                        {
                            // nextText moves the parser to the element's end tag, so the loop's
                            // next() continues after it.
                            title = parser.nextText();
                        }
                        else if ("description".equals(tag))
                        {
                            description = parser.nextText();
                        }
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
        }

        /**
         * The playlist, or null when a feed failed or the build was cancelled.
         */
        public Playlist build()
        {
            // Checked first, so a failed or cancelled build never yields a partial list.
            if (failed || cancelled)
            {
                return null;
            }
            Playlist playlist = new Playlist(items);
            copyInfoTo(playlist);
            // Applied after copyInfoTo, so a title set by then is kept; name fills in only when
            // the title is still null.
            if (playlist.title == null)
            {
                playlist.title = name;
            }
            // The folder takes name even when a separate title is set.
            playlist.folder = name;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /**
         * True until addTracks starts.
         */
        public boolean isPending()
        {
            return !started;
        }

        public boolean isRunning()
        {
            // True only between the start and the end of addTracks; false both before and after.
            return started && !finished;
        }
    }

    /**
     * Saves a playlist with the time of saving as a JSON file in the app's files folder, and loads
     * it back. A manager may set state to CANCELLED from another thread: a load that sees it stops
     * before making the playlist.
     */
    public static class PlaylistFile
    {
        public enum TaskState
        {
            IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by load's check.
         */
        public volatile TaskState state = TaskState.IDLE;
        /**
         * When the playlist was saved, in milliseconds since 1970.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads fileName. It throws FileNotFoundException when there is no such file, and
         * IOException when it can't be read.
         */
        public void load(Context context, String fileName) throws IOException
        {
            // On success the state moves from LOADING to DONE. Anything that leaves it LOADING
            // becomes FAILED in the finally, while a CANCELLED set meanwhile is kept.
            state = TaskState.LOADING;
            try
            {
                // The whole file is read before the cancel check, so a cancel takes effect only
                // after reading.
                JSONObject json = new JSONObject(readText(context.openFileInput(fileName)));
                // A cancel seen here leaves playlist and timestamp untouched, and load returns
                // normally.
                if (state == TaskState.LOADING)
                {
                    playlist = fromJson(json);
                    // A missing timestamp throws after playlist is already set. The exception is
                    // rethrown as IOException, and the state becomes FAILED.
                    timestamp = json.getLong("timestamp");
                    state = TaskState.DONE;
                }
            }
            catch (JSONException e)
            {
                // Malformed JSON and missing keys surface as IOException, so callers handle one
                // exception type.
                throw new IOException(e);
            }
            finally
            {
                if (state == TaskState.LOADING)
                {
                    state = TaskState.FAILED;
                }
            }
        }

        public void save(Context context, String fileName) throws IOException
        {
            // SAVING becomes DONE only after the bytes are written and the stream closed. Any
            // exception leaves the state FAILED.
            state = TaskState.SAVING;
            try
            {
                // Updated before writing, so the field holds the new time even if the write then
                // fails.
                timestamp = System.currentTimeMillis();
                // Encoded as UTF-8, the same charset readText decodes with.
                byte[] bytes = toJson(playlist).put("timestamp", timestamp).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any existing file of that name rather than appending.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try
                {
                    out.write(bytes);
                }
                finally
                {
                    // Closed in finally, so the file is released even when write throws.
                    out.close();
                }
                state = TaskState.DONE;
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            finally
            {
                if (state == TaskState.SAVING)
                {
                    state = TaskState.FAILED;
                }
            }
        }

        /**
         * The playlist loaded, or the one given to save.
         */
        public Playlist toPlaylist(Context context)
        {
            // Returns whichever playlist the object holds: the one given to the constructor, or
            // the one load set. With the no-argument constructor it is null until load has parsed
            // one.
            return playlist;
        }

        public boolean hasError()
        {
            return state == TaskState.FAILED;
        }

        public boolean isCancelled()
        {
            return state == TaskState.CANCELLED;
        }

        public boolean isLoading()
        {
            return state == TaskState.LOADING;
        }

        public boolean isSaving()
        {
            return state == TaskState.SAVING;
        }

        private static String readText(InputStream in) throws IOException
        {
            try
            {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until read returns -1. The bytes are decoded once at the
                // end, so a multi-byte character split across chunks stays intact.
                for (int count; (count = in.read(buffer)) != -1; )
                {
                    text.write(buffer, 0, count);
                }
                return text.toString("UTF-8");
            }
            finally
            {
                // The stream is closed even when reading throws.
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONObject json = new JSONObject();
            // putInfo is given the same object, so its keys and the ones below share one level of
            // the JSON.
            playlist.putInfo(json);
            // currentIndex is saved but the shuffled order is not, so a loaded SHUFFLE playlist
            // makes a new order, starting at the current track, on its first move.
            json.put("folder", playlist.folder)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                // JSONObject.put with a null value removes the key, so a null title or description
                // is simply absent; fromJson's opt reads it back as null.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name()));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject item = array.getJSONObject(i);
                // opt tolerates a missing uri, title or description, while a missing or unknown
                // type throws.
                items.add(new AudioItem((String) item.opt("uri"), (String) item.opt("title"),
                        (String) item.opt("description"), TrackType.valueOf(item.getString("type"))));
            }
            Playlist playlist = new Playlist(items);
            playlist.readInfo(json);
            playlist.folder = (String) json.opt("folder");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Restored as saved, without checking it against the item count.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
