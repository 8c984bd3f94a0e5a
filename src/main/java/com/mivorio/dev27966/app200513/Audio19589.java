/*
 * Shows a list of audio tracks under a control bar with play, pause, seek, shuffle and repeat, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * The playlist is either built at once from resource arrays in onCreate, or loaded or expanded
 * into a JSON file by Audio19589_PlaylistManager; that manager's PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts then replace the activity's playlist and hand it on to the service.
 * onStart binds both services and registers four local broadcast receivers, and onStop saves the
 * playlist, unbinds the services and unregisters the receivers. Player commands go to the service
 * as intents through startService, and state comes back as broadcasts that update the seek bar,
 * the title and the list rows. A context menu on each track adds cache actions, a track info
 * dialog and setting the track as a ringtone, notification or alarm sound once the needed
 * permissions are granted.
 */
package com.mivorio.dev27966.app200513;

import android.Manifest;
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import com.mivorio.dev27966.app200513.CacheItem.CacheState;
import com.mivorio.dev27966.app200513.Playlist.RepeatMode;
import com.mivorio.dev27966.app200513.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control bar buttons and as the track click and track menu
 * listener for PlaylistAdapter; refreshPlaylistView passes this activity to the adapter in all
 * three roles.
 */
public class Audio19589 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; only isParentReachable
	 * uses it.
	 */
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

	/**
	 * Holds the light muted swatch colour from onToolbarSwatchReady, which paints the
	 * music_controls bar behind the buttons.
	 */
	private int toolbarColor;
	/**
	 * Mirrors the text last passed to setTrackTitle. It is saved and restored across recreation,
	 * and updateControls and AudioServiceReceiver compare it with the no_track string to decide
	 * whether the title may be replaced.
	 */
	private String statusText;
	/**
	 * Taken from the binder in audioConnection. It is null before the first connection and after
	 * onDestroy, which is why nearly every command checks it before building an intent.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the return value of bindService in onStart and again in the connection callback,
	 * and cleared in onStop and on disconnect; onStop unbinds the cache connection only while it
	 * is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync task runs at a time: startCacheSync cancels the previous one before
	 * starting a new one, and onStop cancels whichever is still running.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is read from the ScrollView in
	 * onSaveInstanceState, applied again when dialog 2 is prepared, and reset to 0 by
	 * updateTrackInfoViews for each new track.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are filled by showTrackInfoDialog and shown by dialog 2; a null or empty
	 * value hides that value's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. Context menu group 6 sets it before showDialog(3), it
	 * is parcelled on save, and a restored value makes onCreate reload the playlist file with a
	 * max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Compared by isDifferentFromLastUrl to skip the live stream metadata fetch; it survives
	 * recreation under the key "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * True when the track resource arrays need the playlist manager to expand them. It decides
	 * whether onStop saves the playlist file and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * While true, the first track is played as soon as both a playlist and the service are
	 * present, and the flag is then cleared; onCreate starts it as false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when a non-configuration instance is retained and set false again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu entry, null unless needRefreshAction kept it in the menu; expanding its
	 * action view shows that the playlist manager is busy.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the menu existed, so that onCreateOptionsMenu can
	 * show the progress once the refresh item is there.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it is true for expandable
	 * playlists and survives recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up. The dialog's OK and cancel listeners clear it, and
	 * it is saved so that dialog 2 is filled again after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding pendingTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 marks "not yet looked up" for appNameResId and "nothing pending" for the pending request
	 * fields.
	 */
	int appNameResId = -1;
	private int pendingRequestCode = -1;
	private int pendingItemPosition = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so quick taps on shuffle or repeat replace the message
	 * rather than queue several toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting colours only; applyToolbarColors, called at the end of onCreate, replaces both from
	 * the theme or from a palette swatch.
	 */
	private int iconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * bindRequested is set before bindService returns, and serviceBound is set in the callback, so
	 * onStart never binds twice while a connection is pending; onStop unbinds when either flag is
	 * true.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * All five flags are fixed to true here; they gate the ringtone, notification, alarm and share
	 * entries of the context menu and the share action in the toolbar.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * The visibility the blinker applies on its next tick; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so runnables posted to it run on the UI thread
	 * that owns the dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
	 * once, by whichever of onServiceConnected or refreshPlaylistView first finds both a playlist
	 * and the service.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Runs when the playback service binds: it stores the service, syncs the playlist in either
	 * direction, and then carries out any auto play that was asked for at launch.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			// The binder is a ServiceBinder whose serviceRef yields the service; the checks below
			// guard the case where that lookup gives null.
			audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
			serviceBound = true;
			// Controls are refreshed before the playlist sync, so the seek bar and title reflect
			// whatever the service was already doing.
			updateControls();
			// A paused track of this list resumes the blinking of the current time that onStop had
			// stopped.
			if (audioService != null && isPlayingThisPlaylist()) {
				PlayerState state = audioService.getState();
				if (state == PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// If the service holds a non-empty playlist that is the same as this one, the activity
			// adopts the service's object so both share one current index and order. If the
			// service has no tracks, it is given this playlist. A different non-empty list on the
			// service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The activity's playlist becomes the service's, with the error count reset
					// and auto resume turned off.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}
				// Auto play runs after the sync, so playTrackAt passes the adopted playlist to the
				// service; an explicit index wins over a plain auto play request, which starts at
				// track 0.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The shuffle and repeat icons are drawn from the stored preferences once the service
			// is there.
			updateShuffleIcon(getCurrentShuffleMode());
			updateRepeatIcon(getCurrentRepeatMode());
		}

		// Only the flag is cleared; the audioService reference stays until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Runs when the cache service binds; once it is available, the cache actions call it directly
	 * instead of sending intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			// The current cache file is selected first, and the older Audio19589_cache.dat is then
			// passed to mergeAndDelete; after that the sync task reconciles each track's cache
			// record.
			audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
			cacheBound = true;
			audioCacheService.select("audio_cache.dat");
			String oldDatabase = "Audio19589_cache.dat";
			audioCacheService.mergeAndDelete(oldDatabase);
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Without the cache service, pendingTask is dropped and the menus fall back to
			// intents.
			cacheBound = false;
			pendingTask = null;
		}
	};

	// Toggles the current time display on and off
	private Blinker blinker = new Blinker(new Runnable() {
		// Each tick flips the current time view between visible and invisible; the view is looked
		// up lazily, so ticks before the first time update do nothing.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Evaluates to "audio_event": "Audio" lower-cased plus the suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio19589_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Request code 50 comes back from the system write settings screen opened by
	 * requestWriteSettingsPermission. If the permission is now granted, the stored code and
	 * position continue the set-sound flow; otherwise the pending pair is cleared. super always
	 * runs afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemPosition != -1) {
					setSoundWithPermission(pendingRequestCode, pendingItemPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * -1 means no light swatch, so the controls keep their background; darkMuted becomes the icon
	 * colour, and -1 there falls back to the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int lightMuted, int darkMuted) {
		if (lightMuted != -1) {
			toolbarColor = lightMuted;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(darkMuted);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared theme helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		boolean isReachable = themeHelper.isReachable(this, "material");
		return isReachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		return classes;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands the activity's playlist to the service every time and resets its
				// error count, then starts the play action at the playlist's current index, or at
				// 0 without a playlist, with player type 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int playIndex = 0;
					if (playlist != null) {
						playIndex = playlist.getCurrentIndex();
					}
					play.putExtra("com.mivorio.dev27966.app200513.extra.TRACK_INDEX", playIndex);
					play.putExtra("com.mivorio.dev27966.app200513.extra.PLAYER_TYPE", 0);
					startService(play);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
			} else if (id == R.id.prev) {
				// When the service is on this list, previous and next go through the service.
				// Otherwise only the local current index moves and the rows are redrawn, so the
				// highlight changes without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prev);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(next);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode mode = getCurrentShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getCurrentRepeatMode();
				switch (mode) {
				case OFF:
					applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The group id chooses the action, matching the groups added by onCreateTrackContextMenu and
	 * addCacheMenuItems, and the item id carries the track position. Handled groups return true;
	 * unknown groups and item id -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			// Download and play applies only to cacheable tracks that are not live streams. A play
			// intent for this track is wrapped in a PendingIntent and sent along with the download
			// request, so that it comes with the downloaded file.
			case 11: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						// A fresh request code from IdGenerator keeps each PendingIntent distinct:
						// with flags 0, a matching intent under an old request code would return
						// the existing PendingIntent rather than a new one.
						final int TEMPORARY_REQUEST_CODE = IdGenerator.next();
						Playlist p = playlist;
						String title = selectedItem.title;
						Intent play = new Intent(
							"com.mivorio.dev27966.app200513.audio.action.PLAY", null, this, AudioService.class);
						play.putExtra("com.mivorio.dev27966.app200513.extra.TRACK_INDEX", itemId);
						play.putExtra("com.mivorio.dev27966.app200513.extra.PLAYER_TYPE", 0);
						if (p != null) {
							play.putExtra("com.mivorio.dev27966.app200513.extra.PLAYLIST_ID", p.id);
						}
						play.putExtra("com.mivorio.dev27966.app200513.extra.PLAYLIST_MANAGER_PREFIX", Audio19589_PlaylistManager.getActionPrefix());
						if (title != null && title.isEmpty() == false) {
							play.putExtra("com.mivorio.dev27966.app200513.extra.TITLE", title);
						}
						// The play intent also carries a PendingIntent for the playlist manager to
						// load Audio19589_playlist.json, along with the playlist id and the
						// manager's action prefix.
						Intent load = Audio19589_PlaylistManager.buildLoadIntent(this, "Audio19589_playlist.json");
						PendingIntent onLoaded = PendingIntent.getService(this, IdGenerator.next(), load, 0);
						play.putExtra("com.mivorio.dev27966.app200513.extra.PLAYLIST_LOAD_INTENT", onLoaded);
						PendingIntent pending = PendingIntent.getService(this, TEMPORARY_REQUEST_CODE, play, 0);
						if (pending != null) {
							if (audioCacheService != null) {
								boolean autoCache = false;
								boolean updateQueue = true;
								audioCacheService.startDownload(selectedItem.uri, autoCache, updateQueue, pending);
							} else {
								// Without a bound cache service, the same request goes by intent,
								// with AUTOPLAY true and the play PendingIntent as an extra.
								Intent download = new Intent(
									"com.mivorio.dev27966.app200513.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra(
									"com.mivorio.dev27966.app200513.extra.FROM_URI", selectedItem.uri);
								download.putExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY", true);
								download.putExtra(
									"com.mivorio.dev27966.app200513.extra.AUTOPLAY_INTENT", pending);
								startService(download);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Download only: it uses the same eligibility test as download and play, but sends
			// AUTOPLAY false and has no play intent.
			case 12: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri);
						} else {
							Intent queue = new Intent(
								"com.mivorio.dev27966.app200513.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							queue.putExtra(
								"com.mivorio.dev27966.app200513.extra.FROM_URI", selectedItem.uri);
							queue.putExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY", false);
							startService(queue);
						}
					}
				}
				break;
			}
			// Cancel works only through the bound cache service; while it is unbound the choice
			// does nothing.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}
			// Play and resume both go through playTrackAt, which restarts the service on this list
			// at the chosen position.
			case 14:
			case 15: {
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the service is on this list and the chosen row is its
			// current track; choices on other rows do nothing.
			case 16: {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pause);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stop);
					}
				}
				break;
			}
			case 18: {
				if (audioService != null && playlist != null) {
					boolean doAction = false;
					// Restart on the current track seeks the player to 0 and also resets the saved
					// cache progress. On any other row only the cache progress is reset, and only
					// while the cache service is bound; the rows are redrawn whenever either
					// happens.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						doAction = true;
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
					} else if (audioCacheService != null) {
						doAction = true;
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
					if (doAction) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file, directly or by a DELETE intent when the cache service is
			// unbound.
			case 19: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(selectedItem.uri);
						} else {
							Intent delete = new Intent(
								"com.mivorio.dev27966.app200513.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra(
								"com.mivorio.dev27966.app200513.extra.FROM_URI", selectedItem.uri);
							startService(delete);
						}
					}
				}
				break;
			}
			// Groups 1, 2 and 3 also serve as request codes through setSoundWithPermission and
			// onRequestPermissionsResult. The system settings write permission is checked first,
			// and the storage permission is checked next.
			case 1: {
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			}
			case 2: {
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			}
			case 3: {
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			}
			// Track info opens progress dialog 3; its onPrepareDialog starts the fetch for
			// pendingTrackInfoItem.
			case 6: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						pendingTrackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			}
			// Shares the track's text, falling back to the app name when buildNowPlayingText
			// returns an empty string; a missing playlist or item shows a toast instead.
			case 4: {
				if (showShareOption) {
					Intent share = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							String tweet = buildNowPlayingText(selectedItem);
							if (tweet.length() == 0) {
								tweet = getString(R.string.listening_to, AppNameUtil.getName(this, appNameResId));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, tweet);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters: the controls are inflated and wired before any saved state is read, the
	 * recycler gets its layout manager before a playlist can fill it, and the playlist is built or
	 * requested last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio19589_activity_title);
		// The music_controls layout is inflated into the stub; with the inflated id set to NO_ID,
		// the inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
		// the other buttons are only wired here.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// recyclerView must exist in the layout: later code calls getAdapter on it without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The app name resource is looked up once, for the share text fallback.
		if (appNameResId == -1) {
			appNameResId = AppNameUtil.getNameResId(this);
		}
		// A restored pending track info item marks a fetch that was under way, which makes the
		// playlist file load with max age 0 below.
		boolean newJob = false;
		// Restores the state written by onSaveInstanceState, using the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				newJob = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restore title of any status message
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// The progress and refresh flags are restored before the menu is created, so
			// onCreateOptionsMenu can show them again.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent launchIntent = getIntent();
		// The launch extra is read only on a fresh start, so recreating the screen does not repeat
		// the auto play.
		if (launchIntent != null && savedInstanceState == null) {
			autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		// Cleared here; auto play is driven by autoPlayTrackIndex.
		autoPlayPending = false;
		// Skip building the playlist while the manager is still loading or expanding it.
		if (!Audio19589_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist is requested from the manager as a file at most one day old.
			// A non-expandable one is built here from the four resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio19589_track_types, R.array.Audio19589_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// DAY_IN_MILLIS is 86,400,000 ms. An open or pending track info dialog lowers the
				// limit to 0, so the saved file is reloaded regardless of its age.
				long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || newJob) {
					maxAgeMillisecs = 0;
				}
				loadPlaylistFile(maxAgeMillisecs);
			} else {
				// The name and id match those used by expandPlaylist, so a playlist built here and
				// one built by the manager carry the same name and id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio19589/playlist_3";
				Playlist.PlaylistBuilder tracks = builder.setPlaylistItems(this, R.array.Audio19589_track_files, R.array.Audio19589_track_titles, R.array.Audio19589_track_descriptions, R.array.Audio19589_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getCurrentShuffleMode();
				tracks.repeatMode = getCurrentRepeatMode();
				tracks.id = getClass().getName();
				this.playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is still busy, the playlist stays null until its broadcast
			// arrives. A fresh start only works out the flags, and an expansion in progress shows
			// the refresh progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio19589_track_types, R.array.Audio19589_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio19589_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys change the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
		// Only the rotation is recorded; nothing else is read from the display.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			int rotation = display.getRotation();
			lastRotation = rotation;
		}
		// -1 takes the icon colour from the toolbar theme until a palette swatch replaces it.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows the track info fields, and dialog 3 is the indeterminate progress shown while
	 * they are fetched; other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							// OK and cancel both clear showingTrackInfo, so a later save no longer
							// records the dialog as open.
							public void onClick(DialogInterface di, int btn) {
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						})
					.create();
			break;
		}
		case 3: {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
			// showDialog(3) builds and prepares it afresh; with no task running, the dialog just
			// closes.
			pd.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			dialog = pd;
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
	 * Share is forced into the toolbar as an icon. Refresh is kept only when needRefreshAction is
	 * set, and a progress request made before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * The fetch is cancelled so its callback cannot touch a destroyed activity; the services were
	 * already unbound in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Toolbar actions; handled decides whether super is consulted.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		ShuffleMode mode;
		RepeatMode repeat;
		switch (item.getItemId()) {
		// The list position is saved before expansion replaces the playlist, so
		// restoreListPosition scrolls back to it.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop);
			}
			handled = true;
			break;
		// Always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Prefers the service's now playing text when a track is prepared, adding the item's URI
		// when it may be shared. For example, text "Song" with a shareable URI u gives
		// listening_to("Song") + " " + u. The fallbacks are the local current item, then the app
		// name.
		case R.id.share:
			String tweet = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
					tweet = getString(R.string.listening_to, trackName);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (tweet.length() > 0) {
						tweet += " ";
					}
					tweet += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				tweet = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (tweet.length() == 0) {
				tweet = getString(R.string.listening_to, AppNameUtil.getName(this, appNameResId));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, tweet);
			startActivity(share);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			mode = ShuffleMode.SEQUENTIAL;
			applyShuffleMode(mode, null);
			break;
		case R.id.shuffle_mode_on:
			mode = ShuffleMode.SHUFFLE;
			applyShuffleMode(mode, null);
			break;
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				repeat = RepeatMode.OFF;
				applyRepeatMode(repeat, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				repeat = RepeatMode.ONE_TRACK;
				applyRepeatMode(repeat, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				repeat = RepeatMode.ALL_TRACKS;
				applyRepeatMode(repeat, null);
				handled = true;
			}
			break;
		}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position and the current track each time the screen leaves the
		// foreground.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 3 picks the fetch for the pending item; dialog 2 copies the stored fields into the
	 * info view.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 3: {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams use ShoutcastInfoTask on the stream URL. Local assets are opened as
				// file descriptors for AssetInfoTask, and anything else goes to HttpMetadataTask.
				if (item.type.isLiveStream()) {
					String badUrl = item.uri;
					// The Shoutcast fetch is skipped when the URL equals lastBadUrl. The dialog
					// then opens with empty metadata.
					if (isDifferentFromLastUrl(badUrl)) {
						pendingTrackInfoItem = item;
						// The callbacks receive the item, so the result can be matched to the
						// track that asked for it.
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoLoadCallback(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
					} else {
						// The same URL as lastBadUrl skips the network and shows the dialog
						// straight away.
						handler.post(new ShowTrackInfoRunnable(this, item));
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoCallback metadataCallback = new ShowTrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							// The asset path is the playlist folder plus the file name: folder
							// "music" and URI "a.mp3" give "music/a.mp3", and a null or empty
							// folder gives just "a.mp3".
							String directory = playlist.folder;
							StringBuilder builder = new StringBuilder();
							if (directory != null && !"".equals(directory)) {
								builder.append(directory).append('/');
							}
							builder.append(fileName);
							String filepath = builder.toString();
							AssetFileDescriptor afd = getAssets().openFd(filepath);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							resetTrackInfoState();
							if (handler != null) {
								item.title = item.uri;
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						HttpMetadataTask httpTask = new HttpMetadataTask(metadataCallback);
						trackInfoTask = httpTask;
						httpTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item, for example after the fetch was cancelled, an error
				// runnable is posted instead of a fetch.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
		// Each of the five optional rows follows one rule: a non-empty value shows its heading,
		// divider and text, and anything else hides all three.
		case 2: {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title = null;
					// The title row is never hidden; an empty title shows track_has_no_title.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleView.setText(title);
				}
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the description text is laid
						// out; an earlier scroll would be clamped to the old height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(
								new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		}
	}

	/**
	 * Checks the radio entries that match the current shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = getCurrentShuffleMode();
				int radioId = R.id.shuffle_mode_off;
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				if (mode != ShuffleMode.SEQUENTIAL) {
					radioId = R.id.shuffle_mode_on;
				}
				item = subMenu.findItem(radioId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getCurrentRepeatMode();
				int radioId = R.id.repeat_mode_off;
				// OFF, and any mode not listed, keeps the repeat-off entry.
				switch (mode) {
				case ONE_TRACK:
					radioId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					radioId = R.id.repeat_mode_all;
					break;
				}
				item = subMenu.findItem(radioId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setSoundWithPermission. A grant goes on with pendingItemPosition and
	 * the matching ringtone type; a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending pair is cleared after every result, including the codes passed on to super.
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	/**
	 * On coming back from the stopped state, an expandable playlist follows the manager's status:
	 * EXPANDED expands from the resources again, and SAVED reloads a file up to one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio19589_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				loadPlaylistFile(maxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is about to recreate the activity.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is written only when one exists, so onCreate reads null otherwise.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		// The key name stays as it is because onCreate reads it back with the same string.
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is up; otherwise no value is written and
		// onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the services and registers the receivers; each is guarded, so a repeated onStart
	 * without onStop does nothing twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The player type is re-read on each start, so a change made elsewhere applies when the
		// screen returns.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceStarter = new Intent(
				"com.mivorio.dev27966.app200513.audio.action.START", null, this, AudioService.class);
			// Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
			// player type 0 travel with the bind intent.
			serviceStarter.putExtra("com.mivorio.dev27966.app200513.extra.PLAYER_TYPE", 0);
			bindService(serviceStarter, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound while the screen is started; its connection starts the
		// PlaylistCacheSyncTask and makes the cache actions act on it directly.
		if (!cacheBound) {
			// The return value is stored, so a bind that fails leaves cacheBound false and onStop
			// does not unbind it.
			cacheBound = bindService(new Intent(
				"com.mivorio.dev27966.app200513.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// All service and manager broadcasts arrive through LocalBroadcastManager, so only intents
		// sent inside this app reach these receivers.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200513.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev27966.app200513.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev27966.app200513.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev27966.app200513.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev27966.app200513.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200513.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev27966.app200513.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200513.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		// The controls are reset even before a connection, which shows no_track while the service
		// is unbound.
		updateControls();
	}

	/**
	 * Undoes onStart in the same order of resources, after saving the playlist state.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The expandable playlist is saved only when the manager is not already saving or
		// expanding, so two writes of the same file do not overlap.
		if (playlistExpandable) {
			if (!Audio19589_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding while a bind is still pending is needed too, or the connection would outlive
		// the screen.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// The paused time stops blinking; the next service connection starts it again.
		stopBlinking();
		// Dropping the cached title and seek bar views forces fresh lookups, and a null title view
		// lets updateControls rewrite the title on the next start.
		trackTitleView = null;
		seekBar = null;
		// Also clears progressWhenReady, so a later menu creation does not show stale progress.
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The layout is chosen here and not in onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Every entry uses its action's group id and carries the position as its item id, which
	 * onContextItemSelected reads back. Invalid positions get no menu entries.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// A valid position with a null item still gets a generic header and the sound and share
		// entries, but no info or cache entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone radio.
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if (item != null) {
				addCacheMenuItems(menu, position, item);
			}
		}
	}

    /**
     * Adds the cache and player actions that onContextItemSelected handles (groups 11 to 19) that
     * apply to the item: its cache state comes from the bound cache service (none while unbound),
     * its player state from the service when it is the service's current track of this list.
     */
    private void addCacheMenuItems(ContextMenu menu, int position, AudioItem item)
    {
        // While the cache service is unbound, CacheItem.empty stands in, so only download entries
        // can appear.
        CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
        // Queued and downloading both count as a download in progress.
        boolean downloading = cacheItem.state == CacheState.QUEUED || cacheItem.state == CacheState.DOWNLOADING;
        // Download entries need a cacheable, non-live track that is neither cached nor already in
        // progress.
        if (item.isCacheable() && !item.type.isLiveStream() && !cacheItem.cached && !downloading)
        {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading && audioCacheService != null)
        {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }

        // Rows other than the service's current track of this list count as Stopped, so they offer
        // Play. For example, a paused current track gets Resume, Stop and Restart.
        PlayerState state = PlayerState.Stopped;
        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position))
        {
            state = audioService.getState();
        }
        if (state == PlayerState.Stopped)
        {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        else if (state == PlayerState.Paused)
        {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        }
        else if (state == PlayerState.Playing)
        {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state != PlayerState.Stopped)
        {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (state == PlayerState.Playing || state == PlayerState.Paused)
        {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }

        // Delete appears only for a cached item.
        if (cacheItem.cached)
        {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Starts a PlaylistCacheSyncTask (cancelling one still running) once both the cache service
     * and the playlist are there.
     */
    private void startCacheSync()
    {
        if (audioCacheService != null && playlist != null)
        {
            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

	/**
	 * Plays the tapped row. Negative positions, such as RecyclerView's NO_POSITION of -1, are
	 * ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * -1 takes the icon colour from the primary colour of the toolbar theme, and any other value
	 * is used as given. The inactive colour is the secondary text colour of that theme. Play,
	 * pause, previous, next, the title and both times get the icon colour; shuffle and repeat
	 * start inactive until their update methods run.
	 */
	private void applyToolbarColors(int newIconColor) {
		if (newIconColor == -1) {
			int toolbarThemeResId = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				this.iconColor = ThemeUtil.getPrimaryColor(ThemeUtil.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			this.iconColor = newIconColor;
		}
		inactiveIconColor = iconColor;
		int toolbarThemeResId = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveIconColor = ThemeUtil.getSecondaryTextColor(ThemeUtil.getThemedContext(this, toolbarThemeResId), iconColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(
				iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(
				iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(iconColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(iconColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(
				iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(
				iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(
				inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(
				inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(iconColor);
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist, redraws the icon and persists the
	 * preference. The menu entries pass a null message and get no toast.
	 */
	private void applyRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		saveRepeatModePref(mode);
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffling the local playlist first lets the check below compare orders. The service's
	 * playlist is reshuffled only when its order differs from the local one, so when both are the
	 * same object it is shuffled only once.
	 */
	private void applyShuffleMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Avoid shuffling the same playlist a second time
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		saveShuffleModePref(mode);
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Returns true only for a non-null URL that differs from lastBadUrl.
	 */
	private boolean isDifferentFromLastUrl(String badUrl) {
		boolean isNew = false;
		if (badUrl != null) {
			isNew = !badUrl.equals(lastBadUrl);
		}
		return isNew;
	}

	/**
	 * Builds the share text from title, album, artist and year, plus the URL when it may be
	 * shared. For example, title "Intro" with artist "Band" and no album or year gives "Intro
	 * (Band)". Without a title only the URL is used. A non-empty result is wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		// Without a title, the text is just the URI, if there is one; an item with neither gives
		// an empty string.
		String trackName = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				trackName = title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With all three present the order is album, artist, year: "Intro" with "LP",
				// "Band" and "1999" gives "Intro (LP, Band, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					trackName += " (";
					if (hasAlbum) {
						trackName += album;
						if (hasArtist) {
							trackName += ", " + artist;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasArtist) {
						trackName += artist;
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasYear) {
						trackName += year;
					}
					trackName += ")";
				}
				// A shareable URI is appended after a space.
				boolean isSong = audioItem.hasShareableUri();
				if (isSong) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += audioItem.uri;
				}
			} else {
				String songUrl = audioItem.uri;
				if (songUrl != null && songUrl.length() > 0) {
					trackName = audioItem.uri;
				}
			}
		}
		// The wrapping applies only to non-empty text, so callers test for an empty string to use
		// their own fallback.
		String tweet = trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
		return tweet;
	}

	/**
	 * The stored preference wins. Because the read supplies OFF as its default, the playlist,
	 * service and OFF fallbacks apply only when getPrefs returns null.
	 */
	private RepeatMode getCurrentRepeatMode() {
		RepeatMode mode = readRepeatModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private ShuffleMode getCurrentShuffleMode() {
		ShuffleMode mode = readShuffleModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * A missing preference reads as OFF; a stored string that is not a RepeatMode name makes
	 * valueOf throw IllegalArgumentException.
	 */
	private RepeatMode readRepeatModePref() {
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String pref = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(pref);
		}
		return mode;
	}

	private ShuffleMode readShuffleModePref() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String pref = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(pref);
		}
		return mode;
	}

	/**
	 * commit writes synchronously, so the next read sees the new mode at once.
	 */
	private void saveRepeatModePref(RepeatMode mode) {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
	}

	private void saveShuffleModePref(ShuffleMode mode) {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
	}

	/**
	 * Shuffle and repeat are stored in this named file, separately from the list position kept
	 * with getPreferences.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app200513.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Asks the manager to load Audio19589_playlist.json if it is not older than the given age; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMilliSecs) {
		Intent intent = new Intent(
			"com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.action.LOAD", null, this, Audio19589_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", "Audio19589_playlist.json");
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Scrolls back to the top row stored by saveListPosition, or to row 0 if none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Records the first fully visible row, and -1 (no such row) becomes 0. With a playlist, it
	 * also stores its player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topPosition == -1) {
				topPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A blueprint with the same name, id and modes, but no tracks, is handed to the manager
	 * together with the four resource array ids. The manager expands it and saves the file, and
	 * PLAYLIST_EXPANDED then swaps in the result.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio19589_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio19589/playlist_3";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getCurrentShuffleMode();
		builder.repeatMode = getCurrentRepeatMode();
		builder.id = getClass().getName();
		Playlist blueprint = builder.build();
		Audio19589_PlaylistManager.setCurrentPlaylist(blueprint);
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19589_track_files);
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19589_track_titles);
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19589_track_descriptions);
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19589_track_types);
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", "Audio19589_playlist.json");
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress shows until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, hides it.
		showRefreshAction();
	}

	/**
	 * The local index moves first, so the playlist handed to the service already points at the
	 * track. Nothing is sent when the adapter has no item at that index or the service is not
	 * connected.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setAutoResume(false);
				Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				play.putExtra("com.mivorio.dev27966.app200513.extra.TRACK_INDEX", trackIndex);
				startService(play);
				// Clearing the title view makes the next updateControls show the new track's text.
				trackTitleView = null;
				// If the connection has dropped, binding again with the same play intent restores
				// it, and onServiceConnected then refreshes the controls.
				if (!serviceBound) {
					bindRequested = true;
					bindService(
						play, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * The adapter is created once, and later calls only swap its playlist. Then the list scrolls
	 * back, the cache sync starts and any pending auto play runs.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
					new PlaylistAdapter(
						this, this, this, playlist, R.layout.audio_list_row_audio19589));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restoring the scroll and syncing the cache happen after each new playlist, because
			// rows and cache states depend on it.
			restoreListPosition();
			startCacheSync();
			if (playlist != null && audioService != null) {
				// Auto play never interrupts a track in progress: it plays only if the service is
				// stopped, or paused on a different playlist. The request is consumed either way.
				if (autoPlayTrackIndex >= 0) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrackAt(autoPlayTrackIndex);
					} else if (audioService.isPaused() && !isSamePlaylist) {
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrackAt(0);
					} else if (audioService.isPaused() && !isSamePlaylist) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Gives the service a new playlist object while keeping its place. If the service's list is
	 * neither equivalent to the old local list nor the same as the new one, the service is left
	 * untouched.
	 */
	private void swapServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Playlist state is synchronised before the comparisons below.
				Playlist.syncState();
				if (!currentPlaylist.isEquivalent(playlist)) {
					// A different list on the service is returned from, so another screen's
					// playback keeps its playlist.
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the position of the track the service is on
					int selectedIndex = currentPlaylist.getCurrentIndex();
					// The service's own index is kept if the item there is still its current item.
					// Otherwise the current item is looked up in the new list, first by item and
					// then by URI. For example, a current item that moved from index 4 to 2 gives
					// 2.
					if (selectedIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							selectedIndex = newPlaylist.indexOf(currentItem);
							if (selectedIndex == -1) {
								selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							selectedIndex = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new list's own current index
					// in place.
					if (newPlaylist.isValidIndex(selectedIndex)) {
						newPlaylist.setCurrentIndex(selectedIndex);
					}
				}
				// The new list takes over the player state, so rows show the right play state
				// straight away.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service held no playlist, so it simply receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Looks the view up on first use and caches it, so calls made before the controls are inflated
	 * do nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Stops the blinker only once the time view is known, and leaves the time visible, not halfway
	 * through a blink.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * True when the service's playlist is the same as this one, whether or not anything is
	 * playing; most service commands and broadcasts are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isThisPlaylist = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist p = audioService.getPlaylist();
				if (playlist.isSameAs(p)) {
					isThisPlaylist = true;
				}
			}
		}
		return isThisPlaylist;
	}

	/**
	 * Assumes a phone radio when there is no TelephonyManager; otherwise PHONE_TYPE_NONE means
	 * none.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * Before API 23 (M) the write settings permission is granted at install, so only newer systems
	 * ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * The code and position are kept in fields because the answer comes back in onActivityResult,
	 * which has no other way to know which track and sound type were asked for.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemPosition) {
		pendingRequestCode = requestCode;
		pendingItemPosition = itemPosition;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the system screen that grants this package permission to write
					// settings, with result code 50.
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev27966.app200513"));
					startActivityForResult(intent, 50);
					break;
				// Cancel, or any other button, drops the pending request.
				default:
					pendingRequestCode = -1;
					pendingItemPosition = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * Needs external storage write permission. If it is missing, the rationale dialog or the
	 * system request follows, and onRequestPermissionsResult finishes the job under the same
	 * request code. If it is granted, the code is mapped to a ringtone type at once.
	 */
	private void setSoundWithPermission(int requestCode, int itemPosition) {
		pendingRequestCode = requestCode;
		pendingItemPosition = itemPosition;
		int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionState != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK asks again using pendingRequestCode, which was stored
			// above.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
								Audio19589.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemPosition = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemPosition = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, clickListener, cancelListener);
				return;
			} else {
				ActivityCompat.requestPermissions(
					this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// 1, 2 and 3 stand for ringtone, notification and alarm, the same as the menu groups.
			switch (requestCode) {
			case 1:
				setItemAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setItemAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setItemAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			// The pending pair is cleared only on the direct path; the other paths clear it when
			// their answer arrives.
			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * With the menu item present, its action view is expanded now. Otherwise the request is kept
	 * in progressWhenReady, and onCreateOptionsMenu acts on it.
	 */
	private void showRefreshAction() {
		boolean enable = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			enable = false;
		} // If we do not have the icon we set a flag for onCreateOptionsMenu()
		progressWhenReady = enable;
	}

	/**
	 * Collapses the progress and drops any request still waiting for the menu.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * OK and cancel share one listener, which tells them apart by the which argument; dismissing
	 * the dialog some other way goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Null or empty text shows nothing; otherwise the single toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; callers pass only those three.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid position, not a live stream,
	 * and a phone radio for ringtones. Each failure shows its own toast. Success sends the item,
	 * the playlist folder and the type to SetRingtoneService.
	 */
	private void setItemAsSound(int position, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String nameString = ringtoneTypeName(ringtoneType);
						String text = getString(R.string.unable_to_set_live_stream, nameString);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.mivorio.dev27966.app200513.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.mivorio.dev27966.app200513.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.mivorio.dev27966.app200513.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(i);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String nameString = ringtoneTypeName(ringtoneType);
			String text = getString(R.string.unable_to_set_no_external_storage, nameString);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount does not.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * The manager reads the playlist through its static current playlist, so that is set before
	 * the SAVE intent is sent.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent(
			"com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.action.SAVE", null, this, Audio19589_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", "Audio19589_playlist.json");
		Audio19589_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sequential shows the plain shuffle icon in the inactive colour, and shuffle keeps the icon
	 * tinted with the active colour.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveIconColor;
				break;
			case SHUFFLE:
				color = iconColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Off and all tracks use the plain repeat icon and one track uses the single-repeat icon; the
	 * last filter applied is the inactive colour for OFF and the icon colour for the others.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (mode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveIconColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = iconColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
				color = iconColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Rebuilds the control bar from the service. When the service is on this list, the seek bar,
	 * times and title follow the prepared track and a one-second refresh is scheduled; otherwise
	 * everything resets to no_track and 0:00.
	 */
	private void updateControls() {
		// The seek bar is looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view had to be looked up again, or when
					// no real title is shown.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int seekPosition = audioService.getPosition();
					String timeString = "";
					// A position of -1 shows as 0:00 with the bar at the start; for example,
					// 83,000 ms would show as the formatted time of that position.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeString = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					int duration = audioService.getDuration();
					timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(timeString);
					// The refresh reposts itself each second only while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						public void onStartTrackingTouch(SeekBar bar) {
						}

						public void onStopTrackingTouch(SeekBar bar) {
						}

						public void onProgressChanged(SeekBar bar, int progress,
							boolean fromUser) {
							// Only drags made by the user seek, and only on this playlist's
							// service. Updates from setProgress have fromUser false and do not
							// loop back into a seek.
							if (fromUser) {
								if (audioService != null) {
									if (isPlayingThisPlaylist()) {
										audioService.seekTo(progress);
									}
									String currentTimeString = TimeFormatter.format(progress);
									setCurrentTimeText(currentTimeString);
								}
							}
						}
					});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				String noTrack = getString(R.string.no_track);
				setTrackTitle(noTrack);
				stopBlinking();
				// Redrawing the rows clears any play state they showed for this list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service is playing and
	 * is on this list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Keeps statusText in step with the view, including while the view is not found, so the text
	 * survives recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Clears the pending fetch state at once, then, on the UI thread, closes the progress dialog,
	 * fills the info fields and shows dialog 2.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
		resetTrackInfoState();
		if (handler != null) {
			handler.post(
				new Runnable() {
					public void run() {
						removeDialog(3);
						String header = item.title;
						StringBuilder sb = new StringBuilder();
						// The metadata body is built only for a real, non-empty result; otherwise
						// the header is just the item title and the stream row stays hidden.
						if (metadata != null && metadata != StreamMetadata.empty()) {
							String lineSeparator = System.getProperty("line.separator");
							// A non-empty stream title goes under the item title after a blank
							// line: "Radio" and "Song" give "Radio", two line separators, then
							// "Song".
							if (metadata.getStreamTitle().length() > 0) {
								header = new StringBuilder().append(header).append(lineSeparator).append(lineSeparator).append(metadata.getStreamTitle()).toString();
							}
							// A non-zero status reads as online. Current and unique listeners
							// share one line, followed by peak, maximum and bitrate.
							sb.append(
								getString(metadata.status != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline))
								.append(lineSeparator)
								.append(
									getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners))
								.append(lineSeparator)
								.append(
									getString(R.string.metadata_peak_listeners,
										metadata.peakListeners))
								.append(lineSeparator)
								.append(
									getString(R.string.metadata_max_listeners,
										metadata.maxListeners))
								.append(lineSeparator)
								.append(
									getString(R.string.metadata_bitrate,
										metadata.bitrate));
						} else {
							header = item.title;
						}
						String body = sb.toString();
						// Album, artist and year are blanked, so dialog 2 hides them and shows the
						// title, the stream body and the item's description.
						trackInfoTitle = header;
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						trackInfoShoutcast = body;
						trackInfoDescription = item.description;
						updateTrackInfoViews();
						// The flag is set before showDialog(2), because onPrepareDialog fills the
						// views only while it is true.
						showingTrackInfo = true;
						showDialog(2);
						isDifferentFromLastUrl(item.uri);
					}
				});
		}
	}

    /**
     * The lookup is over: no task or item is pending any more.
     */
    void resetTrackInfoState()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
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
        removeDialog(2);
    }

	/**
	 * In the background, reconciles each track's cache record with the files on disk and with the
	 * player: it fixes pins, restarts queued downloads and writes play states. It returns whether
	 * any record changed, so the rows are redrawn only then.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; startCacheSync does this, and the task reads the activity's
		 * fields from its worker thread.
		 */
		Audio19589 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean changed = false;
			// Reads the playlist and cache service as they stand at start, and the cancel check at
			// each step stops a superseded task early.
			Playlist pl = activity.playlist;
			if (pl != null && activity.audioCacheService != null) {
				// With caching off, no file counts as present, so cached items are unpinned and
				// downloaded items are reset to NONE.
				boolean caching = CachePreferences.isCacheEnabled();
				boolean downloading = CachePreferences.isDownloadAllowed();
				if (activity.audioService != null) {
					Playlist currentPlaylist = activity.audioService.getPlaylist();
					boolean playing = activity.playlist.isSameAs(currentPlaylist);
					// When the service is on another list, the current item is an empty item, so
					// isCurrent compares each track with it.
					AudioItem currentItem =
						(playing) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked once per track, so cancelling stops the loop before the next
						// item.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String songUrl = item.uri;
							boolean isCurrent = item.matches(currentItem);
							// Only items the cache service reports as downloaded have their file
							// and state checked.
							if (activity.audioCacheService.isDownloaded(songUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(songUrl);
								// A cached record whose file is missing, or whose file name is
								// empty, is unpinned.
								if (cacheItem.cached) {
									boolean hasFile = false;
									if (caching && activity.audioCacheService != null) {
										if (cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
											File mediaFile = new File(
												activity.audioCacheService.getFilePath(cacheItem.fileName));
											hasFile = mediaFile.exists();
										}
									}
									// Only a missing file marks a change here; a cached item whose
									// file exists is left as it is.
									if (!hasFile) {
										activity.audioCacheService.setPinned(songUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean hasFile = false;
									if (caching && activity.audioCacheService != null) {
										if (cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
											File mediaFile = new File(
												activity.audioCacheService.getFilePath(cacheItem.fileName));
											hasFile = mediaFile.exists();
										}
									}
									if (hasFile) {
										activity.audioCacheService.setPinned(songUrl, true);
									} else {
										activity.audioCacheService.setStatus(songUrl, CacheState.NONE);
									}
									// Reached for every record in DOWNLOADED state, whether it was
									// pinned or reset.
									changed = true;
								}
								CacheState state = cacheItem.state;
								// Queued items resume downloading only when downloads are allowed
								// and the item is still a cacheable, non-live track.
								if (downloading && state == CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (state == CacheState.PLAYING ||
									state == CacheState.STREAMING) {
									// A record left as PLAYING or STREAMING on a track that is not
									// playing now is set to STOPPED.
									if (!isCurrent || !playing) {
										activity.audioCacheService.setStatus(songUrl, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current track takes the live state: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged when
							// stopped.
							if (isCurrent && playing) {
								CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheState.STREAMING;
									} else {
										state = CacheState.PLAYING;
									}
									activity.audioCacheService.setStatus(songUrl, state);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									// Paused is written as PAUSED even when the record held
									// another state.
									state = CacheState.PAUSED;
									activity.audioCacheService.setStatus(songUrl, state);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the playback service, only the file checks run and no play states
					// are written.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String songUrl = item.uri;
							if (activity.audioCacheService.isDownloaded(songUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(songUrl);
								if (cacheItem.cached) {
									boolean hasFile = false;
									if (caching && activity.audioCacheService != null) {
										if (cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
											File mediaFile = new File(
												activity.audioCacheService.getFilePath(cacheItem.fileName));
											hasFile = mediaFile.exists();
										}
									}
									if (!hasFile) {
										activity.audioCacheService.setPinned(songUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean hasFile = false;
									if (caching && activity.audioCacheService != null) {
										if (cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
											File mediaFile = new File(
												activity.audioCacheService.getFilePath(cacheItem.fileName));
											hasFile = mediaFile.exists();
										}
									}
									if (hasFile) {
										activity.audioCacheService.setPinned(songUrl, true);
									} else {
										activity.audioCacheService.setStatus(songUrl, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService acs = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Redraws only for a task that was not cancelled and that changed a record, and only while
		 * the list view exists.
		 */
		@Override
		protected void onPostExecute(Object results) {
			Boolean allowed = (Boolean) results;
			if (!isCancelled() && allowed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Redraws the rows when an item's cache state changes, so each row shows its item's state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reacts to the manager's results: a loaded or expanded playlist replaces the local one, a
	 * missing file triggers an expansion, and an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			// The service is treated as on this list before the swap when it has no playlist or
			// the same one, and that decides whether it also takes the new playlist object below.
			String action = i.getAction();
			if ("com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isSamePlaylist = false;
				if (audioService != null) {
					isSamePlaylist = true;
					if (audioService.getPlaylist() != null) {
						if (!audioService.getPlaylist().isSameAs(playlist)) {
							isSamePlaylist = false;
						}
					}
				}
				RepeatMode repeat = getCurrentRepeatMode();
				ShuffleMode shuffle = getCurrentShuffleMode();
				// The loaded list takes the repeat and shuffle modes from the preferences, not
				// from the file, before it goes to the service and the adapter.
				final Playlist loadedPlaylist = Audio19589_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					swapServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getCurrentShuffleMode());
					updateRepeatIcon(getCurrentRepeatMode());
					// Saving straight after a load rewrites the file with the preference modes and
					// the service's position.
					savePlaylistFile();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateControls();
					// A paused track on this list starts the time blinking again.
					if (audioService != null && isPlayingThisPlaylist()) {
						PlayerState state = audioService.getState();
						if (state == PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable file leads to a fresh expansion from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a load, but without saving, since the expansion was requested
				// with SAVE_AFTER_EXPANDING; the progress is then hidden.
				boolean isSamePlaylist = false;
				if (audioService != null) {
					isSamePlaylist = true;
					if (audioService.getPlaylist() != null) {
						if (!audioService.getPlaylist().isSameAs(playlist)) {
							isSamePlaylist = false;
						}
					}
				}
				RepeatMode repeat = getCurrentRepeatMode();
				ShuffleMode shuffle = getCurrentShuffleMode();
				final Playlist loadedPlaylist = Audio19589_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					swapServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getCurrentShuffleMode());
					updateRepeatIcon(getCurrentRepeatMode());
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev27966.app200513.Audio19589.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name, or valueOf throws. Only
				// ERROR_EXPANDING does anything, and it hides the refresh progress.
				final String statusMessage = i.getStringExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.STATUS");
				if (statusMessage != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
					switch (status) {
					case ERROR_EXPANDING: {
						hideRefreshAction();
						break;
					}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();
			if ("com.mivorio.dev27966.app200513.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev27966.app200513.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Updates the control bar from playback service broadcasts. Every broadcast is ignored unless
	 * the service is on this list, so another screen's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			String action = i.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev27966.app200513.broadcast.STATE_CHANGED".equals(action)) {
				String statusName = i.getStringExtra("com.mivorio.dev27966.app200513.extra.STATE");
				i.getIntExtra("com.mivorio.dev27966.app200513.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlayerState name, or valueOf throws.
				PlayerState state = PlayerState.valueOf(statusName);
				switch (state) {
				// Preparing shows the new track's text and the pause button and rewinds the time
				// to 0:00 before any position arrives.
				case Preparing: {
					if (audioService != null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				// Playing re-reads everything from the service, which also starts the one-second
				// refresh.
				case Playing: {
					updateControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}
				// Paused starts blinking the current time.
				case Paused: {
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				}
				// Stopped rewinds the bar and time. A real title is cleared to "", while the
				// no_track text is left as it is.
				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null) {
						String noTrackText = getString(R.string.no_track);
						if (!statusText.equals(noTrackText)) {
							setTrackTitle("");
						}
					}
					break;
				}
				}
				// Rows are redrawn after every state change, so each row's play state follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev27966.app200513.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions only move the bar and time text. Before updateControls has found the
				// seek bar, they are dropped.
				if (seekBar != null) {
					int seekPosition = i.getIntExtra("com.mivorio.dev27966.app200513.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeString = TimeFormatter.format(seekPosition);
					setCurrentTimeText(timeString);
				}
			} else if ("com.mivorio.dev27966.app200513.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String songInfo = i.getStringExtra("com.mivorio.dev27966.app200513.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Text that comes while the service is stopped becomes
				// "" unless no_track is already shown.
				if (songInfo != null && songInfo.length() != 0) {
					if (audioService != null) {
						PlayerState state = audioService.getState();
						if (state == PlayerState.Stopped) {
							if (statusText != null) {
								String noTrackText = getString(R.string.no_track);
								if (!statusText.equals(noTrackText)) {
									songInfo = "";
								}
							}
						}
					}
				} else {
					songInfo = getString(R.string.no_track);
				}
				setTrackTitle(songInfo);
			} else if ("com.mivorio.dev27966.app200513.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev27966.app200513.broadcast.ERROR".equals(action)) {
				// Errors replace the title with the service's message; a null message leaves the
				// title as it was.
				String message = i.getStringExtra("com.mivorio.dev27966.app200513.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Updates the bar and the current time from the service once a second. It reposts itself only
	 * while the service is playing and the seek bar is known, so pausing, stopping or onStop ends
	 * the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					String timeString = "";
					// A position of -1 shows 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeString = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(seekPosition);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

}
