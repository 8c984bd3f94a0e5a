/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. LOAD reads a file into the static
 * currentPlaylist, EXPAND rebuilds that playlist from string-array resources and may save it, and
 * SAVE writes it to a file. Every step records a PlaylistStatus in a field and in
 * SharedPreferences, so the static getStatus helpers can read progress from any context. CANCEL is
 * handled on the main thread in onStartCommand and stops work through the shared volatile loader,
 * builder and cancelled fields, which the worker thread checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio19592_PlaylistManager extends IntentService {

    // Playlist loader / saver
    private volatile Playlist.PlaylistFile loader;
    // Playlist expander
    private volatile Playlist.PlaylistBuilder builder;
    // Manager status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Obtained in onCreate, which runs before any intent arrives, so every broadcast helper can
     * use it without a null check.
     */
    private LocalBroadcastManager broadcaster;

    // Playlist state
    private static Playlist currentPlaylist;
    // Used to interrupt playlist expansion and loading
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio19592_PlaylistManager() {
        super("Audio19592_PlaylistManager");
    }

    // Actions
    private static final String ACTION_PREFIX = "com.mivorio.dev27966.app200513.Audio19592.PlaylistManager.";

    // Preferences
    private static final String PREFS_NAME = "com.mivorio.dev27966.app200513.Audio19592.PlaylistManager";
    /**
     * Preference key under which setStatus stores the status enum's name().
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Lets other components build action and broadcast strings, since broadcasts share this prefix
     * followed by "broadcast.".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit intent aimed at this service; the extra keys spelled out here match
     * EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Start the Loader
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio19592_PlaylistManager.class);
        // A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted.
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // 0 -> no maximum age
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private static final String LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev27966.app200513.PlaylistManager.extra.";
    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX, so extra keys and action
     * names never collide.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Receivers can register for these names, all sharing BROADCAST_PREFIX; every broadcast also
     * carries CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Handles cancel requests as soon as they arrive, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each startService call, before the intent is queued, so a
        // cancel can reach work already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();

            if (CANCEL.equals(action)) {
                // Flag the process to be stopped
                cancelled = true;
                // Stop builder and loader
                if (loader != null) loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
                if (builder != null) builder.cancel();
                // Now stop the service
                this.stopSelf();
            }
        }

        // The cancel intent is still queued, but onHandleIntent has no CANCEL branch, so it does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            /*
            *** LOAD ***
             */
            if (LOAD.equals(action)) {
                // Set the status
                setStatus(PlaylistStatus.LOADING);
                // Get the filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Get the max age of the playlist file in milliseconds (e.g: 24 hours = 86400000 millisecs)
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 24 * 60 * 60 * 1000);        // one day
                // Missing filename
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // If manager cancelled while loading -> notify and return
                if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Notify waiting activities / fragments of success / failure
                if (playlist != null) {
                    // Notify waiting activities and fragments
                    if (playlist != null) {
                        // Broadcast an intent with the playlist
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast goes out, so a receiver
                        // calling getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why loading failed: NOT_FOUND, STALE or
                    // ERROR_LOADING as set by loadPlaylist.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }


                /*
                *** EXPAND ***
                // Only expand the current (in-memory) playlist
                 */
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the user playlist -> the playlist to be expanded
                Playlist playlist = currentPlaylist;
                // EXPAND works only on a playlist already held in memory from an earlier LOAD or
                // from setCurrentPlaylist.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = playlist.id;

                // Get the intent data to expand the user playlist
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename with the flag set still
                // reaches savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                // If cancelled, there's no point in building a playlist
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    // Get resources
                    Resources resources = getResources();
                    if (resources != null) {
                        // Create the builder for the new user playlist
                        this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (builder != null) {
                            // Retrieve the arrays from resources
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descsResId);
                            String[] trackTypes = resources.getStringArray(typesResId);

                            // Copy the playlist settings to the builder
                            builder.maxLength = playlist.maxLength;
                            builder.initialTrack = playlist.initialTrack;
                            builder.uuid = playlist.uuid;
                            builder.options = playlist.options;
                            // Expand the new user playlist
                            newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If cancelled, notify waiting activities and fragments
                if (this.builder != null && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                // Notify waiting activities and fragments of success / failure
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the AudioService
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // Notify waiting activities and fragments
                    if (newPlaylist != null) {
                        // Broadcast an intent with the newPlaylist
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                    // Save the playlist but only after successful expansion
                    if (saveAfterExpanding) {
                        // Saving sets its own statuses and sends PLAYLIST_SAVED or ERROR, so
                        // receivers get a second broadcast after PLAYLIST_EXPANDED.
                        savePlaylist(newPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }


                /*
                *** SAVE ***
                 */
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist turns a null playlist or
                // filename into ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);


                /*
                *** CANCEL ***
                // Handled by onStartCommand
                 */
            }
        }
    }

    /**
     * Returns the loaded playlist only when the file loads without error, is not cancelled and
     * passes the age check; in every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Create the loader
        this.loader = new Playlist.PlaylistFile();
        if (loader == null) return null;

        try {
            // The time is taken before loading, so a slow load does not add to the measured age.
            long now = System.currentTimeMillis();
            // Load the playlist file
            loader.load(this, filename);

            // Stop if loading was cancelled or failed
            if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasError()) return null;

            // With maxAge 86400000 and a timestamp 25 hours old, age is 90000000, which is larger
            // than maxAge, so the result is STALE; a timestamp in the future gives a negative age
            // and is also STALE.
            long age = now - loader.timestamp;
            // i.e. if local playlist older than maxAge -> too old to use
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }

            // If still here -> use the playlist
            result = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Pass the playlist to the AudioService
            AudioService.onPlaylistLoaded(result);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * The saver takes over the loader field, so onDestroy can see its isSaving state and leave a
     * write in progress alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Create the saver
            this.loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Callers must set the status before broadcastError, because the error broadcast reads the
     * status field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences p = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a getStatus call from another component right
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works without a bound service; it returns UNKNOWN if no
     * status was ever written, and a stored name maps back through valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null && p.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reflects the last written status, which stays in preferences until the next setStatus, even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);

    }

    /**
     * Filename and playlist id are added only when known, so receivers must handle either extra
     * being absent.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return Audio19592_PlaylistManager.currentPlaylist;
    }

    /**
     * Lets other components seed the playlist that EXPAND and SAVE work on; it is static, so it
     * outlives any one service instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio19592_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel running processes

        // Don't cancel a save
        if (status != PlaylistStatus.SAVING) {
            // A save keeps running so the file is not left half written, while a load or any other
            // file task is marked cancelled.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            }
        }

        // Expanding can be cancelled
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

}
