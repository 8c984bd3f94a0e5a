/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is acted on at once in onStartCommand on the main thread. Each step goes through
 * setStatus, which keeps a volatile field and also commits the status name to private
 * SharedPreferences, so the static is* helpers can query it from any context. Results go out as
 * local broadcasts. The static currentPlaylist links the actions: LOAD and EXPAND replace it on
 * success, while EXPAND and SAVE read it, so those need an earlier LOAD or setCurrentPlaylist
 * call.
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

public class Audio19315_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate; every broadcast method dereferences it, so they rely on onCreate
     * having run first.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance for as long as the process lives and is
     * shared with any caller of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; only a CANCEL intent sets it.
     */
    private volatile boolean cancelled;
    /**
     * Holds the builder of the current EXPAND so onStartCommand and onDestroy can cancel it from
     * another thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Reused for both loading and saving; the cancel paths mark it cancelled by writing its state
     * directly.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Last status set in this instance; broadcastError copies its name into the error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio19315_PlaylistManager() {
        super("Audio19315_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads without
     * error is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev27966.app200513.Audio19315.PlaylistManager.action.LOAD", null, context, Audio19315_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an IO error.
     * A cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so age compares the file's timestamp with the
                // start of the load.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if ((!this.loader.isCancelled()) && (!this.loader.hasError())) {
                    long age = (now - this.loader.timestamp);
                    // With maxAge 0 any age passes; with maxAge 60000 a file stamped 30000 ms
                    // before now is FRESH, while one stamped 90000 ms before, or stamped after now
                    // (negative age), is STALE.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        // AudioService is told of the new playlist here, before onHandleIntent
                        // swaps currentPlaylist and broadcasts.
                        playlist = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works without a running
     * service; a missing key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev27966.app200513.Audio19315.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            // putStatus stores enum names, so valueOf maps them back; a stored string that is not
            // a constant name would make valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", result.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev27966.app200513.Audio19315.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE actions act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio19315_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException from save all end at
     * ERROR_SAVING with an error broadcast carrying the file name; success sets SAVED and
     * broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Field and preferences are updated together, so a getStatus call after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.putStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app200513.Audio19315.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously and blocks the calling thread until the preferences are
     * stored.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev27966.app200513.Audio19315.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra lets receivers tell failure kinds apart, for example ERROR_LOADING,
     * NOT_FOUND or CANCELLED_EXPANDING; file name and playlist id extras are added only when
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app200513.Audio19315.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio19315_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return PlaylistStatus.EXPANDING == Audio19315_PlaylistManager.getStatus(wrapper);
    }

    /**
     * Like isExpanding, derived from the persisted status, so it reflects the last value any
     * instance committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = Audio19315_PlaylistManager.getStatus(wrapper);
        return (PlaylistStatus.LOADING == current) || (PlaylistStatus.EXPANDING == current);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = Audio19315_PlaylistManager.getStatus(wrapper);
        return (PlaylistStatus.SAVING == current) || (PlaylistStatus.EXPANDING == current);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the service context is not usable as a Context until onCreate.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load in progress is marked cancelled, but not while the status is SAVING, so destruction
     * does not interrupt a save; a pending or running expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        if ((PlaylistStatus.SAVING != this.status) && ((this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))) {
            this.loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action; IntentService delivers queued intents here one after
     * another on a single worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist loaded = null;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app200513.Audio19315.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so even a request with no
                // file name passes through LOADING before ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms (24 hours) applies only when the extra is absent;
                // createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if ((fileName == null) || ("".equals(fileName))) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                } else {
                    loaded = this.loadPlaylist(fileName, maxAge);
                    // Any of three signals counts as a cancel: the CANCEL flag, a cancelled
                    // loader, or a cancelled expander in this instance; a playlist already loaded
                    // is then not broadcast.
                    if ((this.cancelled) || (((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    } else {
                        // The broadcast carries only the file name and playlist id; the playlist
                        // object itself is reached through getCurrentPlaylist.
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev27966.app200513.Audio19315.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before sending, so receivers reading
                                // it on arrival get the new playlist.
                                Audio19315_PlaylistManager.currentPlaylist = loaded;
                                loadedIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", fileName);
                                loadedIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                                this.broadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The STATUS extra holds whatever loadPlaylist last set, which tells
                            // receivers why nothing was loaded.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev27966.app200513.Audio19315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", fileName);
                            this.broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev27966.app200513.Audio19315.PlaylistManager.action.EXPAND".equals(action)) {
                    // EXPAND works on currentPlaylist; when it is null the request ends at
                    // ERROR_EXPANDING with a broadcast carrying neither file name nor id.
                    this.setStatus(PlaylistStatus.EXPANDING);
                    Playlist current = Audio19315_PlaylistManager.currentPlaylist;
                    if (current != null) {
                        String playlistId = current.id;
                        // Each resource id defaults to 0 when missing, and getStringArray rejects
                        // 0 with Resources.NotFoundException, so callers must supply all four.
                        int filesResId = intent.getIntExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String saveFileName = intent.getStringExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME");
                        // Saving follows only when the flag is true and the file name is not
                        // empty; a null file name passes this test and savePlaylist then reports
                        // ERROR_SAVING.
                        boolean saveAfterExpanding = ((!"".equals(saveFileName)) && (intent.getBooleanExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                        Playlist expanded = null;
                        // A cancel received before building starts ends the request here and skips
                        // every later check.
                        if (!this.cancelled) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The new playlist keeps the current id and title, copies author,
                                // image, description and link, and takes its tracks from the four
                                // resource arrays.
                                this.expander = new Playlist.PlaylistBuilder(current.id, current.title);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistBuilder builder = this.expander;
                                    builder.author = current.author;
                                    builder.imageUrl = current.imageUrl;
                                    builder.description = current.description;
                                    builder.link = current.link;
                                    expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        } else {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, current.id);
                            return;
                        }
                        // A cancel during building wins over a finished result, so nothing
                        // expanded is published.
                        if ((this.expander != null) && (this.expander.isCancelled())) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlistId);
                        } else if (expanded != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist; currentPlaylist is
                            // swapped to it only after this call.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.mivorio.dev27966.app200513.Audio19315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Swapped before the broadcast so receivers read the expanded
                                // playlist from getCurrentPlaylist.
                                Audio19315_PlaylistManager.currentPlaylist = expanded;
                                expandedIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                this.broadcaster.sendBroadcast(expandedIntent);
                            }
                            // The save runs on the same worker thread after the broadcast, and its
                            // SAVING and SAVED or ERROR_SAVING statuses overwrite EXPANDED in
                            // preferences.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expanded, saveFileName);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                    }
                } else {
                    if ("com.mivorio.dev27966.app200513.Audio19315.PlaylistManager.action.SAVE".equals(action)) {
                        // savePlaylist sets SAVING again itself; it reads currentPlaylist, so a
                        // null playlist there ends at ERROR_SAVING.
                        this.setStatus(PlaylistStatus.SAVING);
                        this.savePlaylist(Audio19315_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME"));
                    } else {
                        // cancelling is handled in onStartCommand
                        if ("com.mivorio.dev27966.app200513.Audio19315.PlaylistManager.action.CANCEL".equals(action)) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.mivorio.dev27966.app200513.Audio19315.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                // Marking the loader cancelled lets loadPlaylist and the check after it see the
                // cancel from the worker thread.
                this.loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels any running load or
            // expansion.
            this.stopSelf();
        }
        // The CANCEL intent is still handed to the superclass as well, so it also reaches
        // onHandleIntent, whose CANCEL branch has no statements.
        return super.onStartCommand(intent, flags, startId);
    }
}
