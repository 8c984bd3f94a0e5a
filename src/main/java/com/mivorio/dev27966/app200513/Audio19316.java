/*
 * Shows one playlist of audio tracks in a list with playback controls, and drives playback through
 * a bound AudioService and downloads through a bound AudioCacheService. A playlist that can be
 * expanded comes from Audio19316_PlaylistManager: it is loaded from a JSON file or expanded from
 * resource arrays, and the result arrives as a local broadcast that PlaylistManagerReceiver
 * applies and syncs into the service. Any other playlist is built from the resource arrays
 * directly in onCreate. Player broadcasts reach AudioServiceReceiver, which updates the seek bar,
 * time labels, title, play/pause buttons and the paused-time blink. Each row's context menu offers
 * ringtone setting (write-settings, then storage permission), sharing, a track info dialog fetched
 * while a progress dialog shows, and cache and player actions. onStart binds both services and
 * registers four receivers, and onStop undoes all of it.
 */
package com.mivorio.dev27966.app200513;

import android.Manifest.permission;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev27966.app200513.AudioService.PlayerState;
import com.mivorio.dev27966.app200513.Playlist.AdvanceReason;
import com.mivorio.dev27966.app200513.Playlist.PlaylistBuilder;
import com.mivorio.dev27966.app200513.Playlist.PlaylistSource;
import com.mivorio.dev27966.app200513.Playlist.RepeatMode;
import com.mivorio.dev27966.app200513.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio19316 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
	/**
	 * Ids for showDialog and removeDialog, switched on in onCreateDialog and onPrepareDialog;
	 * preparing the progress dialog starts the metadata fetch that ends in the track info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and resumes
	 * the pending ringtone request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Permission request codes, also used as the pending ringtone request type.
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_TYPE_ALARM_SOUND = 3;

	// Context menu group ids.
	private static final int CONTEXT_GROUP_RINGTONES = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUNDS = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUNDS = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	/**
	 * Groups 11 to 19 are added by addCacheMenuItems. As in the groups above, each menu item's id
	 * is the track index, which onContextItemSelected reads back with getItemId.
	 */
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_RESUME = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESTART = 18;
	private static final int GROUP_DELETE_CACHE = 19;

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares it; isParentReachable asks it about the
	 * parent screen.
	 */
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
	private int toolbarColor;
	/**
	 * Resource id of the app name, looked up once in onCreate and used for the share text when a
	 * track yields none.
	 */
	int appNameResId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private String statusText;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * The ringtone request waiting on a permission: a RINGTONE_TYPE_* value and a track index,
	 * both -1 when nothing waits. They are set before a dialog or system screen opens, read by the
	 * result callbacks, and reset to -1 on refusal, cancel or completion.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Track info dialog state, kept in fields so onSaveInstanceState can store it and onCreate
	 * restore it; onPrepareDialog fills the dialog from these strings and hides each section whose
	 * string is null or empty.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched and the task doing it. pendingTrackItem survives
	 * recreation, so a restored progress dialog starts the fetch again; resetTrackInfoState or a
	 * cancel clears both.
	 */
	AudioItem pendingTrackItem;
	MetadataTask metadataTask;
	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Refresh action whose expanded view shows progress. It is null before the menu is built and
	 * when no refresh applies; showRefreshAction then defers through progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	private CacheUpdateTask cacheTask;
	private boolean cacheServiceBound;
	private Toast toast = null;

	/**
	 * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu then expands the
	 * action. It is saved across recreation.
	 */
	private boolean progressWhenReady;

	/**
	 * needRefresh keeps the refresh item in the menu; playlistExpandable says the playlist comes
	 * through the playlist manager, which also makes onStop save it and onRestart reload it.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	private Playlist playlist;
	private boolean autoPlayPending;
	/**
	 * Compared with a live stream's URL before querying it; an equal URL skips the
	 * ShoutcastInfoTask. Saved and restored across recreation. volatile makes a write from any
	 * thread visible to the next read.
	 */
	volatile String lastBadUrl;

	private CacheBinding pendingLoader;
	/**
	 * Set when the framework retains state for a configuration change and cleared in each onPause.
	 */
	private boolean configChanging;
	/**
	 * Tint for the active controls and for the inactive shuffle and repeat indicators; the
	 * starting values last until applyThemeColors sets them from the toolbar theme or
	 * onToolbarSwatchReady passes a colour.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * serviceBound turns true in onServiceConnected, while serviceStarted is set as soon as a bind
	 * is requested, so onStart and playTrack do not bind a second time while a connection is
	 * pending. onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	/**
	 * Gate both the context menu items and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareItemEnabled = true;
	/**
	 * Phase of the paused-time blink; flipped by timeBlinker on each run.
	 */
	private boolean timeBlinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastDisplayRotation = -1;
	/**
	 * Track index to play once both the playlist and the service are ready, read from the
	 * launching intent on a fresh start. refreshPlaylistAdapter or onServiceConnected consumes it
	 * and sets it back to -1.
	 */
	private int autoPlayTrack = -1;

	// Toggles the current time view on and off while playback is paused.
	private Blinker timeBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				// The current phase is applied and then flipped, so successive runs alternate
				// between visible and invisible.
				if(timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Builds share text from a track. For example, title "Song", artist "Band", no album and year
	 * "1999" give "Song (Band, 1999)"; a playable item then gets a space and its URL. A track
	 * without a title uses just its URL, and a null item an empty string. A non-empty result goes
	 * through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String itemTitle = "";
		if(item != null) {
			String itemName = item.title;
			if(itemName != null && itemName.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				itemTitle = itemName;
				// Parentheses are added only when at least one of artist, album or year is
				// non-empty.
				if(hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if(hasArtist) {
						itemTitle += artist;
						if(hasAlbum) {
							itemTitle += ", " + album;
						}
						if(hasYear) {
							itemTitle += ", " + year;
						}
					} else if(hasAlbum) {
						itemTitle += album;
						if(hasYear) {
							itemTitle += ", " + year;
						}
					} else if(hasYear) {
						itemTitle += year;
					}
					itemTitle += ")";
				}
				// Whether the URL is appended is decided by the item's hasShareableUri.
				if(item.hasShareableUri()) {
					if(itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.uri;
				}
			} else {
				// No track title. See if we have a URL.
				String itemUrl = item.uri;
				if(itemUrl != null && itemUrl.length() > 0) {
					itemTitle = item.uri;
				}
			}
		}
		return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
	}

	/**
	 * Records the request, then asks for storage permission if it is missing, with a rationale
	 * dialog first when the platform says one is due. With the permission already held, the sound
	 * is set at once. The permission request code is the RINGTONE_TYPE_* value, so
	 * onRequestPermissionsResult knows which sound to set and takes the track from
	 * pendingTrackIndex.
	 */
	private void requestRingtonePermissionAndSet(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										String[] permissions = {permission.WRITE_EXTERNAL_STORAGE};
										ActivityCompat.requestPermissions(Audio19316.this, permissions, pendingPermissionType);
										// The callback method gets the
										// result of the request.
										break;
									}
									// The negative button lands here as well: the pending request
									// is dropped so no later result acts on it.
									default: {
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
				// Nothing is set yet; the dialog or the permission callback carries the request
				// on.
				return;
			} else {
				String[] permissions = {permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, permissionType);
				return;
			}
		}
		// Permission held: the request type maps to a RingtoneManager type. Any other value sets
		// nothing, but the pending state is still cleared below.
		switch(permissionType) {
			case RINGTONE_TYPE_RINGTONE:{
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case RINGTONE_TYPE_NOTIFICATION_SOUND:{
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case RINGTONE_TYPE_ALARM_SOUND:{
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAge in
	 * milliseconds as its max-age extra. onCreate passes 24 hours (24*60*60*1000 = 86,400,000) or
	 * 0, and onRestart passes 24 hours. The outcome comes back to PlaylistManagerReceiver as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.action.LOAD", null, this, Audio19316_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", "Audio19316_playlist.json");
		loadIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Clears the fetch state at once. Then, through the handler on the main thread, it removes the
	 * progress dialog, fills the track info fields from item and metadata, and shows the info
	 * dialog.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
		resetTrackInfoState();
		if(handler != null) {
			final Runnable updateTask = new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					String shoutcastInfo = "";
					// StreamMetadata.empty() is compared by reference, so only that shared object
					// counts as "no stream data".
					if(metadata != null && metadata != StreamMetadata.empty()) {
						String nl = System.getProperty("line.separator");
						if(metadata.getStreamTitle().length() > 0) {
							// A stream title is placed under the item title after a blank line,
							// e.g. "Radio" + nl + nl + "Artist - Song".
							trackInfoTitle = item.title + nl + nl + metadata.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online; the listener counts and bitrate
						// follow, one per line, with no separator after the last line.
						shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
						shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl;
						shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl;
						shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					updateTrackInfoViews();
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastUrl(item.uri);
				}
			};
			handler.post(updateTask);
		}
	}

    /**
     * The lookup is over: no task or item is pending any more.
     */
    void resetTrackInfoState()
    {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * The fields hold a new track's info: its dialog starts at the top.
     */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * A track info dialog still up from an earlier track is closed, so the next one is built
     * afresh.
     */
    void prepareTrackInfoDialog()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

	/**
	 * True for a non-null url that differs from lastBadUrl; while lastBadUrl is null, every
	 * non-null url counts as different.
	 */
	private boolean isDifferentFromLastUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Needs the bound cache service to turn the name into a path. It is false while unbound or for
	 * a null or empty name, and otherwise says whether that path exists on disk.
	 */
	private boolean isCacheFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * SHUFFLE only retints the drawable already in place, while SEQUENTIAL also resets it to the
	 * shuffle icon; any other mode reaches the SEQUENTIAL branch through the default label.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null) {
			switch(shuffleMode) {
				default:
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's, redraws the indicator,
	 * persists the mode under PLAYLIST_MODE and toasts a non-empty message. Turning shuffle on
	 * always reshuffles the local list; the service list is reshuffled only when there is no local
	 * list or hasSameOrder reports that its order differs from the local one.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == ShuffleMode.SHUFFLE) {
				if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes before returning, so the next getShuffleMode reads the new value.
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one icon. OFF and ALL_TRACKS share the repeat icon and differ only
	 * in tint, secondary for OFF and primary for ALL_TRACKS.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if(view != null) {
			switch(repeatMode) {
				default:
				case OFF: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
					// This filter replaces the one set on the line above, so ALL_TRACKS ends up
					// tinted with primaryColor.
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the mode on the service and on the local playlist, redraws the indicator, stores the
	 * mode under REPEAT_MODE and toasts a non-empty message.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both OK and Cancel call confirmClickListener, and listeners tell them apart by which
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). cancelListener covers dismissal by back or by touching
	 * outside.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener confirmClickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, confirmClickListener)
			.setNegativeButton(android.R.string.cancel, confirmClickListener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	/**
	 * Pause shows only when isPlaying is true and the service is on this screen's playlist; in
	 * every other case play shows. The buttons are looked up lazily and cached in fields.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playIsCurrent = isPlaying && isCurrentPlaylistPlaying();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playIsCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(playIsCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A white toolbar colour leaves the controls background alone. textColor always goes on to
	 * applyThemeColors, where white means "take the toolbar theme's colour".
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		if(toolbarColor != Color.WHITE) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsContainer != null) {
				controlsContainer.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * A single Toast is created and reused, and each message replaces its text.
	 */
	private void showToast(String message) {
		if (message != null && message.length()>0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Reached when canWriteSystemSettings is false. It stores the request and, after confirmation,
	 * opens the system write-settings screen for this package; onActivityResult then resumes
	 * through requestRingtonePermissionAndSet.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.mivorio.dev27966.app200513"));
								startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							}
							default: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands loadedPlaylist to the service and carries over the service's position and state. Both
	 * callers assign the loaded list to playlist first, so isEquivalent compares it with itself.
	 * If the service list is not equivalent and not the same as the loaded one, the service is
	 * left untouched. With no service playlist, the service simply switches lists.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if(audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.syncState();
				if(!servicePlaylist.isEquivalent(playlist)) {
					if(!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// An index of -1, or one whose item differs from the service's current item,
					// cannot be trusted, so the current item is looked up in the loaded list,
					// first as an item and then by URI.
					if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if(audioItem != null) {
							currentIndex = loadedPlaylist.indexOf(audioItem);
							if(currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that fails isValidIndex, such as -1 when nothing plays, leaves the
					// loaded list's own index unchanged.
					if(loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			// The error count restarts with the new list.
			audioService.errorCount = 0;
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, not a live stream and,
	 * for ringtones only, a phone radio. The first failure shows a long toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
	 * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if(isStorageMounted()) {
			if(playlist != null) {
				AudioItem selectedItem = null;
				if(playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if(selectedItem != null) {
					if(selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					} else if(this.hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev27966.app200513.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent.putExtra("com.mivorio.dev27966.app200513.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev27966.app200513.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeText) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Moves the playlist to trackIndex, takes the item from the adapter and, when the service is
	 * connected, gives the service this playlist and starts it with a play intent that carries the
	 * index. Nothing plays while audioService is null.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem selectedItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null) {
			selectedItem = (AudioItem)adapter.getItem(trackIndex);
		}
		if(selectedItem != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setAutoResume(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev27966.app200513.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				// Dropped so the next title update looks the view up again.
				trackTitleView = null;
				// Not bound yet: bind with the same intent, and onServiceConnected refreshes the
				// UI. When already bound, the UI refreshes now.
				if(!serviceBound) {
					serviceStarted = true;
					bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so it reports true.
	 */
	private boolean canWriteSystemSettings() {
		boolean hasPermission = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = android.provider.Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * A missing TelephonyManager counts as phone service; only PHONE_TYPE_NONE, as on a device
	 * without a cellular radio, counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Throws for any value other than the three RingtoneManager types; setAsRingtone passes only
	 * those three.
	 */
	private String getRingtoneTypeName(int type) {
		String typeString = "";
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeString = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeString = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeString = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			}
		}
		return typeString;
	}

	/**
	 * Expands the refresh action now, or, before the menu exists, sets progressWhenReady so
	 * onCreateOptionsMenu expands it once the menu is built.
	 */
	private void showRefreshAction() {
		boolean showWhenReady = true;
		if(refreshMenuItem != null) {
			showWhenReady = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		progressWhenReady = showWhenReady;
	}

	private void hideRefreshAction() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * statusText is stored even when the view is missing, since it is saved across recreation and
	 * compared with the no_track text elsewhere.
	 */
	private void setTrackTitleText(String titleText) {
		statusText = titleText;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Builds a playlist with this screen's name, id and saved modes, hands it to the manager, and
	 * asks the manager service to fill it from the four resource arrays and save it to the JSON
	 * file. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress shows until
	 * then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio19316_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.name = "Audio19316/playlist_8";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist playlist = builder.build();
		Audio19316_PlaylistManager.setCurrentPlaylist(playlist);
		expandIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19316_track_files);
		expandIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19316_track_titles);
		expandIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19316_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19316_track_types);
		expandIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", "Audio19316_playlist.json");
		expandIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the playlist. It then restores the
	 * scroll position, restarts the cache sync and handles auto-play, which needs both playlist
	 * and service. Auto-play runs only when the service is preparing, or paused on another
	 * playlist, so a list already playing is left alone; autoPlayTrack is consumed either way.
	 */
	private void refreshPlaylistAdapter() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio19316));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		startCacheSync();
		boolean servicePlaylistSameAsOurs = false;
		if(playlist == null || audioService == null) {
			return;
		}
		if(autoPlayTrack >= 0) {
			servicePlaylistSameAsOurs = playlist.isSameAs(audioService.getPlaylist());
			if(audioService.isPreparing() || (audioService.isPaused() && !servicePlaylistSameAsOurs)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			if(!autoPlayPending) {
				return;
			}
			servicePlaylistSameAsOurs = playlist.isSameAs(audioService.getPlaylist());
			if(audioService.isPreparing() || (audioService.isPaused() && !servicePlaylistSameAsOurs)) {
				playTrack(0);
			}
		}
		autoPlayPending = false;
	}

	/**
	 * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev27966.app200513.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved value wins, and loadSavedRepeatMode already falls back to OFF, so the playlist and
	 * service fallbacks here apply only when the preferences object is null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadSavedRepeatMode();
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: the saved mode, defaulting to SEQUENTIAL, then the playlist,
	 * then the service.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadSavedShuffleMode();
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode loadSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null) {
			// valueOf throws IllegalArgumentException for a stored name that matches no constant.
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private ShuffleMode loadSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Reads listIndex from this activity's own preferences (getPreferences), a file apart from
	 * getAppPreferences, and defaults to the top row.
	 */
	private void restoreListPosition() {
		SharedPreferences persistent = getPreferences(MODE_PRIVATE);
		if(persistent != null) {
			int firstVisible = persistent.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, along with the
	 * playlist's player state and current index.
	 */
	private void saveListPosition() {
		if(layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences persistent = getPreferences(MODE_PRIVATE);
			if(persistent != null) {
				SharedPreferences.Editor editor = persistent.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisible);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service's playlist isSameAs this screen's, whatever the player state; the UI
	 * uses it to ignore a service that is busy with another list.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean isPlaying = false;
		if(audioService != null && playlist != null) {
			isPlaying = playlist.isSameAs(audioService.getPlaylist());
		}
		return isPlaying;
	}

	/**
	 * Takes the service from the binder, refreshes the UI and restarts the blink if this list is
	 * paused. An empty service playlist receives this one, and an equal one replaces the local
	 * list. A pending auto-play runs last, followed by a redraw of the mode icons.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			if(audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == PlayerState.Paused) {
					if(timeBlinker != null) {
						timeBlinker.start();
					}
				}
			}
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				} else if(playlist.isSameAs(servicePlaylist)) {
					// From here the adapter and the service work on the same Playlist object, so
					// an index change by either shows in both.
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * On connection it calls select and mergeAndDelete with the shared and the per-screen cache
	 * file names, then starts a cache sync now that the service is there.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			cacheService.select("audio_cache.dat");
			cacheService.mergeAndDelete("Audio19316_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Also drops pendingLoader, which belongs to the lost connection.
			pendingLoader = null;
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Hands the current playlist to the manager and asks it to write the JSON file; the
	 * PLAYLIST_SAVED reply changes nothing here.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.action.SAVE", null, this, Audio19316_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", "Audio19316_playlist.json");
		Audio19316_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio19316_activity_title);
	};

	/**
	 * The time is left visible after stopping, since the blink may have stopped in its hidden
	 * phase.
	 */
	private void stopTimeBlink() {
		if(timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTrackSelected(int trackIndex) {
		if(trackIndex < 0) {
			// Not a valid position.
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every item's id is trackIndex, so the handler knows the row, and its group names the action.
	 * The ringtone item needs phone service. Without an item the header is generic and the info
	 * and cache items are left out.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem selectedItem = playlist.getItem(trackIndex);
			if(selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneMenuEnabled) {
				if(hasPhoneService()) {
					menu.add(CONTEXT_GROUP_RINGTONES, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if(notificationMenuEnabled) {
				menu.add(CONTEXT_GROUP_NOTIFICATION_SOUNDS, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
				menu.add(CONTEXT_GROUP_ALARM_SOUNDS, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(CONTEXT_GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
			if(selectedItem != null) {
				addCacheMenuItems(menu, trackIndex, selectedItem);
			}
		}
	}

    /**
     * Adds the cache and player actions that onContextItemSelected handles (groups 11 to 19) that
     * apply to the item: its cache state comes from the bound cache service (none while unbound),
     * its player state from the service when it is the service's current track of this list.
     */
    private void addCacheMenuItems(ContextMenu menu, int trackIndex, AudioItem item)
    {
        CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
        boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        if (item.isCacheable() && !item.type.isLiveStream() && !cacheItem.cached && !downloading)
        {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
        }
        if (downloading && cacheService != null)
        {
            menu.add(GROUP_CANCEL_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }

        // A track other than the service's current track of this list counts as Stopped and
        // therefore gets only Play.
        PlayerState state = PlayerState.Stopped;
        if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(trackIndex))
        {
            state = audioService.getState();
        }
        if (state == PlayerState.Stopped)
        {
            menu.add(GROUP_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
        }
        else if (state == PlayerState.Paused)
        {
            menu.add(GROUP_RESUME, trackIndex, Menu.NONE, R.string.audio_context_menu_resume);
        }
        else if (state == PlayerState.Playing)
        {
            menu.add(GROUP_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
        }
        // Any state but Stopped, Preparing included, offers Stop; Restart needs Playing or Paused.
        if (state != PlayerState.Stopped)
        {
            menu.add(GROUP_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
        }
        if (state == PlayerState.Playing || state == PlayerState.Paused)
        {
            menu.add(GROUP_RESTART, trackIndex, Menu.NONE, R.string.audio_context_menu_restart);
        }

        if (cacheItem.cached)
        {
            menu.add(GROUP_DELETE_CACHE, trackIndex, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Starts a CacheUpdateTask (cancelling one still running) once both the cache service and the
     * playlist are there.
     */
    private void startCacheSync()
    {
        if (cacheService != null && playlist != null)
        {
            if (cacheTask != null)
            {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheUpdateTask();
            cacheTask.execute();
        }
    }

	/**
	 * Back from the write-settings screen: when the grant is there and a request waits, it moves
	 * on to the storage permission step; otherwise the request is dropped. Other request codes go
	 * straight to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS: {
				if(canWriteSystemSettings()) {
					if(pendingPermissionType != -1 && pendingTrackIndex != -1) {
						requestRingtonePermissionAndSet(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void setContentView() {
		//Set your main layout reference
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the service the playlist's current index, or 0 without a playlist. Prev and next
	 * go through the service when it plays this list; otherwise they only move the local current
	 * index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
	 * OFF.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev27966.app200513.extra.TRACK_INDEX", currentTrack);
					playIntent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if(id == R.id.prev) {
				if(isCurrentPlaylistPlaying()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if(playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == ShuffleMode.SEQUENTIAL) {
					String messageText = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(ShuffleMode.SHUFFLE, messageText);
				} else {
					String messageText = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(ShuffleMode.SEQUENTIAL, messageText);
				}
			} else if(id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
					case OFF: {
						String messageText = getString(R.string.repeating_current_song);
						setRepeatMode(RepeatMode.ONE_TRACK, messageText);
						break;
					}
					case ONE_TRACK: {
						String messageText = getString(R.string.repeating_all_songs);
						setRepeatMode(RepeatMode.ALL_TRACKS, messageText);
						break;
					}
					case ALL_TRACKS: {
						String messageText = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, messageText);
						break;
					}
				}
			}
		}
	}

	/**
	 * The item id is the track index, and -1 goes to super. Each group checks its own conditions
	 * again rather than trusting the state from when the menu was built.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int trackIndex = item.getItemId();
		if(trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		boolean handled = true;
		switch(item.getGroupId()) {
			// Only stores the item and opens the progress dialog; onPrepareDialog starts the
			// fetch.
			case CONTEXT_GROUP_TRACK_INFO: {
				if(playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if(trackItem != null) {
						pendingTrackItem = trackItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			}
			// Without write-settings permission the system screen comes first, and
			// onActivityResult continues with the storage permission step.
			case CONTEXT_GROUP_RINGTONES: {
				if(ringtoneMenuEnabled) {
					if(canWriteSystemSettings()) {
						requestRingtonePermissionAndSet(RINGTONE_TYPE_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, trackIndex);
					}
				}
				break;
			}
			case CONTEXT_GROUP_NOTIFICATION_SOUNDS: {
				if(notificationMenuEnabled) {
					if(canWriteSystemSettings()) {
						requestRingtonePermissionAndSet(RINGTONE_TYPE_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;
			}
			case CONTEXT_GROUP_ALARM_SOUNDS: {
				if(alarmMenuEnabled) {
					if(canWriteSystemSettings()) {
						requestRingtonePermissionAndSet(RINGTONE_TYPE_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettingsPermission(RINGTONE_TYPE_ALARM_SOUND, trackIndex);
					}
				}
				break;
			}
			case CONTEXT_GROUP_SHARE: {
				if(shareMenuEnabled) {
					String nowPlayingText = "";
					Intent shareIntent = null;
					if(playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if(trackItem != null) {
							nowPlayingText = buildNowPlayingText(trackItem);
							if(nowPlayingText.length() == 0) {
								// An item that gives no text falls back to "listening to" with the
								// app name.
								nowPlayingText = getString(R.string.listening_to, AppNameUtil.getName(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			// Builds a PendingIntent that plays trackIndex of this playlist in AudioService and
			// carries a second PendingIntent that reloads the playlist file. Separate IdGenerator
			// request codes keep the two PendingIntents from being matched to each other or to
			// earlier ones. With the cache service bound the download starts directly; otherwise a
			// DOWNLOAD intent with the autoplay extras starts the cache service.
			case GROUP_DOWNLOAD_AND_PLAY: {
				if(playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if(trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						PendingIntent autoPlayIntent = null;
						int requestCode = IdGenerator.next();
						Playlist cachePlaylist = playlist;
						String title = trackItem.title;
						Intent loadPlaylistIntent = new Intent("com.mivorio.dev27966.app200513.audio.action.PLAY", null, this, AudioService.class);
						loadPlaylistIntent.putExtra("com.mivorio.dev27966.app200513.extra.TRACK_INDEX", trackIndex);
						loadPlaylistIntent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYER_TYPE", 0);
						if(cachePlaylist != null) {
							loadPlaylistIntent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYLIST_ID", cachePlaylist.id);
						}
						loadPlaylistIntent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYLIST_MANAGER_PREFIX", Audio19316_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) {
							loadPlaylistIntent.putExtra("com.mivorio.dev27966.app200513.extra.TITLE", title);
						}
						Intent loadIntent = Audio19316_PlaylistManager.createLoadIntent(this, "Audio19316_playlist.json");
						loadPlaylistIntent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						autoPlayIntent = PendingIntent.getService(this, requestCode, loadPlaylistIntent, 0);
						if(autoPlayIntent != null) {
							if(cacheService == null) {
								Intent downloadIntent = new Intent("com.mivorio.dev27966.app200513.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							} else {
								cacheService.startDownload(trackItem.uri, false, true, autoPlayIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Same checks as download-and-play, but no autoplay intent; the unbound path sends
			// AUTOPLAY false.
			case GROUP_DOWNLOAD: {
				if(playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if(trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						if(cacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev27966.app200513.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.download(trackItem.uri);
						}
					}
				}
				break;
			}
			case GROUP_CANCEL_DOWNLOAD: {
				if(playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if(trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}
			// Play and Resume both go through playTrack, which sends a play intent for the index.
			case GROUP_PLAY:
			case GROUP_RESUME: {
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and Stop act only when this row is the service's current track of this
			// playlist.
			case GROUP_PAUSE: {
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case GROUP_STOP: {
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			// The current track is sought back to 0 and its cache progress zeroed. For any other
			// track only the saved cache progress is zeroed, which needs the cache service. The
			// rows redraw when either path ran.
			case GROUP_RESTART: {
				boolean isCurrentTrack = false;
				if(audioService != null && playlist != null) {
					boolean changed = false;
					isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if(isCurrentTrack) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if(cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					if(changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// With the cache service bound the entry is deleted directly; otherwise a DELETE
			// intent carries the URI to the service.
			case GROUP_DELETE_CACHE: {
				if(playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if(trackItem != null) {
						if(cacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev27966.app200513.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI", trackItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCache(trackItem.uri);
						}
					}
				}
				break;
			}
			default: {
				handled = super.onContextItemSelected(item);
				break;
			}
		}

		return handled;
	}

	/**
	 * Inflates the controls stub, wires the buttons, sets up the list and restores the saved
	 * dialog and refresh state. It then gets the playlist: with the manager idle, an expandable
	 * list is loaded from file and arrives by broadcast, and a fixed one is built from the
	 * resource arrays at once. While the manager is busy only the refresh state is set, and the
	 * list arrives later by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio19316_activity_title);
		ViewStub controlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		if(controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of giving it
			// one from the stub.
			controlsViewStub.setInflatedId(ViewStub.NO_ID);
			View controlsView = controlsViewStub.inflate();
			if(controlsView == null) {
				controlsViewStub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks an app name id that is not looked up yet.
		if(appNameResId == -1) {
			appNameResId = AppNameUtil.getNameResId(this);
		}

		boolean hasTrackInfo = false;

		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			hasTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null) {
				hasTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// Auto-play is read from the launching intent only on a fresh start, so recreation does
		// not play the track again.
		if(intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if(!Audio19316_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio19316_track_types, R.array.Audio19316_track_files);
			if(playlistExpandable) {
				needRefresh = true;
				// 24 hours in milliseconds (86,400,000); a track info dialog waiting to be
				// restored passes 0 instead.
				long maxAge = 24 * 60 * 60 * 1000;
				if(showingTrackInfo || hasTrackInfo) {
					maxAge = 0;
				}
				loadPlaylistFile(maxAge);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.name = "Audio19316/playlist_8";
				builder = builder.setPlaylistItems(this, R.array.Audio19316_track_files, R.array.Audio19316_track_titles, R.array.Audio19316_track_descriptions, R.array.Audio19316_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio19316_track_types, R.array.Audio19316_track_files);
				needRefresh = playlistExpandable;
			}
			if(Audio19316_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			lastDisplayRotation = display.getRotation();
		}
		// White tells applyThemeColors to take the colour from the toolbar theme.
		applyThemeColors(Color.WHITE);
	}

	/**
	 * Color.WHITE as argument means "take primary from the toolbar theme"; when there is no
	 * toolbar theme, the previous primaryColor stays. secondaryColor is the theme's secondary text
	 * colour against primary, or primary itself when there is no theme. Play, pause, prev, next,
	 * title and times take primary, while shuffle and repeat take secondary until their update
	 * methods retint the active one.
	 */
	private void applyThemeColors(int primaryColor) {
		if(primaryColor == Color.WHITE) {
			int toolbarTheme = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				primaryColor = ThemeUtil.getPrimaryColor(ThemeUtil.getThemedContext(this, toolbarTheme));
				this.primaryColor = primaryColor;
			}
		} else {
			this.primaryColor = primaryColor;
		}
		secondaryColor = this.primaryColor;
		int toolbarTheme = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			secondaryColor = ThemeUtil.getSecondaryTextColor(ThemeUtil.getThemedContext(this, toolbarTheme), this.primaryColor);
		}

		ImageView buttonView = (ImageView)findViewById(R.id.play);
		if(buttonView != null) {
			buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.pause);
		if(buttonView != null) {
			buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(this.primaryColor);
		}
		TextView trackTime = (TextView)findViewById(R.id.time_current);
		if(trackTime != null) {
			trackTime.setTextColor(this.primaryColor);
		}
		buttonView = (ImageView)findViewById(R.id.prev);
		if(buttonView != null) {
			buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.next);
		if(buttonView != null) {
			buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(buttonView != null) {
			buttonView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.indicator_repeat);
		if(buttonView != null) {
			buttonView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		trackTime = (TextView)findViewById(R.id.time_total);
		if(trackTime != null) {
			trackTime.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Dialogs created here are kept per id by showDialog until removeDialog. Closing the info
	 * dialog by OK or cancel clears showingTrackInfo so that it is not restored, and cancelling
	 * the progress dialog cancels a running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Share is forced into the toolbar or removed. Refresh stays only while needRefresh, and a
	 * refresh requested before the menu existed (progressWhenReady) is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareItemEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if(needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		handled = super.onCreateOptionsMenu(inflater, menu, false);
		return handled;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata fetch and drops the service reference; unbinding has already
	 * happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if(metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share uses the service's now-playing text and current item when the service is prepared, and
	 * otherwise builds text from the playlist's current item; the app name is the last fallback. A
	 * title equal to the no_track text counts as none.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			} case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			} case R.id.shuffle_mode_off: {
				// handled stays false for both shuffle items, so super.onOptionsItemSelected also
				// sees them.
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			} case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			} case R.id.repeat_mode_off: {
				// The repeat items count as handled only with a playlist; otherwise super gets
				// them.
				if(playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			} case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			} case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			} case R.id.stop: {
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			} case R.id.share: {
				String nowPlayingText = "";
				if(audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0) {
						if(!trackTitle.equals(getString(R.string.no_track))) {
							nowPlayingText = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem selectedItem = audioService.getCurrentItem();
					if(selectedItem != null && selectedItem.hasShareableUri()) {
						if(nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += selectedItem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if(nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppNameUtil.getName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
		}
		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and player state are saved on every pause.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO: {
				// Runs on each showDialog, so the reused dialog is refilled from the fields. The
				// title falls back to track_has_no_title, and every other section shows its
				// heading, divider and text only when its string is non-empty.
				if(showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					String titleText = trackInfoTitle;
					if(titleText == null || titleText.length() == 0) {
						titleText = getString(R.string.track_has_no_title);
					}
					if(titleView != null) {
						titleView.setText(titleText);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if(artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if(albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if(albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if(yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if(yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if(descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// Posted so the scroll happens after the new text is laid out;
								// before layout there is no content height to scroll into.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, Audio19316.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if(descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Preparing the progress dialog is what starts the fetch for pendingTrackItem. Streams
			// are queried with ShoutcastInfoTask unless the URL failed last time, in which case
			// the dialog opens with no stream data. Assets are read through an AssetFileDescriptor
			// and other files over HTTP. Every path ends in the track info dialog, or in removing
			// the progress dialog with a toast.
			case DIALOG_PROGRESS: {
				if(pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;
					if(item.type.isLiveStream()) {
						if(isDifferentFromLastUrl(item.uri)) {
							pendingTrackItem = item;
							ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio19316LoadCallback(this, item));
							metadataTask = task;
							task.execute(new String[]{item.uri});
						} else {
							handler.post(new Audio19316TrackInfoRunnable(this, item));
						}
					} else {
						pendingTrackItem = item;
						TrackInfoCallback listener = new Audio19316TrackInfoCallback(this, item);
						if(item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							metadataTask = task;
							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : "Audio19316/playlist_8";
								// A track inside a playlist folder (its name while a restored dialog waits for
								// the playlist to load) is opened as folder/url, e.g.
								// "sounds/a.mp3".
								if(folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
							} catch (IOException e) {
								e.printStackTrace();
								resetTrackInfoState();
								if(handler != null) {
									handler.post(new Audio19316ErrorRunnable(this, R.string.error_getting_playlist_track_info));
								}
							}
						} else {
							HttpMetadataTask task = new HttpMetadataTask(listener);
							metadataTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					if(handler != null) {
						handler.post(new Audio19316ErrorRunnable(this, R.string.error_no_playlist_track_for_info));
					}
				}
				break;
			}
		}
	}

	/**
	 * Each time the menu opens, it checks the submenu items that match the current shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleModeItem != null) {
			SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
			if (shuffleMenu != null) {
				int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(itemId);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeItem != null) {
			SubMenu repeatMenu = repeatModeItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch(repeatMode) {
					default:
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem item = repeatMenu.findItem(itemId);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is a RINGTONE_TYPE_* value, and on a grant the sound is set for
	 * pendingTrackIndex. A denial or any other code sets nothing, and the pending state is cleared
	 * in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_TYPE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case RINGTONE_TYPE_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case RINGTONE_TYPE_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return from stopped, an expandable playlist is refreshed by manager status: EXPANDED
	 * expands again, SAVED reloads the file with a 24-hour limit, and any other status leaves it
	 * alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio19316_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylistFile(24 * 60 * 60 * 1000);	// 24 hours
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change before handing back the framework's retained object.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// onCreate reads the same key back into lastBadUrl.
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// absent and onCreate restores 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binds to the player service once per start; serviceStarted blocks a second bind while
		// the first connection is still pending. Each receiver is registered only if it is not
		// already present, and onStop removes them all.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent startIntent = new Intent("com.mivorio.dev27966.app200513.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound while the screen is started; its connection starts the
		// CacheUpdateTask and makes the cache actions act on it directly.
		if(!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent("com.mivorio.dev27966.app200513.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200513.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev27966.app200513.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev27966.app200513.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev27966.app200513.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev27966.app200513.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200513.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev27966.app200513.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if(audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200513.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		// With no service yet, the controls show the idle state until onServiceConnected refreshes
		// them again.
		updatePlayerUi();
	}

	/**
	 * Looks the seek bar up each time, since onStop clears it. When the service plays this
	 * playlist, seeking is enabled and, once prepared, the duration, position, time labels and
	 * title are filled, with -1 shown as 0:00. In any other case the controls reset to idle with
	 * the no_track title and the rows redraw.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when there is no view yet, no text, or the
					// placeholder text, so an error message already shown stays.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int posn = audioService.getPosition();
					if(posn != -1) {
						seekBar.setProgress(posn);
						setCurrentTimeText(TimeFormatter.format(posn));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					posn = audioService.getDuration();
					String timeString = "0:00";
					if(posn != -1) {
						timeString = TimeFormatter.format(posn);
					}
					setTotalTimeText(timeString);
					if(audioService.isPlaying()) {
						// Starts the one-second poll in progressRunnable while playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call. Only user drags seek, and only while the
				// service plays this list; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							String timeString = TimeFormatter.format(progress);
							setCurrentTimeText(timeString);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Polls the service each second while it plays. The chain stops once playing stops or the
	 * service or seek bar is gone. A -1 position goes to setProgress as is, and ProgressBar clamps
	 * it into range, while the label shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int posn = audioService.getPosition();
					if(posn != -1) {
						seekBar.setProgress(posn);
						setCurrentTimeText(TimeFormatter.format(posn));
					} else {
						seekBar.setProgress(posn);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds both services, unregisters the four receivers,
	 * and drops cached views so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(playlistExpandable && !Audio19316_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if(serviceBound || serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if(cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			// With cacheService null, the cache actions fall back to intents sent to the service.
			cacheService = null;
		}
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if(audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// The paused time stops blinking; the next service connection starts it again.
		stopTimeBlink();
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Receives the ringtone service's result actions; neither branch changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev27966.app200513.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.mivorio.dev27966.app200513.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Redraws the rows when an item's cache state changes, so each row shows its item's state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Ignores every broadcast while the service plays another playlist. STATE_CHANGED maps the
	 * state to the controls: Preparing shows the title and the pause button and zeroes the time,
	 * Stopped zeroes and clears a real title, Playing refreshes everything, and Paused starts the
	 * blink. The rows redraw after each state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isCurrentPlaylistPlaying()) {
				return;
			}
			if("com.mivorio.dev27966.app200513.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.STATE");
				intent.getIntExtra("com.mivorio.dev27966.app200513.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state name.
				PlayerState state = PlayerState.valueOf(stateName);
				switch(state) {
					case Preparing: {
						if(audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					}
					case Playing: {
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if(timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev27966.app200513.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev27966.app200513.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String timeString = TimeFormatter.format(pos);
					setCurrentTimeText(timeString);
				}
			} else if("com.mivorio.dev27966.app200513.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.NOW_PLAYING_TEXT");
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if(audioService != null && audioService.getState() == PlayerState.Stopped) {
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitleText(nowPlayingText);
			} else if("com.mivorio.dev27966.app200513.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.mivorio.dev27966.app200513.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with the saved modes, sync it
	 * into the service and rebuild the list. LOADED also writes it back to file and refreshes the
	 * controls, while EXPANDED ends the refresh progress. NOT_LOADED falls back to expanding from
	 * resources, and an ERROR with ERROR_EXPANDING ends the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Taken before playlist is replaced: true when the service has no list or has the
				// old local one, so the service can follow the new list below.
				boolean servicePlaylistSameAsOurs = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio19316_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistToFile();
					if(servicePlaylistSameAsOurs) {
						// audioService is non-null here because the flag above requires it.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updatePlayerUi();
					if(audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == PlayerState.Paused) {
							if(timeBlinker != null) {
								timeBlinker.start();
							}
						}
					}
				}
			} else if("com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if("com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean servicePlaylistSameAsOurs = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio19316_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if(servicePlaylistSameAsOurs) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				hideRefreshAction();
			} else if("com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.mivorio.dev27966.app200513.Audio19316.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.STATUS");
				if(status != null) {
					// valueOf throws for a status name that matches no PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
					}
				}
			}
		}
	}

	// Reconciles the cache state of every playlist track with the files on disk and the player state.
	final class CacheUpdateTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if(playlist != null && cacheService != null) {
				// Cache and download preferences are read once per run.
				boolean cacheUsable = CachePreferences.isCacheEnabled();
				boolean downloadAllowed = CachePreferences.isDownloadAllowed();
				if(audioService != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Off this playlist, isCurrentTrack is used only together with
					// isCurrentPlaylist, so the empty item's matches never decides anything.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if(trackItem != null) {
							String url = trackItem.uri;
							boolean isCurrentTrack = trackItem.matches(currentItem);
							if(cacheService.isDownloaded(url)) {
								CacheItem cacheItem = cacheService.getItem(url);
								if(cacheItem.cached) {
									// A cached entry whose cache is disabled or whose file is gone
									// is unpinned.
									if(!(cacheUsable && isCacheFileAvailable(cacheItem.fileName))) {
										cacheService.setPinned(url, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(cacheUsable && isCacheFileAvailable(cacheItem.fileName)) {
										cacheService.setPinned(url, true);
									} else {
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only when downloading is allowed and the
								// track is cacheable and not live.
								if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if(trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										cacheService.download(trackItem.uri);
									}
								} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
									cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing,
							// and PAUSED while paused.
							if(isCurrentPlaylist && isCurrentTrack) {
								CacheItem.CacheState newState;
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// Neither playing nor paused, as while preparing or stopped,
									// leaves the current track's state as it is.
									if(!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the service only the pin-or-reset step runs, and only for downloaded
					// tracks.
					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if(trackItem != null) {
							String url = trackItem.uri;
							if(cacheService.isDownloaded(url)) {
								CacheItem cacheItem = cacheService.getItem(url);
								if(cacheItem.cached) {
									if(cacheUsable && isCacheFileAvailable(cacheItem.fileName)) {
										continue;
									}
									cacheService.setPinned(url, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(cacheUsable && isCacheFileAvailable(cacheItem.fileName)) {
										cacheService.setPinned(url, true);
									} else {
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if(playlist != null) {
				AudioCacheService service = cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws only when something changed and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if(!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
