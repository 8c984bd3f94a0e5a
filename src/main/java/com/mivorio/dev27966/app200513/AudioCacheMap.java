/*
 * Keeps the download cache index in an access-ordered LinkedHashMap that drops its least recently
 * used entry beyond a size limit. When it drops an entry, it deletes that entry's file and tells a
 * DeleteListener. Setters create entries on demand through item and report real changes to the
 * StatusListener. AudioCacheLoader and AudioCacheUpdater fill a map through load, and
 * AudioCacheSaver writes it back with save. All map access is synchronized on the AudioCacheMap,
 * because even reads reorder the entries.
 */
package com.mivorio.dev27966.app200513;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache index: a CacheItem for each item URI (the key). Beyond its size the least
 * recently used item is dropped and its file deleted. It is saved to a file in the app's files
 * folder; the downloaded files are in the app's cache folder. Any thread may call it.
 */
public class AudioCacheMap
{
    /** The index that every screen selects. */
    static final String SHARED_FILE = "audio_cache.dat";

    /** Stands for "no map". */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder of the downloaded files; AudioCacheService sets it when it is created. */
    static String directory;

    /**
     * Set at construction; load passes null, so maps read from a file report no deletions.
     */
    DeleteListener deleteListener;
    StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public interface DeleteListener
    {
        /** The file of an item dropped from a full index was deleted (ok) or could not be. */
        void onFileDeleted(String key, String path, boolean ok);
    }

    AudioCacheMap(final int maxSize, DeleteListener listener)
    {
        deleteListener = listener;
        // With access order set to true, every get or put moves the key to the end. The eldest
        // entry is then the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // LinkedHashMap calls this after each put. With maxSize 3, adding a fourth key
                // makes size() 4, so the first entry in access order is dropped. A missing file is
                // not deleted, but the entry is still dropped.
                if(size() <= maxSize)
                {
                    return false;
                }
                File file = new File(directory, eldest.getValue().fileName);
                if(file.exists())
                {
                    boolean ok = file.delete();
                    if(deleteListener != null)
                    {
                        deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), ok);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The downloaded file of an item in the index that every screen selects, or null when it has
     * none.
     */
    static String getDownloadedPath(String key)
    {
        AudioCacheMap map = AudioCacheService.getCache(SHARED_FILE);
        // A null from getCache means the shared index is not loaded. Only pinned items count, and
        // only while their file exists.
        if(map == null || !map.isCached(key))
        {
            return null;
        }
        String path = map.getFilePath(key);
        return new File(path).exists() ? path : null;
    }

    /** Reads an index that save wrote. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String filename) throws IOException, ClassNotFoundException
    {
        // The default size also caps what putAll keeps. If the file holds more items than that,
        // the oldest are dropped and their files deleted, with no listener told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try(ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename)))
        {
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        }
        return map;
    }

    /** Writes the index to the file of that name in the app's files folder. */
    synchronized void save(Context context, String filename) throws IOException
    {
        try(ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
        {
            // A plain copy is written because writing the anonymous subclass itself would also
            // pull in this AudioCacheMap, which is not Serializable.
            out.writeObject(new LinkedHashMap<>(items));
        }
    }

    String getDirectory()
    {
        return directory;
    }

    /**
     * The path of the file of key's item; for a string that is no key here (the screens pass
     * CacheItem.fileName), the path of the file of that name in the cache folder.
     */
    synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        return new File(directory, item != null ? item.fileName : key).getPath();
    }

    /** The path of the file of key's item; "" when the index holds no item for key. */
    synchronized String getItemPath(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? new File(directory, item.fileName).getPath() : "";
    }

    /** Where a download of key's file may be written before it is complete. */
    String getTempPath(String key)
    {
        return getFilePath(key) + ".part";
    }

    synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // An absent key gives CacheItem.empty() instead of null. getStatus and isCached then need
        // no null check, and no item is made.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String key)
    {
        return getItem(key).state;
    }

    /** Whether key's file is kept. */
    synchronized boolean isCached(String key)
    {
        return getItem(key).cached;
    }

    /** Whether the index holds an item for key, in any state (queued, downloading, kept...). */
    synchronized boolean isDownloaded(String key)
    {
        return items.containsKey(key);
    }

    /** Takes every item of other, in place of its own item of the same key. */
    void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> taken;
        // Other's items are copied under other's lock and then put under this map's lock, so the
        // two locks are never held together.
        synchronized(other)
        {
            taken = new LinkedHashMap<>(other.items);
        }
        synchronized(this)
        {
            items.putAll(taken);
        }
    }

    synchronized void setPinned(String key, boolean pinned)
    {
        // item creates the entry when it is absent, so pinning an unknown key adds it to the
        // index.
        CacheItem item = item(key);
        if(item.cached != pinned)
        {
            item.cached = pinned;
            changed(key, item);
        }
    }

    synchronized void setStatus(String key, CacheItem.CacheState state)
    {
        setProgressStatus(key, item(key).progress, state);
    }

    synchronized void setProgress(String key, int progress)
    {
        setProgressStatus(key, progress, item(key).state);
    }

    synchronized void setProgressStatus(String key, int progress, CacheItem.CacheState state)
    {
        CacheItem item = item(key);
        // The listener hears only of real changes; setting the same progress and state again is
        // silent.
        if(item.progress != progress || item.state != state)
        {
            item.progress = progress;
            item.state = state;
            changed(key, item);
        }
    }

    synchronized void setTempPath(String key, String path)
    {
        item(key).tempPath = path;
    }

    /** Key's item, made (its file named after the key) when the index has none. */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if(item == null)
        {
            // The file name is a name-based UUID of the key's UTF-8 bytes, so the same key always
            // gives the same file name, across runs too.
            item = new CacheItem(UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString());
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item)
    {
        if(statusListener != null)
        {
            statusListener.onStatusChanged(key, item.state);
        }
    }
}
