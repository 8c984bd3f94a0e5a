/*
 * Runs an Android service that keeps an in-memory map of cached audio items, keyed by URI and tied
 * to a named cache file, and drives the separate FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater services through intents. Requests arrive either through onStartCommand
 * actions or through the CacheBinding methods reached via the binder from onBind. Results come
 * back as local broadcasts to the four inner receivers registered in onCreate; these update item
 * status, keep the foreground download notification, and re-broadcast AudioCache events. Shared
 * state includes the static registry of maps by filename, the current map and filename, and one
 * in-flight save and load name. A download counter drives the foreground state, and change and
 * save timestamps decide whether a save is needed.
 */
package com.mivorio.dev27966.app200513;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches downloaded audio files.
 *
 * Caches are kept as AudioCacheMaps of CacheItems.
 *
 */
public class AudioCacheService extends Service implements CacheBinding {

    /**
     * Registry of cache maps by cache filename, shared by every instance in the process and
     * created lazily by putCache, so getCache returns null until the first put. ConcurrentHashMap
     * accepts no null keys or values, which is why putCache removes the entry instead of storing a
     * null map.
     */
    private static Map<String,AudioCacheMap> caches;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads counted toward the foreground notification: raised once per started
     * download and lowered by the receivers as each counted download ends. It is clamped at zero,
     * and reaching zero saves a changed cache and leaves the foreground.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate; every receiver registration and every broadcast goes through it, so all
     * events stay inside this process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Gets each status change after the STATUS_CHANGE broadcast has been sent, when not null.
     */
    private StatusListener listener;
    /**
     * URIs whose download is being tracked. The field is null rather than an empty set when
     * nothing is tracked, so every reader must check for null, as isDownloading does.
     */
    private Set<String> downloadingUrls;
    /**
     * Stamped on each status change and on each successful load; a save is due while this is later
     * than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Moved forward only when the tracked save reports SAVED, and then to the time that save
     * started, not the time it finished.
     */
    private long lastSaveTime;
    /** When the save in flight was started; a successful save is dated by its start. */
    private long saveStartTime;
    /**
     * Cache file of the load in flight, or "" for none. loadCache skips a repeat request for the
     * same name, and the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR branches ignore any
     * other name.
     */
    private String loadFilename;
    /**
     * Cache file of the save in flight, or "" for none. saveCache skips a repeat request for the
     * same name, and the saver receiver ignores replies for any other name.
     */
    private String saveFilename;

    // Filename of the cache currently in use
    private String currentFilename = "";

    // Cache file to load once the running save completes
    private String pendingFilename = "";

    /**
     * Get the default cache size.
     * @return The default cache size.
     */
    static int getDefaultCacheSize() {
        // Used as the size of every AudioCacheMap this service creates.
        return 1024;
    }

    /**
     * Counts a started download and shows the download notification
     * in the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        // Only startDownload calls this, once per accepted download, so the count matches the
        // single decrement each receiver makes when that download ends.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification,notification);
    }

    /**
     * Stores the map under the filename, or removes the entry when the map is null; a null or
     * empty filename is ignored. For example, putCache("a", null) drops the map registered as "a".
     */
    public static void putCache(String filename,AudioCacheMap cacheMap) {
        if(filename == null || filename.length() == 0) return;
        if(caches == null) caches = new ConcurrentHashMap<>();
        if(caches == null) return;
        if(cacheMap != null) caches.put(filename,cacheMap);
        else caches.remove(filename);
    }

    /**
     * Returns null for an empty name, before any putCache has run, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if(filename == null || filename.length() == 0) return null;
        if(caches == null) return null;
        return caches.get(filename);
    }

    /**
     * Records in the private preferences file "AudioCacheService" a flag keyed "notfound_" plus
     * the filename; apply writes it in the background. The flag persists across restarts, and
     * mergeAndDelete reads it through isNotFound to skip such files.
     */
    private static void markNotFound(Context context,String filename) {
        if(filename == null || filename.length() == 0) return;
        String key = "notfound_";
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
        if(prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) return;
        editor.putBoolean(key.concat(filename),true);
        editor.apply();
    }

    /**
     * False for an empty name or when no flag was ever stored for it.
     */
    private static boolean isNotFound(Context context,String filename) {
        if(filename == null || filename.length() == 0) return false;
        String key = "notfound_";
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
        if(prefs == null) return false;
        return prefs.getBoolean(key.concat(filename),false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service, through which clients call the
        // CacheBinding methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered and before any status change tries
        // to broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on. The id "audio_cache" must match the one
        // getNotificationBuilder uses; low importance, no badge, lights or vibration keep the
        // progress notification quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Static directory shared by every AudioCacheMap, under the app cache directory in
        // "audio"; it is set here before any map is asked for paths.
        AudioCacheMap.directory = new File(getCacheDir(),"audio").getPath();
        // The field initializer has already built a map, so it is replaced only when null or the
        // EMPTY sentinel. Fields initialize in textual order and statusListener is declared after
        // cacheMap, so the listener can only be attached here.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(),deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered once; the null checks keep a second registration
        // from happening.
        if(downloaderReceiver == null) {
            // FileDownloaderReceiver handles these five downloader outcomes.
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200513.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev27966.app200513.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev27966.app200513.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev27966.app200513.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app200513.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver,filter);
            }
        }

        if(saverReceiver == null) {
            // Clearing saveFilename means no save is treated as in flight when the service starts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200513.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app200513.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app200513.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,filter);
                saveFilename = "";
            }
        }

        if(loaderReceiver == null) {
            // AudioCacheLoaderReceiver handles these four loader outcomes; loadFilename is cleared
            // so no load counts as in flight.
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200513.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev27966.app200513.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev27966.app200513.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app200513.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,filter);
                loadFilename = "";
            }
        }

        if(updaterReceiver == null) {
            // AudioCacheUpdaterReceiver gets the replies for downloads recorded into a cache file
            // other than the current one.
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200513.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app200513.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app200513.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        // Expects a non-null intent carrying an action. Because START_NOT_STICKY is returned, the
        // system does not restart the service with a null intent after killing it.
        String action = intent.getAction();
        // START and SET_ITEM only ensure the service is running; they do no further work here.
        if(action.equals("com.mivorio.dev27966.app200513.AudioCache.action.START")) {
        } else if(action.equals("com.mivorio.dev27966.app200513.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current cache file; if both are empty,
            // saveCache returns without starting anything.
            String filename = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only if lastChangeTime is later than
            // lastSaveTime; for example, a change at 1000 after a save dated 900 saves. Without
            // the flag it always saves.
            if (!intent.getBooleanExtra("com.mivorio.dev27966.app200513.extra.ONLY_IF_CHANGED",false) || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if(action.equals("com.mivorio.dev27966.app200513.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Same fallback as for saving; loadCache then ignores an empty name or a load of that
            // file already in flight.
            loadCache(filename);
        } else if(action.equals("com.mivorio.dev27966.app200513.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.mivorio.dev27966.app200513.AudioCache.action.DOWNLOAD")) {
            // Missing OVERWRITE and AUTOPLAY extras default to false; the boolean startDownload
            // returns is not used here.
            String uri = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev27966.app200513.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY",false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY_INTENT");
            startDownload(uri,overwrite,autoplay,autoplayIntent);
        } else if(action.equals("com.mivorio.dev27966.app200513.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FROM_URI");
            // Deletes the cached file for FROM_URI through deleteCache, which also checks that
            // downloads are allowed.
            deleteCache(uri);
        }
        // The system should not recreate the service on its own after killing it; work resumes
        // only on the next start or bind.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no late broadcast changes state while the service is
        // torn down.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveCache puts the map into the static registry under the current filename before
        // starting the saver, so the map stays reachable after cacheMap is cleared below.
        saveIfChanged();
        // Detaching the listeners keeps a map left in the registry from calling back into this
        // destroyed service.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Turns FileDownloader outcomes into map status changes, AudioCache broadcasts and foreground
     * notification updates. Each outcome is acted on when the download belongs to the current
     * cache file or cacheMap.isDownloaded reports the URI; DOWNLOADED also has a separate path for
     * downloads made for another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            // Carries the cache file that was current when startDownload sent the request; it
            // differs from currentFilename if another file was selected since.
            String filename = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.AUDIO_CACHE_FILENAME");
            boolean current = (filename != null && filename.equals(currentFilename));
            if("com.mivorio.dev27966.app200513.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(current || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.TO_PATH");
                        cacheMap.setStatus(fromUri,CacheItem.CacheState.DOWNLOADING);
                        // Tracking the URI lets the later DOWNLOADED, CANCELLED or ERROR event
                        // count it down even after the cache file has been switched.
                        addDownloading(fromUri);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev27966.app200513.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI",fromUri);
                        broadcast.putExtra("com.mivorio.dev27966.app200513.extra.TO_PATH",toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if("com.mivorio.dev27966.app200513.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(current || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.TO_PATH");
                        // Pinned first, then the status; the status change reaches statusListener,
                        // which stamps lastChangeTime and broadcasts STATUS_CHANGE.
                        cacheMap.setPinned(fromUri,true);
                        cacheMap.setStatus(fromUri,CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY",false);
                        if(autoplay) {
                            // The PendingIntent travels in the downloader's extras; if its sender
                            // has cancelled it, the exception is ignored and no playback starts.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Must be worked out before the URI leaves downloadingUrls, since
                        // isDownloading is false afterwards. For example, a download started under
                        // file "a" that finishes after "b" was selected has current false but
                        // isDownloading true, so it is still counted down.
                        boolean counted = current || isDownloading(fromUri);
                        if(downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if(downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        // Announces the finished download with the source URI and target path.
                        broadcastDownloaded(fromUri,toPath);

                        // The last counted download to end saves a changed cache and leaves the
                        // foreground; passing true also removes the progress notification.
                        // Clamping at zero keeps extra events from driving the count negative.
                        if(counted) {
                            --activeDownloads;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs independently of the block above. When the download was made for
                    // another cache file, AudioCacheUpdater records it in that file and replies to
                    // AudioCacheUpdaterReceiver.
                    if(!current) {
                        // Store the download in the cache file it belongs to
                        String toPath = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.TO_PATH");
                        if(filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updater = new Intent("com.mivorio.dev27966.app200513.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all of the downloader's extras, among them AUTOPLAY and
                                // AUTOPLAY_INTENT, before the updater-specific keys are set.
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.mivorio.dev27966.app200513.extra.AUDIO_CACHE_FILENAME",filename);
                            updater.putExtra("com.mivorio.dev27966.app200513.extra.KEY",fromUri);
                            updater.putExtra("com.mivorio.dev27966.app200513.extra.PATH",toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,updater);
                        }
                    }
                }
            }
            if("com.mivorio.dev27966.app200513.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isDownloaded(fromUri)) {
                        // Both values fall back to 0 when missing and are narrowed to int for the
                        // progress bar.
                        long progress = intent.getLongExtra("com.mivorio.dev27966.app200513.extra.PROGRESS_BYTES", 0L);
                        long max = intent.getLongExtra("com.mivorio.dev27966.app200513.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.TO_PATH");
						// Shows only the last path segment. For example, "/cache/audio/x.mp3"
						// shows "x.mp3"; a backslash is used only when no slash is present, a path
						// with no separator is shown whole, and a null path shows "".
						String shownName = "";
						if(toPath != null) {
                            int sep = toPath.lastIndexOf('/');
                            if(sep < 0) sep = toPath.lastIndexOf('\\');
                            if(sep >= 0) {
                                shownName = toPath.substring(sep + 1);
                            } else {
                                shownName = toPath;
                            }
                        }
                        // The shared builder is reused for every update, and the notification id
                        // is the one passed to startForeground, so this replaces the foreground
                        // notification in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(shownName)
                                .setProgress((int) max,(int) progress,false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification,notification);
                    }
                }
            }
            // A cancellation sends no AudioCache broadcast of its own; the CANCELLED status
            // reaches clients through statusListener's STATUS_CHANGE.
            if("com.mivorio.dev27966.app200513.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setStatus(fromUri,CacheItem.CacheState.CANCELLED);
						// Computed before removal for the same reason as in the DOWNLOADED branch.
						boolean counted = current || isDownloading(fromUri);
						if(downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if(downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        if(counted) {
                            --activeDownloads;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A non-empty error message is sent in the FILE extra of the ERROR broadcast; without
            // one, broadcastError sends FILE as "".
            if("com.mivorio.dev27966.app200513.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(current || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setStatus(fromUri,CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev27966.app200513.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev27966.app200513.extra.FILE",errorMessage);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
						// Computed before removal for the same reason as in the DOWNLOADED branch.
						boolean counted = current || isDownloading(fromUri);
						if(downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if(downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        if(counted) {
                            --activeDownloads;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only replies for saveFilename. Each of the three outcomes clears saveFilename and
     * then starts any pending load, so a load queued behind a save starts only once that save has
     * ended; only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev27966.app200513.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FILENAME");
                if(filename != null && filename.equals(saveFilename)) {
                    // Dating the save by its start keeps later changes unsaved. For example, a
                    // save starting at 1000, a change at 1200 and SAVED at 1500 leave lastSaveTime
                    // at 1000, which is below 1200, so the cache still counts as changed.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev27966.app200513.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev27966.app200513.extra.FILENAME",filename);
                    broadcastManager.sendBroadcast(broadcast);
                    saveFilename = "";
                    // Starts the queued load and clears the name; loadCache itself also clears
                    // pendingFilename when the names match.
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.mivorio.dev27966.app200513.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FILENAME");
                if(filename != null && filename.equals(saveFilename)) {
                    broadcastCancelled(filename);
                    saveFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.mivorio.dev27966.app200513.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastError();
                    saveFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of loader reply: those flagged MERGE_AND_DELETE, which come from
     * mergeAndDelete, and plain loads, which are only taken for the current cache file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev27966.app200513.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean ok = false;
                    // The merged file's map is looked up in the static registry, and nothing
                    // happens if it is absent or the file is the current one. Otherwise the
                    // current map's entries merge into the loaded map, that map becomes current,
                    // and the file is deleted in the background.
                    if(intent.getBooleanExtra("com.mivorio.dev27966.app200513.extra.MERGE_AND_DELETE",false)) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap loadedMap = getCache(filename);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = deleteListener;
                                    loadedMap.statusListener = statusListener;
                                    if (loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        loadedMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = loadedMap;
                                    // Re-registering under currentFilename makes later saves of
                                    // the current file write the merged map; when no file is
                                    // current, putCache ignores the empty name.
                                    putCache(currentFilename,AudioCacheService.this.cacheMap);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the file is deleted only if it exists, and the result
                                // is not needed.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // Nothing to do once the merged file is deleted
                                        }
                                    }).execute(path);
                                }
                                // Flagging the file stops mergeAndDelete from requesting it again,
                                // and removing its registry entry stops getCache from returning
                                // the map under the old name.
                                markNotFound(AudioCacheService.this,filename);
                                if (filename != null && filename.length() > 0) {
                                    if(caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                                ok = true;
                            }
                        }
                        if (ok) {
                            // Stamping a change makes the next saveIfChanged write the merged
                            // cache.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if(filename.equals(currentFilename)) {
                        // With load set, the registry map for this file absorbs the current map's
                        // entries and becomes current. If none is registered, switchToFile
                        // installs an empty map, and its loadCache call returns at once because
                        // loadFilename still names this file.
                        switchToFile(filename,true);
                        if(filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, after the switch, so the load counts as in flight until
                        // here.
                        loadFilename = "";
                    }
                }
            } else if("com.mivorio.dev27966.app200513.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FILENAME");
                // Only the load in flight is reported as cancelled; replies for other names are
                // ignored.
                if(filename != null && filename.equals(loadFilename)) {
                    broadcastCancelled(filename);
                    loadFilename = "";
                }
            } else if("com.mivorio.dev27966.app200513.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FILENAME");
                // In merge mode the missing file is only flagged, so it is not requested again;
                // otherwise the tracked load ends with an error broadcast.
                if(intent.getBooleanExtra("com.mivorio.dev27966.app200513.extra.MERGE_AND_DELETE",false)) {
                    markNotFound(AudioCacheService.this,filename);
                } else {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            } else if("com.mivorio.dev27966.app200513.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.FILENAME");
                // Errors from merge loads are dropped without any broadcast; only the tracked
                // plain load reports one.
                if(!intent.getBooleanExtra("com.mivorio.dev27966.app200513.extra.MERGE_AND_DELETE",false)) {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded into another cache file. A URI
     * still tracked is counted down only here; if FileDownloaderReceiver already removed it,
     * isDownloading is false and the count is not lowered twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev27966.app200513.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY",false);
                    // Autoplay extras come from the updater's reply; a cancelled PendingIntent is
                    // ignored.
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Tracked URI: untrack it, announce it and count it down. Untracked: only
                    // announce it.
                    if(isDownloading(fromUri)) {
                        if(downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if(downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri,toPath);

                        // Same end-of-downloads handling as in FileDownloaderReceiver: clamp, save
                        // if changed, leave the foreground.
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri,toPath);
                    }
                }
            } else if("com.mivorio.dev27966.app200513.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.mivorio.dev27966.app200513.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isDownloading(fromUri)) {
                        if(downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if(downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcasts the result of deleting a cached file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Declared before cacheMap so that its initializer gets a non-null listener, since fields
        // initialize in textual order; success broadcasts DELETED, failure an ERROR with a
        // message.
        @Override
        public final void onFileDeleted(String key,String path,boolean success) {
            if(success) {
                broadcastDeleted(key,path);
            } else {
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
            }
        }
    };

    /**
     * The map in use; switchToFile and the merge path replace it, and onDestroy sets it to null,
     * which is why the binder methods check for null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(),deleteListener);

    /**
     * Method called when the cache status changes.
     */
    private StatusListener statusListener = new StatusListener() {
        // Each change stamps lastChangeTime, broadcasts STATUS_CHANGE with the status name and the
        // key, and then forwards to listener.
        @Override
        public void onStatusChanged(String filename,CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev27966.app200513.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev27966.app200513.extra.STATUS",status.name());
            broadcast.putExtra("com.mivorio.dev27966.app200513.extra.FILE",filename);
            broadcastManager.sendBroadcast(broadcast);

            if(listener != null) {
                listener.onStatusChanged(filename,status);
            }
        }
    };

    /**
     * Built once and reused by every notification; the channel id matches the one created in
     * onCreate, and only-alert-once keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * With no map registered for the file, a new empty map is registered and a load is started, so
     * the cache stays empty until LOADED arrives. Otherwise the registry map is adopted, and with
     * load set it first absorbs the current map's entries. currentFilename changes last in both
     * cases.
     */
    private void switchToFile(String filename,boolean load) {
        AudioCacheMap cache = getCache(filename);
        if(cache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(),deleteListener);
            cacheMap.statusListener = statusListener;
            putCache(filename,cacheMap);
            loadCache(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if(load && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        currentFilename = filename;
    }

    private void saveCache(String filename) {
        // Saves the current map under the given name, which need not be the current file.
        saveCache(filename,cacheMap);
    }

    private void saveCurrent() {
        // Registers the map under the current name and starts its save; an empty current name does
        // nothing.
        putCache(currentFilename,cacheMap);
        saveCache(currentFilename);
    }

    private void saveIfChanged() {
        if(hasChangedSinceSave()) {
            // Writes the current map under the current file only when a change is newer than the
            // last save.
            saveCache(currentFilename,cacheMap);
        }
    }

    private void saveCache(String filename,AudioCacheMap cacheMap) {
        // An empty name, a null map, or a save of the same file already in flight all return at
        // once. A save of another file takes over saveFilename, so replies for the earlier save
        // are then ignored.
        if (filename == null || filename.length() == 0) return;
        if(cacheMap == null) return;
        if(filename.equals(saveFilename)) {
            return;
        }
        // The saver intent carries only the filename; the map is placed in the static registry
        // under that name just before the saver starts.
        Intent saver = new Intent(this,AudioCacheSaver.class);
        putCache(filename,cacheMap);
        saver.putExtra("com.mivorio.dev27966.app200513.extra.FILENAME",filename);
        saveFilename = filename;
        // Recorded so that SAVED can date lastSaveTime by the start of this save.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this,saver);
    }

    private boolean hasChangedSinceSave() {
        // Strictly later: equal times count as saved, and both start at 0, so a fresh service
        // reports no changes.
        return lastChangeTime > lastSaveTime;
    }

    final void loadCache(String filename) {
        // A repeat request for the load in flight is skipped; a different name takes over
        // loadFilename, so failure replies for the older load are ignored.
        if(filename == null || filename.length() == 0) return;
        if(filename.equals(loadFilename)) {
            return;
        }
        Intent loader = new Intent(this,AudioCacheLoader.class);
        loader.putExtra("com.mivorio.dev27966.app200513.extra.FILENAME",filename);
        loadFilename = filename;
        startService(loader);
        if(filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    @Override
    public String getFilePath(String key) {
        // Returns "" when no map is present.
        return cacheMap != null? cacheMap.getFilePath(key) : "";
    }

    public final String getItemPath(String key) {
        return cacheMap != null? cacheMap.getItemPath(key) : "";
    }

    /**
     * Marks the URL as downloading.
     */
    private void addDownloading(String url) {
        // The set is created on first use; downloaded URIs are removed by the receivers, which
        // reset it to null when it empties.
        if(downloadingUrls == null) {
            downloadingUrls = new ArraySet<>();
        }
        downloadingUrls.add(url);
    }

    /**
     * Check if the given URL is currently downloading.
     *
     * @param url The URL to be checked, or null.
     * @return True if a download is in progress.
     */
    final boolean isDownloading(String url) {
        // False for a null URL or when nothing is tracked.
        return downloadingUrls != null && url != null && downloadingUrls.contains(url);
    }

    @Override
    public boolean startDownload(String uri,boolean overwrite,boolean autoplay,PendingIntent autoplayIntent) {
        if(isDownloading(uri)) return true;
        if(cacheMap == null || uri == null || uri.length() == 0) {
            return false;
        }
        if(!overwrite && cacheMap.isCached(uri)) {
            final String target = cacheMap.getFilePath(uri);
            // The map entry alone is not trusted: the file must still exist for the download to be
            // skipped.
            if(new File(target).exists()) {
                cacheMap.setStatus(uri,CacheItem.CacheState.READY);

                broadcastAlreadyInCache(uri,target);
                return true;
            }
        }
        if(!CachePreferences.isDownloadAllowed()) {
            return false;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Counted and in the foreground before the downloader starts, so its first broadcast finds
        // the count raised.
        startForegroundNotification(notification);
        cacheMap.setStatus(uri,CacheItem.CacheState.QUEUED);

        // Creates the cache directory if it is missing; the result is not checked.
        new File(cacheMap.getDirectory()).mkdirs();

        // The temp path the map computes for this URI is stored on its item.
        String tmp = cacheMap.getTempPath(uri);
        cacheMap.setTempPath(uri,tmp);

        Intent downloader = new Intent(this,FileDownloader.class);
        downloader.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI",uri);
        downloader.putExtra("com.mivorio.dev27966.app200513.extra.TO_PATH",cacheMap.getFilePath(uri));
        downloader.putExtra("com.mivorio.dev27966.app200513.extra.ACCEPT_HEADER","audio/*");
        downloader.putExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY",autoplay);
        // Stamps the file current now, so the receivers can tell whether a reply belongs to the
        // file current when it arrives.
        downloader.putExtra("com.mivorio.dev27966.app200513.extra.AUDIO_CACHE_FILENAME",currentFilename);
        downloader.putExtra("com.mivorio.dev27966.app200513.extra.TIMESTAMP",System.currentTimeMillis());
        if(autoplayIntent != null) {
            downloader.putExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY_INTENT",autoplayIntent);
        }
        // The downloader always gets OVERWRITE false; the overwrite argument only decides whether
        // the cache check above is skipped.
        downloader.putExtra("com.mivorio.dev27966.app200513.extra.OVERWRITE",false);

        // Responses of type text/html are listed as unacceptable to the downloader.
        ArrayList<String> mimes = new ArrayList<>();
        mimes.add("text/html");
        downloader.putStringArrayListExtra("com.mivorio.dev27966.app200513.extra.UNACCEPTABLE_MIME_TYPES",mimes);

        startService(downloader);
        // Tracked after the downloader starts, so isDownloading makes a repeated request return
        // true without a second download.
        addDownloading(uri);
        return true;
    }

    @Override
    public boolean download(String uri) {
        // Plain download: no overwrite, no autoplay, no autoplay intent.
        return startDownload(uri,false,false,null);
    }

    @Override
    public void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled; any other state does nothing. The
        // outcome comes back as a CANCELLED broadcast to FileDownloaderReceiver.
        if(key == null || key.length() == 0) return;
        if(cacheMap == null) return;
        CacheItem.CacheState status = cacheMap.getStatus(key);
        if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev27966.app200513.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI",key);
            intent.putExtra("com.mivorio.dev27966.app200513.extra.TIMESTAMP",System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev27966.app200513.extra.AUDIO_CACHE_FILENAME",currentFilename);
            startService(intent);
        }
    }

    @Override
    public boolean deleteCache(final String key) {
        // Returns true whenever the key is cached, even if its path is empty or the delete later
        // fails. Deleting also needs downloads to be allowed.
        if(cacheMap == null) return false;
        if(key == null || key.length() == 0) return false;
        if(!CachePreferences.isDownloadAllowed()) {
            return false;
        }
        if(cacheMap.isCached(key)) {
            final String target = cacheMap.getFilePath(key);
            if(target != null && target.length() > 0) {
                // An existing file is deleted in the background and the result is broadcast. A
                // file already gone is unpinned and set READY at once, with no DELETED broadcast.
                if(new File(target).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // Runs after the asynchronous delete and uses whichever map is current
                            // at that time, none once the service is destroyed.
                            if(success) {
                                if(cacheMap != null) {
                                    cacheMap.setPinned(key,false);
                                    cacheMap.setStatus(key,CacheItem.CacheState.READY);
                                }
                                broadcastDeleted(key,target);
                            } else {
                                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,target));
                            }
                        }
                    }).execute(target);
                } else {
                    cacheMap.setPinned(key,false);
                    cacheMap.setStatus(key,CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public CacheItem getItem(String key) {
        // Without a map, CacheItem.empty() is returned instead of null.
        return cacheMap != null? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean isDownloaded(String key) {
        // False when no map is present.
        return cacheMap != null? cacheMap.isDownloaded(key) : false;
    }

    @Override
    public boolean isCached(String key) {
        // False when no map is present.
        return cacheMap != null? cacheMap.isCached(key) : false;
    }

    @Override
    public void setPinned(String key,boolean pinned) {
        // Ignored when no map is present.
        if(cacheMap != null) cacheMap.setPinned(key,pinned);
    }

    @Override
    public void setStatus(String key,CacheItem.CacheState status) {
        // Ignored when no map is present.
        if(cacheMap != null) cacheMap.setStatus(key,status);
    }

    @Override
    public void setProgress(String key,int progress,CacheItem.CacheState status) {
        // Ignored when no map is present.
        if(cacheMap != null) cacheMap.setProgressStatus(key,progress,status);
    }

    @Override
    public void setProgress(String key,int progress) {
        // Ignored when no map is present.
        if(cacheMap != null) cacheMap.setProgress(key,progress);
    }

    @Override
    public String getCacheDirectory() {
        // "" when no map is present.
        return cacheMap!= null? cacheMap.getDirectory() : "";
    }

    /**
     * Tells clients that a cache file finished loading or merging.
     */
    void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app200513.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev27966.app200513.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when a download is skipped because the file is already cached at toPath.
     */
    private void broadcastAlreadyInCache(String fromUri,String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app200513.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI",fromUri);
        broadcast.putExtra("com.mivorio.dev27966.app200513.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by both the downloader receiver and the updater receiver when a file is ready.
     */
    void broadcastDownloaded(String fromUri,String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app200513.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI",fromUri);
        broadcast.putExtra("com.mivorio.dev27966.app200513.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after a cached file has been removed.
     */
    void broadcastDeleted(String fromUri,String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app200513.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI",fromUri);
        broadcast.putExtra("com.mivorio.dev27966.app200513.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when a save or load of the named file is cancelled.
     */
    void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app200513.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev27966.app200513.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app200513.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent with an empty FILE extra, so clients get no key.
        broadcast.putExtra("com.mivorio.dev27966.app200513.extra.FILE","");
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastErrorMessage(String key,String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app200513.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The message goes in ERROR_MESSAGE and the key in FILE.
        broadcast.putExtra("com.mivorio.dev27966.app200513.extra.ERROR_MESSAGE",message);
        broadcast.putExtra("com.mivorio.dev27966.app200513.extra.FILE",key);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Select the cache for the given file.
     * @param filename The filename of a local file or an empty string.
     *
     * @see #mergeAndDelete(String)
     */
    public final void select(String filename) {
        // The filename must not be null; an empty name or the current file does nothing. With no
        // file current, the unsaved entries merge into the selected file's map. Otherwise the
        // current file is saved first and the switch does not merge. For example, going from "a"
        // to "b" starts saving "a", then adopts or loads "b".
        if(filename.length() > 0) {
            if(cacheMap != null) {
                if(filename.equals(currentFilename)) {
                    // Already loaded
                    return;
                }
                if(currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename,true);
                    return;
                }
                saveCurrent();
            }
            switchToFile(filename,false);
        }
    }

    /**
     * Loads the given cache file, merges it into the current cache and
     * deletes the file. Does nothing for the current file or for a file
     * already found missing.
     *
     * @param filename The cache file to merge.
     */
    public final void mergeAndDelete(String filename) {
        // The filename must not be null. The loader runs in merge mode and its reply is handled by
        // AudioCacheLoaderReceiver; loadFilename is not set, so a plain load in flight is
        // unaffected.
        if(filename.length() > 0) {
            if(!isNotFound(this,filename)) {
                // Skip files already found missing
                if(!filename.equals(currentFilename)) {
                    // Only merge other cache files
                    Intent loader = new Intent(this,AudioCacheLoader.class);
                    loader.putExtra("com.mivorio.dev27966.app200513.extra.FILENAME",filename);
                    loader.putExtra("com.mivorio.dev27966.app200513.extra.MERGE_AND_DELETE",true);
                    startService(loader);
                }
            }
        }
    }
}
