package com.mivorio.dev27966.app200513;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that manages the Playlist. Loads and saves the Playlist file,
 * and expands the last Playlist loaded.
 * Sends local broadcasts to notify the Main Activity, and other components, when the operation has been completed.
 */
public class Audio19590_PlaylistManager extends IntentService {

	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev27966.app200513.Audio19590.PlaylistManager.broadcast.";
	/**
	 * Actions use a different prefix from broadcasts ("PlaylistManager.action." rather than
	 * "PlaylistManager.broadcast."), so a command and a broadcast never share an action string.
	 */
	private static final String ACTION_PREFIX = getActionPrefix() + "action.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev27966.app200513.PlaylistManager.extra.";
	/**
	 * Action to load the Playlist file named in EXTRA_FILENAME
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	/**
	 * Action to expand the current Playlist
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	/**
	 * Action to save the current Playlist to the file named in EXTRA_FILENAME
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	/**
	 * Handled in onStartCommand on the main thread rather than waiting in the queue, so it can
	 * interrupt the intent being processed.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Intents with this action are Broadcast when the Playlist has been successfully loaded
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Intents with this action are Broadcast if the Playlist could not be loaded
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * Intents with this action are Broadcast when the Playlist has been expanded
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Intents with this action are Broadcast when the Playlist has been saved
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Carries EXTRA_STATUS always, and EXTRA_FILENAME and EXTRA_PLAYLIST_ID only when they are
	 * known.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Extra with filename. Used by the ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE Intents and by the broadcasts.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Extra Id of the Playlist loaded, or expanded. Used when dispatching BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED
	 * and BROADCAST_ERROR Intents.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Extra with the maximum age, in milliseconds of the Playlist loaded
	 * If the playlist is older than this value it will NOT be loaded.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Extra with the resource ID of the audio files array. ACTION_EXPAND Intents only.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/**
	 * Extra with the resource ID of the audio titles array. ACTION_EXPAND Intents only.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/**
	 * Extra with the resource ID of the audio descriptions array. ACTION_EXPAND Intents only.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/*
	* Extra with the resource ID of the audio track types array. ACTION_EXPAND Intents only.
	*/
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Extra with the status name, sent with BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR Intents
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Extra whether the Playlist should be saved after it's expanded
	 * ACTION_EXPAND Intents only.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The last status is kept in preferences so readStatus can report it even when this service is
	 * not running.
	 */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev27966.app200513.Audio19590.PlaylistManager";
	private static final String SHARED_PREFS_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Default constructor
	 */
	public Audio19590_PlaylistManager() {
		super("Audio19590_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load, or a save while the status is not
		// SAVING, is marked cancelled. An expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
        super.onDestroy();
    }

	/**
	 * Creates an Intent with the action to Load the specified file
	 * @param context The context from which the intent will be started
	 * @param filename The name of the file.
	 * @return The created Intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 disables the age check in loadPlaylist, unlike a missing extra, which
		// defaults to one day.
		return new Intent(ACTION_LOAD, null, context, Audio19590_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Only ever set to true, so every later load or expand handled by this instance
				// reports cancellation.
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				stopSelf();
			}
		}

		// The intent is still queued, so ACTION_CANCEL also reaches onHandleIntent, where no
		// branch matches it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Intent broadcast;

		// Handle all Intents except the ACTION_CANCEL (which is handled by onStartCommand)
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of 0 or less turns the age limit off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);	// Default to 1-day age limit
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING through BROADCAST_ERROR rather than
					// BROADCAST_PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast a success message
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getCurrentPlaylist see the
							// new playlist. A failed load keeps the previous one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Broadcast an error message
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expands the last playlist loaded or set. Without one it fails with
				// ERROR_EXPANDING and no id.
				playlist = currentPlaylist;

				boolean saveAfterExpanding = false;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four ids must be supplied. A missing extra gives 0, which getStringArray
					// rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then refuses it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Kept in the field so onStartCommand and onDestroy can cancel it
								// during addTracks or build.
								playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (playlistBuilder != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistBuilder builder = playlistBuilder;
									builder.fileUri = playlist.fileUri;
									builder.titlesUri = playlist.titlesUri;
									builder.maxLevel = playlist.maxLevel;
									builder.maxFiles = playlist.maxFiles;
									expanded = builder
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// Checked before the result, so a cancelled build reports CANCELLED_EXPANDING
					// even if it returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							// Broadcast that the Playlist has been expanded
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers read the expanded
							// playlist.
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Runs on the same worker thread after the expanded broadcast. The
							// status moves on to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds. A null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Reports ERROR_SAVING for a null source, a null or empty filename, or an IOException.
	 * playlistFile is stored so ACTION_CANCEL can reach it.
	 */
	private void savePlaylist(Playlist source, String filename) {
		if (source != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			try {
				playlistFile = (source != null ? new Playlist.PlaylistFile(source) : null);
				if (playlistFile == null) {
					return;
				}
				playlistFile.save(this, filename);
				// Broadcast that the Playlist has been saved
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				// SAVED is stored before broadcasting, so a receiver calling readStatus sees it.
				setStatus(PlaylistStatus.SAVED);
				localBroadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an
	 * IOException; the status records which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before loading, so the time spent reading the file is not counted in the
				// age.
				long currentDateTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasError()) {
					// Exit if loading was cancelled or failed
					if (playlistFile.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long ageMillisecs = currentDateTime - playlistFile.timestamp;
					// With a limit of 86,400,000 (one day), a file written 2 hours ago has age
					// 7,200,000 and loads. A timestamp in the future gives a negative age and
					// counts as stale unless the limit is off.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// STALE file
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(name, status.name());
				// commit writes synchronously, so the value is stored before any broadcast that
				// follows.
				ed.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(SHARED_PREFS_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant.
			value = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Keeps the field and the stored value in step. The field supplies EXTRA_STATUS in broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SHARED_PREFS_STATUS, status);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the last status set, so callers call setStatus before this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

    public static String getActionPrefix() {
        return "com.mivorio.dev27966.app200513.Audio19590.PlaylistManager.";
    }
}
