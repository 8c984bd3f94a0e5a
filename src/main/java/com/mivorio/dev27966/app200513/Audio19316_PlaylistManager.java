/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught in onStartCommand on the main thread, so they can reach work that is
 * already running. Each step records a PlaylistStatus in a volatile field and in shared
 * preferences, and the static helpers read it from there without a service instance. The static
 * currentPlaylist links the steps: a successful load or expand stores its result there, and EXPAND
 * and SAVE read it, so EXPAND needs an earlier load or setCurrentPlaylist. Outcomes reach
 * listeners as local broadcasts carrying the filename, playlist id or status.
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

public class Audio19316_PlaylistManager extends IntentService {
	// ****************************************************************************************************************
	//	 constants: intent actions
	// ****************************************************************************************************************
	public static final String ACTION_PREFIX = "com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.";
	public static final String ACTION_LOAD =         "com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =       "com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =         "com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =       "com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.action.CANCEL";

	// ****************************************************************************************************************
	//	 constants: extras
	// ****************************************************************************************************************
	private static final String EXTRA_PREFIX = "com.mivorio.dev27966.app200513.PlaylistManager.extra.";
	/**
	 * FILENAME and PLAYLIST_ID are read from request intents and also written into result
	 * broadcasts, so senders and receivers share these keys.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// ****************************************************************************************************************
	//	 constants: shared preferences
	// ****************************************************************************************************************
	static final String SHARED_PREFS_NAME = "com.mivorio.dev27966.app200513.Audio19316.PlaylistManager";
	/**
	 * Key under which setStatus stores the status enum's name, which getStatus parses back with
	 * valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	// ****************************************************************************************************************
	//	 constants: broadcast actions
	// ****************************************************************************************************************
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// ****************************************************************************************************************
	//	 static fields
	// ****************************************************************************************************************
	private static Playlist currentPlaylist;

	// ****************************************************************************************************************
	//	 instance fields
	// ****************************************************************************************************************
	private volatile boolean cancelled;
	/**
	 * Starts as UNKNOWN for each new instance; only the copy in shared preferences carries the
	 * last status across instances.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The running load or save task and the running expander are kept in fields so onStartCommand
	 * and onDestroy can cancel them from the main thread while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager localBroadcastManager;

	// ****************************************************************************************************************
	//	 constructor
	// ****************************************************************************************************************
	public Audio19316_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio19316_PlaylistManager");
	}

	// ****************************************************************************************************************
	//	 lifecycle callbacks
	// ****************************************************************************************************************
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast sender uses this manager, and onCreate runs before any intent reaches
		// onStartCommand or onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not flagged here; only when the status is something other than
		// SAVING is a loading or saving loader marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
			}
		}
		// A pending or running expander is cancelled on destroy whatever the status is.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// ****************************************************************************************************************
	//	 service setup
	// ****************************************************************************************************************
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on, so it is also queued and later reaches
		// onHandleIntent, where it does nothing. Acting here matters because onStartCommand runs
		// on the main thread, whereas a queued cancel would wait until the running onHandleIntent
		// call returned.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is absent; createLoadIntent always sets
				// 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A result is broadcast only if no cancel flag is set on the service, the
					// loader or the expander. A cancel that lands after a successful read still
					// ends as CANCELLED_LOADING, even though loadPlaylist may already have set
					// FRESH and notified AudioService.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// A null playlist without cancellation means STALE, NOT_FOUND or
							// ERROR_LOADING. The status extra sent with this broadcast tells
							// receivers which one.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename fails at once, before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The shared playlist is read once, so later writes to currentPlaylist do not
				// change the input during this expansion.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String currentPlaylistId = unexpandedPlaylist.id;
				// Each id must name a string-array resource, because getStringArray is called on
				// all four. A missing extra gives 0, which is never a valid resource id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag, and the filename must not be empty. A null filename still
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// A cancel received before this request started ends it before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else {
					if (unexpandedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								playlistExpander.title = unexpandedPlaylist.title;
								playlistExpander.author = unexpandedPlaylist.author;
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.image = unexpandedPlaylist.image;
								// The four arrays go to addTracks in this order. Title, author,
								// description and image are copied over from the unexpanded
								// playlist first.
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
				}
				// Cancellation is checked first, so a cancelled builder is reported as
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the broadcast. broadcastPlaylistExpanded
					// also makes the expanded playlist the current one, so a later SAVE writes it.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
						// The save runs in this same worker call, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, savePlaylistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Whatever the last load, expand or setCurrentPlaylist left is saved. If it is
				// null, this gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation performed on the service start intent.
			}
		}
	}

	// ****************************************************************************************************************
	//	 intent creators
	// ****************************************************************************************************************
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio19316_PlaylistManager.class);
		intent.putExtra(Audio19316_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 skips the freshness test in loadPlaylist, so any file read without error
		// is accepted.
		intent.putExtra(Audio19316_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// ****************************************************************************************************************
	//	 PlaylistManager methods
	// ****************************************************************************************************************
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		// A new loader is made for each load and published in the field before load starts, so a
		// cancel can reach it.
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				final long timeBeforeLoad = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					// Example: timeBeforeLoad 1,000,000 and timestamp 940,000 give an age of
					// 60,000, which is FRESH with a max of 86,400,000 and STALE with a max of
					// 30,000. A timestamp later than timeBeforeLoad gives a negative age, which is
					// STALE unless the max is 0 or less.
					final long playlistAge = timeBeforeLoad - playlistLoader.timestamp;
					if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						result = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	/**
	 * Reports its own outcome, both the status and the broadcast, so callers add nothing after it.
	 */
	private void savePlaylist(final Playlist playlist, final String outputFilename) {
		if (playlist == null || outputFilename == null || "".equals(outputFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader reference means a cancel received during the save targets this
		// saving task.
		playlistLoader = new Playlist.PlaylistFile(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, outputFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(outputFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(outputFilename, null);
			}
		}
	}

	private void setStatus(final PlaylistStatus newStatus) {
		// The field is what the broadcast senders put in EXTRA_STATUS, so the status must be set
		// before any broadcastError call.
		status = newStatus;
		saveStatusPref(PREF_STATUS, newStatus);
	}

	private void saveStatusPref(final String prefName, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				// commit writes synchronously, so getStatus called afterwards from another
				// component sees the new value.
				editor.commit();
			}
		}
	}
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// Only names written by saveStatusPref are stored under this key, so valueOf receives
			// a real constant name.
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		// Reads the stored status, so it answers for the last step recorded, with no need for a
		// running service.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	// ****************************************************************************************************************
	//	 broadcast senders
	// ****************************************************************************************************************
	private void broadcastError(final String playlistFile, final String newPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field at send time, which is why every caller sets it first.
		// The filename and playlist id are added only when they are not null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (newPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is updated before the broadcast is sent, so a receiver calling
			// getCurrentPlaylist gets this playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the loaded broadcast, this one carries the status that explains why no playlist
		// was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the unexpanded one that was current.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// ****************************************************************************************************************
	//	 static method
	// ****************************************************************************************************************
	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other code supply the playlist that a later EXPAND or SAVE request will use,
		// without a load.
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
