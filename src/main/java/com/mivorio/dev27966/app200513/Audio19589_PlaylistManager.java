/*
 * Runs playlist load, expand, save and cancel requests for the app on an IntentService worker
 * thread, reporting each outcome through local broadcasts and a status written to private
 * SharedPreferences. A LOAD reads a file through Playlist.PlaylistFile and places the result in
 * the static currentPlaylist. EXPAND then reads that playlist, adds tracks from four string-array
 * resources and replaces it. SAVE writes the current playlist to a file. So EXPAND and SAVE need a
 * prior successful LOAD or a call to setCurrentPlaylist. CANCEL is acted on in onStartCommand on
 * the main thread, which flags the file task and builder that the worker thread is checking.
 */
package com.mivorio.dev27966.app200513;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one queued intent at a time on its own worker thread,
 * while onStartCommand and onDestroy run on the main thread; the fields below are volatile because
 * both threads touch them.
 */
public class Audio19589_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * The file task of the latest load or save, replaced by each one; other threads cancel it by
     * setting its state to CANCELLED.
     */
    private volatile Playlist.PlaylistFile store;
    /**
     * Builder of the latest expand; it stays set after the expand ends, so later cancel checks
     * still see its state.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the persisted status; sendErrorBroadcast reads it, so each path sets the
     * status before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    // The playlist most recently loaded or expanded by this service
    private static Playlist currentPlaylist;

    // Broadcast receiver extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev27966.app200513.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app200513.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast action Strings
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_ERROR = "com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app200513.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app200513.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app200513.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app200513.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app200513.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = "com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.action.CANCEL";
    /**
     * A value of 0 or less turns the age check in loadPlaylist off; if the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app200513.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREFERENCES_NAME = "com.mivorio.dev27966.app200513.Audio19589.PlaylistManager";
    private static final String ACTION_PREFIX = PREFERENCES_NAME + ".";

    public Audio19589_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio19589_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 accepts a stored playlist
     * however old its timestamp is. The caller must still start it with startService.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio19589_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale or cancelled, with status set to
     * match. If the read ends cancelled without throwing, status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist playlist = null;

        store = new Playlist.PlaylistFile();
        if (store != null) {
            try {
                // Taken before the load, so the age is measured from when the request began, not
                // from when the read finished.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasError()) {
                    long age = now - store.timestamp;
                    // A negative age means the stored timestamp lies in the future. Example: with
                    // a max age of 86400000 and a file written 90000000 ms ago, age is 90000000,
                    // which exceeds the limit, so the result is STALE and null.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        // Stored playlist is older than the allowed age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ignored) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any component can check progress without a reference to the
     * service; it gives UNKNOWN when nothing was written yet. valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final String key = "STATUS";
            if (preferences.contains(key)) {
                String statusName = preferences.getString(key, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    @SuppressWarnings("unused")
    public static String getActionPrefix() { return ACTION_PREFIX; }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before onHandleIntent runs; every broadcast stays inside the
        // app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is underway, the file task is left alone so the write can finish; a running
        // load is cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Cancel loading the playlist file
            if (store != null && (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            }
        }

        // Cancel expanding in-memory playlist
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Retrieve parameters from intent extras
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

                if (filename != null && !"".equals(filename)) {
                    // Load the requested Playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Any of three cancel signals counts: the service flag, the file task's state,
                    // or the state of the builder from an earlier expand.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Load was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist == null) {
                        // Failed to load playlist from storage
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else { // playlist != null
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so that receivers calling getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // No filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Works on currentPlaylist, not on the intent; with none present it ends as
                // ERROR_EXPANDING with no ids in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);

                // Retrieve parameters from intent
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four ids are needed: 0, the default, is never a valid resource id, and
                    // getStringArray then throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, and !"".equals(null) is true, so the flag can
                    // still be true; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =  !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null; // calculated by this Service
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Preserve metadata from existing Playlist
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.fileName = playlist.fileName;

                                // Expand playlist
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the success case, so a cancelled builder is reported as
                    // cancelled even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Expanding has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) { // playlist successfully expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; then currentPlaylist is replaced and the
                        // EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Send expanded playlist broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs on the same worker thread after the broadcast, so the
                        // final persisted status becomes SAVED or ERROR_SAVING, not EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a missing or empty
                // filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Lets other code provide the playlist that EXPAND and SAVE act on without running a LOAD
     * first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @SuppressWarnings("unused")
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted value, which keeps its last state after the service
        // stops.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // ACTION_CANCEL is used to stop ongoing tasks
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistFile.TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the builder again and
                // cancels the file task unless a save is underway.
                stopSelf();

            }
        }
        // The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes to both the field and the stored preference, so readStatus and the
     * broadcasts agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status can be read as soon as setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, a null or empty filename, and an IOException all end in the ERROR_SAVING
     * path below.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Save the Playlist to file storage
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistFile(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    // Returning here keeps a successful save from falling through to the error
                    // status and broadcast.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void sendSavedBroadcast(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status field together with whichever of filename and playlist id is
     * non-null, so set the status before calling.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }
}
