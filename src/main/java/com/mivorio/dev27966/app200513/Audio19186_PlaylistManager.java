/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step goes through updateStatus, which
 * keeps the volatile status field and a SharedPreferences copy in step, so other components can
 * poll it through readStatus and its helpers. A successful load or expansion replaces the static
 * currentPlaylist, which EXPAND and SAVE then read. A CANCEL action arrives through onStartCommand
 * on the main thread and flags the running loader or expander before stopping the service.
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

public class Audio19186_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate and used by every broadcast helper.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Once a CANCEL action sets it, it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives the service instance; a successful load or expansion sets it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio19186_PlaylistManager() {
		super("Audio19186_PlaylistManager");
	}

	/**
	 * The prefix of this manager's action and broadcast names; it ends with a dot.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the status that updateStatus last saved, or UNKNOWN if none was stored; valueOf
	 * throws IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev27966.app200513.Audio19186.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds a LOAD request for the given file; the max age of 0 makes loadPlaylist accept the
	 * file whatever its timestamp.
	 */
	static Intent buildLoadIntent(Context context, String playlistFileName) {
		final Intent intent = new Intent("com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.action.LOAD",
		null,
		context,
		Audio19186_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the max age defaults to one day in milliseconds.
				final long maxAge = intent.getLongExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((playlistFileName != null) && (!"".equals(playlistFileName))) {
					final Playlist playlist = loadPlaylist(playlistFileName, maxAge);
					// The load counts as cancelled if cancelling was requested or the loader or expander was cancelled
					if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled()))
					|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlistFileName, playlist);
					} else {
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(playlistFileName);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if ("com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Copied into a local once, so the whole request works on one snapshot of the
				// static field.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					// Each resource id defaults to 0 when missing, and getStringArray then throws
					// Resources.NotFoundException.
					final int filesId = intent.getIntExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFileName = intent.getStringExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a non-empty name; a null filename passes this
					// test, but savePlaylist later rejects it with ERROR_SAVING.
					final boolean saveAfterExpansion = (!"".equals(playlistFileName)) && (intent.getBooleanExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A CANCEL that arrives before expansion starts ends the request here.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								// Copy the source playlist's information
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								// Expand the playlist
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so an expansion cancelled during
					// addTracks or build reports CANCELLED_EXPANDING, not EXPANDED.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService, currentPlaylist and the broadcast all get the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						// Saving runs after the EXPANDED broadcast, so the status then moves to
						// SAVING and on to SAVED or ERROR_SAVING.
						if (saveAfterExpansion) {
							savePlaylist(expandedPlaylist, playlistFileName);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist the last load or expansion left; a null playlist or
				// filename yields ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a handle to the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because work intents wait in the queue behind the running one,
		// while this runs on the main thread at once. The intent still goes to super and is
		// queued, but onHandleIntent matches no branch for it.
		if ((intent != null) && ("com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				// The loader is cancelled by setting its state directly, while the expander is
				// cancelled through cancel().
				playlistLoader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader isn't cancelled while saving
		if (status != PlaylistStatus.SAVING) {
			// Only a loader that is still loading or saving is marked cancelled.
			if ((playlistLoader != null)
			&& ((playlistLoader.isLoading()) || (playlistLoader.isSaving()))) {
				playlistLoader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
			}
		}
		// Cancelling a pending or running expansion makes the worker's isCancelled check report
		// CANCELLED_EXPANDING.
		if ((playlistExpander != null)
		&& ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Keeps a fresh PlaylistFile in playlistLoader so CANCEL can reach it. Returns the playlist
	 * only when it loaded without error and is young enough, and returns null otherwise, with
	 * status left at STALE, NOT_FOUND, ERROR_LOADING or LOADING for the caller.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the file's age is measured against the start of the
				// request.
				final long loadTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);
				if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasError())) {
					// Example: a timestamp 1000 ms before load time with a max age of 86400000
					// gives age 1000, which is FRESH. A timestamp in the future gives a negative
					// age, which counts as STALE unless the max age is 0 or less.
					final long playlistAgeMillisecs = loadTimeMillisecs - playlistLoader.timestamp;
					// Use the playlist if there's no maximum age or its age is within it; otherwise, treat it as stale
					if ((maxAgeMillisecs <= 0) || ((playlistAgeMillisecs >= 0) && (playlistAgeMillisecs <= maxAgeMillisecs))) {
						playlist = playlistLoader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasError()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves through a new PlaylistFile that wraps the playlist, stored in playlistLoader, and sets
	 * status to SAVING first so onDestroy leaves that loader alone.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if ((playlist != null) && (playlistFileName != null) && (!"".equals(playlistFileName))) {
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, playlistFileName);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFileName);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus callers see the new value once this returns.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app200513.Audio19186.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here; the field feeds the broadcast extras and the saved
	 * copy feeds readStatus.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
        saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String playlistFileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", playlistFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(String playlistFileName, Playlist playlist) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Broadcasting also makes the loaded playlist the current one, before receivers get the
		// intent.
		currentPlaylist = playlist;
		broadcastIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", playlistFileName);
		broadcastIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String playlistFileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends no playlist id, only the status name and the filename.
		broadcastIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", playlistFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Either argument may be null and is then left out; the status extra carries the status set
	 * just before the call, which names the step that failed.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null) {
			broadcastIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
