/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. The intent's action picks the work. onHandleIntent passes it to
 * handleLoad, to the resource-driven PlaylistBuilder path or to savePlaylist, and each of these
 * records a PlaylistStatus in a volatile field and in shared preferences before broadcasting. The
 * loaded or expanded playlist is kept in a static field so it outlives the service instance, and
 * expand and save both work on that field, so a load or expand has to happen first. Cancel
 * requests arrive in onStartCommand on the main thread, which flags the running file task or
 * builder and stops the service.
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

public class Audio19591_PlaylistManager extends IntentService {

    // Intent actions (and broadcasts)
    static final String ACTION_LOAD = "com.mivorio.dev27966.app200513.Audio19591.PlaylistManager.action.LOAD";
    /**
     * Builds an explicit intent for this service. The max age of 0 turns off the staleness check
     * in handleLoad, which only applies when maxAgeMillisecs > 0, so a saved file of any age is
     * accepted.
     */
    static Intent createLoadIntent(
    		final Context context,
    		final String filename) {
    	Intent intent = new Intent(
        		ACTION_LOAD,
        		null,
        		context,
        		Audio19591_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Put explicitly as zero because a missing extra would fall back to the one-day default
        // read in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    private static final String ACTION_EXPAND = "com.mivorio.dev27966.app200513.Audio19591.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev27966.app200513.Audio19591.PlaylistManager.action.SAVE";    
    private static final String ACTION_CANCEL = "com.mivorio.dev27966.app200513.Audio19591.PlaylistManager.action.CANCEL";
    
    /**
     * Each event name is appended to getActionPrefix() plus "broadcast.", so for example the saved
     * event goes out as SERVICE_NAME + ".broadcast.PLAYLIST_SAVED".
     */
    private static final String EVENT_SAVED_PLAYLIST = "PLAYLIST_SAVED";
    private static final String EVENT_LOADED_PLAYLIST = "PLAYLIST_LOADED";
    private static final String EVENT_EXPANDED_PLAYLIST = "PLAYLIST_EXPANDED";
    private static final String EVENT_DID_NOT_LOAD_PLAYLIST = "PLAYLIST_NOT_LOADED";
    private static final String EVENT_ERROR = "ERROR";

    // Fields
    private static final String SERVICE_NAME = "com.mivorio.dev27966.app200513.Audio19591.PlaylistManager";
    /**
     * Differs from SERVICE_NAME and serves only as the prefix of the extra keys below, so
     * receivers must read extras with these exact keys.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev27966.app200513.PlaylistManager"; 
    /**
     * Receivers register for this prefix followed by "broadcast." and an event name.
     */
    public static String getActionPrefix() { return SERVICE_NAME + "."; }
	/**
	 * Key inside the preferences file named SERVICE_NAME that holds the status enum name, so the
	 * status survives after this service instance is gone.
	 */
	private static final String KEY_STATUS_PREF = "STATUS";
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".extra.STATUS";
    
    // Keep the same playlist, even if the playlist manager service stops
    private static Playlist currentPlaylist = null;
    /**
     * Written by broadcastLoaded and broadcastExpanded, and read by the expand and save paths.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist currentPlaylist) { Audio19591_PlaylistManager.currentPlaylist = currentPlaylist; }

    public Audio19591_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio19591_PlaylistManager");
    }

    private LocalBroadcastManager broadcastManager = null;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Obtained once per instance, and every broadcast below goes through it, so events stay
        // inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // When the last recorded status is SAVING, a running file task is left to finish;
        // otherwise a load or save still in progress is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
        	// Cancel a running load of the playlist
    		if (loader != null && (loader.isLoading() || loader.isSaving())) {
    			loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
    		}
        } 
        
        // An expansion that is queued or running is cancelled, so build stops when the service is
        // destroyed.
        if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
        
        super.onDestroy();
    }
    
    // Initial status of playlist, and cancel flag
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only in onStartCommand on the main thread and read on the worker thread; it
     * stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    
    // Background task to load or save the playlist
    private volatile Playlist.PlaylistFile loader;
    
    // Background task to expand the playlist
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * These static checks read the persisted status rather than the instance field, so they work
     * whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
    	// Is a playlist being expanded?
    	return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	// Is a playlist being saved or expanded?
    	PlaylistStatus status = getStatus(wrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    	// Is a playlist being loaded or expanded?
    	PlaylistStatus status = getStatus(wrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
    	// Get the playlist status
    	PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;
    	
    	// Retrieve the playlist status from preferences
        SharedPreferences preferences = wrapper.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
        	if (preferences.contains(KEY_STATUS_PREF)) {
				// The stored string must be a PlaylistStatus name, which is what saveStatus
				// writes; UNKNOWN is returned when no status was ever saved.
				returnVal = PlaylistStatus.valueOf(
						preferences.getString(
								KEY_STATUS_PREF, 
								PlaylistStatus.UNKNOWN.name()));
			}
        }
        
        return returnVal;
    }
    
    /**
     * The field is updated first because broadcastError and the not-loaded broadcast read
     * status.name() from it.
     */
    private void setStatus(final PlaylistStatus status) {
    	// Save the status to preferences
    	this.status = status;
    	saveStatus(KEY_STATUS_PREF, status);
	}
    
    private void saveStatus(final String key, final PlaylistStatus status) {
    	// Save the status to shared preferences
    	SharedPreferences preferences = getSharedPreferences(SERVICE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is one day: 1000*60*60*24 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = handleLoad(filename, maxAgeMillisecs);
                    // Checked after handleLoad returns. A cancel flag, a cancelled loader, or a
                    // cancelled builder left over from an earlier expand in this instance all turn
                    // the result into CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                        	// Did not load playlist
                        	Intent broadcast = new Intent();
                			// The status extra says why nothing loaded: STALE, NOT_FOUND or
                			// ERROR_LOADING.
                			broadcast.setAction(getActionPrefix() + "broadcast." + EVENT_DID_NOT_LOAD_PLAYLIST);
                			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                			broadcast.putExtra(EXTRA_STATUS, status.name());
                			broadcast.putExtra(EXTRA_FILENAME, filename);
                			broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Works on a local copy of the static playlist, so a change to currentPlaylist
            	// during the build does not switch the playlist being expanded.
            	Playlist playlistToExpand = currentPlaylist;
            	if (playlistToExpand != null) {
                	final String currentPlaylistId = playlistToExpand.id;
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                	// An empty filename turns the save off; a null one is rejected later in
                	// savePlaylist, which reports ERROR_SAVING.
                	final boolean saveAfterExpanding = (!"".equals(saveFilename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                	// A cancel that arrived before expansion starts is reported at once, and no
                	// builder is created.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistToExpand.id);
                		return;
                	} else {
                		if (playlistToExpand != null) {
                			Resources resources = getResources();
                			if (resources != null) {
                				// Stored in the field so that onStartCommand and onDestroy can
                				// cancel it while addTracks and build run.
                				builder = new Playlist.PlaylistBuilder(
                 				        playlistToExpand.id,
                 				        playlistToExpand.title);
                 				if (builder != null) {
                 					final String[] filenames = resources.getStringArray(filesResId);
                 					final String[] titles = resources.getStringArray(titlesResId);
                 					final String[] descriptions = resources.getStringArray(descriptionsResId);
                 					final String[] trackTypes = resources.getStringArray(trackTypesResId);
	             			        // The id and title go through the constructor and these
	             			        // descriptive fields are copied, while the tracks come
	             			        // entirely from the four resource arrays.
	             			        builder.description = playlistToExpand.description;
	             			        builder.imageUrl = playlistToExpand.imageUrl;
	             			        builder.author = playlistToExpand.author;
	             			        builder.link = playlistToExpand.link;
	             					playlist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
                 				}
                 			}
                 		}
                	}
                		
                	// A builder cancelled mid-build wins even if build still returned a playlist.
                	if (builder != null && builder.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, currentPlaylistId);
                	} else {
	                	if (playlist != null) {
		                	// Save the status to preferences
	                		setStatus(PlaylistStatus.EXPANDED);
	                		// AudioService gets the expanded playlist, before
	                		// broadcastExpanded makes it current.
	                		AudioService.onPlaylistExpanded(playlist);
	        	            // Also makes the expanded playlist current, before the optional save
	        	            // of the same local playlist.
	        	            broadcastExpanded(playlist);
	                        if (saveAfterExpanding) {
	                        	savePlaylist(playlist, saveFilename);
	                        }
	                	} else {
		                	setStatus(PlaylistStatus.ERROR_EXPANDING);
			                broadcastError(null, currentPlaylistId);
	        			}                	
                	}
            	} else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds; if nothing has been loaded or expanded,
            	// savePlaylist reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file was read without cancellation or error and is fresh
     * enough, and leaves the matching status behind for the caller's broadcast.
     */
    private Playlist handleLoad(final String filename, final long maxAgeMillisecs) {
    	// Attempt to load the playlist, with an optional maximum age
    	Playlist returnVal = null;
    	// Kept in the field so that a cancel request or onDestroy can mark this read CANCELLED.
    	loader = new Playlist.PlaylistFile();
    	if (loader != null) {
        	try {
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				// When the read was cancelled, status stays LOADING; when it has an error, it is
				// ERROR_LOADING. Either way null is returned.
				if (!loader.isCancelled() && !loader.hasError()) {
					// For example, with a max age of 86,400,000 ms and a file timestamp 90,000,000
					// ms before loadTime, elapsed exceeds the limit and the result is STALE; a
					// timestamp after loadTime gives a negative elapsed time and is also STALE.
					long elapsedTime = loadTime - loader.timestamp;
					if (maxAgeMillisecs > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						returnVal = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent calls broadcastLoaded, which
						// makes the playlist current.
						AudioService.onPlaylistLoaded(returnVal);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
        	} catch (FileNotFoundException e) {
        		// Caught ahead of IOException, its superclass, so a missing file is reported as
        		// NOT_FOUND rather than ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return returnVal;
    }
    
    /**
     * Succeeds only with a non-null playlist, a non-empty filename and no IOException; every other
     * outcome ends in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	// Save the playlist
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so cancellation and onDestroy now act on this save
            // task.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
		            broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
    
        if (!saved) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            // Inform the receiving activity that the playlist has been loaded
	    	Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix() + "broadcast." + EVENT_LOADED_PLAYLIST);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set the "current playlist"
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            // Inform the receiving activity that the playlist has been expanded
	    	Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix() + "broadcast." + EVENT_EXPANDED_PLAYLIST);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set the "current playlist"
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
			}
        }

    private void broadcastSaved(final String filename) {
        // Inform the receiving activity that the playlist has been saved
        Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast." + EVENT_SAVED_PLAYLIST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * The status extra reflects whatever setStatus recorded just before this call, and filename
     * and playlistId are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Inform the receiving activity that an error occurred, with the current status
        Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast." + EVENT_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Allow the service to be cancelled, by changing the cancelled flag
    	if (intent != null) {
	        String action = intent.getAction();
	        // onStartCommand runs on the main thread while the worker is busy, so this is where a
	        // cancel can reach a long load, save or build; stopSelf then leads to onDestroy, which
	        // cancels the tasks again.
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
	        	}
	        	if (builder != null) {
	        		builder.cancel();
	        	}
	            stopSelf();
	        }
    	}
	    	
    	// The superclass still queues every intent, CANCEL included, for onHandleIntent, where
    	// CANCEL has no further effect.
    	return super.onStartCommand(intent, flags, startId);
    }

}
