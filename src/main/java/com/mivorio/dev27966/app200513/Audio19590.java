/*
 * Shows a list of audio tracks defined in array resources and drives playback of that list through
 * a bound AudioService, with downloads and stored copies handled by a bound AudioCacheService. The
 * playlist is either built at once in onCreate or loaded or expanded in the background by
 * Audio19590_PlaylistManager, which hands the result back through a static slot and a local
 * broadcast. Receivers registered in onStart and removed in onStop turn player, cache and playlist
 * broadcasts into view updates. Most controls act on the player only when isPlayingCurrentPlaylist
 * is true, and repeat and shuffle modes persist in shared preferences. The track info and progress
 * dialogs (ids 2 and 3) are filled by background metadata tasks, and context menu group ids 1 to
 * 19 select each row action.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity handles its own button clicks and the adapter's row callbacks, so the adapter is
 * built with this instance as both listeners in refreshPlaylistAdapter.
 */
public class Audio19590 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{

	/* Settings */
	private static boolean defaultEnabled = true;

	/**
	 * A single helper is shared by every instance of the activity, since the field is static;
	 * within this class it is only read by isParentReachable.
	 */
	private static MivorioActivity.ThemeHelper adHelper = new MivorioActivity.ThemeHelper();

	/* Request codes */
	protected static final int REQUEST_SD_PERMISSION_RINGTONE = 1;
	/**
	 * The three storage codes serve as permission request codes, as the values kept in
	 * pendingRequestCode while a permission is pending, and as the switch keys that pick the
	 * ringtone type in setRingtoneWithPermission and onRequestPermissionsResult.
	 */
	protected static final int REQUEST_SD_PERMISSION_NOTIFICATION = 2;
	protected static final int REQUEST_SD_PERMISSION_ALARM = 3;
	/**
	 * Result code for the system write-settings screen; onActivityResult matches it and resumes
	 * the pending ringtone action if writing is now allowed.
	 */
	protected static final int REQUEST_SETTINGS_PERMISSION = 50;
	/* End request codes */

	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Set by startCacheSync before execute; doInBackground then reads the activity's playlist
		 * and both service fields from the background thread through it.
		 */
		private Audio19590 activity;

		/**
		 * Walks every playlist item and reconciles the cache service's record for it with the
		 * files on disk and, when the player is bound, with the player's state. Returns true if
		 * any record was changed so onPostExecute redraws the rows. Each loop checks isCancelled
		 * per item, so a task cancelled by a newer startCacheSync or by onStop stops after the
		 * current item.
		 */
		@Override
		protected final Boolean doInBackground(Object... params)
		{
			Playlist playlist = activity.playlist;
			boolean somethingChanged = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				// The two cache preferences are read once per run, so a change during the walk
				// only takes effect on the next sync.
				boolean allowStorage = CachePreferences.isCacheEnabled();
				boolean allowDownloading = CachePreferences.isDownloadAllowed();
				if (activity.audioService != null)
				{
					/* The service may be playing a different playlist. */
					boolean trackIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the player is on another list, the current track is compared against an
					// empty item; itemIsPlaying is then always paired with trackIsPlaying below,
					// so only this list's playing item is treated as current.
					AudioItem playingTrack = trackIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean itemIsPlaying = item.matches(playingTrack);
							if (activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// A stored item stays pinned only while storage is allowed and
									// its file exists; if the file was deleted or storage was
									// turned off, the pin is dropped and the change counted.
									if (!(allowStorage && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setPinned(uri, false);
										somethingChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download that is not yet marked as stored is
									// pinned when its file is present and storage is allowed;
									// otherwise its state falls back to NONE. Either way the
									// record changed.
									if (allowStorage && activity.cacheFileExists(cacheItem.fileName))
										activity.audioCacheService.setPinned(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									somethingChanged = true;
								}
								// The state is read from the same cacheItem fetched above, so the
								// queued and playing checks below use the state as it was at the
								// start of this item's pass.
								CacheItem.CacheState status = cacheItem.state;
								// Queued items start their download only when downloading is
								// allowed and the item is cacheable and not a live stream; a live
								// stream stays queued.
								if (allowDownloading && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!trackIsPlaying || !itemIsPlaying))
								{
									// A row still marked as playing or streaming that is not the
									// player's current track of this list is set to STOPPED, so at
									// most the current track keeps a playing state.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									somethingChanged = true;
								}
							}
							// The player's current item of this list takes its state from the
							// player: STREAMING or PLAYING while playing, depending on
							// isStreaming, or PAUSED while paused.
							if (trackIsPlaying && itemIsPlaying)
							{
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										newStatus = CacheItem.CacheState.STREAMING;
									else
										newStatus = CacheItem.CacheState.PLAYING;
								}
								else
								{
									// Neither playing nor paused, for example stopped, leaves the
									// record unchanged; continue also skips the somethingChanged
									// flag below.
									if (!activity.audioService.isPaused())
										continue;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newStatus);
								somethingChanged = true;
							}
						}
					}
				}
				else
				{
					/* No player, so only check for stored files that were deleted. */
					int itemCount = activity.playlist.size();
					// Without a bound player only the stored-file checks run; player states in the
					// records are left as they are.
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// A stored item whose file still exists with storage allowed
									// needs nothing; any other stored item is unpinned.
									if (allowStorage && activity.cacheFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setPinned(uri, false);
								}
								else
								{
									// Of the items not marked stored, only finished downloads need
									// reconciling; queued or downloading items are skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (allowStorage && activity.cacheFileExists(cacheItem.fileName))
										activity.audioCacheService.setPinned(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								// Every path that reaches this line has changed one record, either
								// its pin or its state.
								somethingChanged = true;
							}
						}
					}
				}
			}
			return somethingChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean somethingChanged)
		{
			// Runs on the main thread after the walk; the whole list is redrawn only when the task
			// was not cancelled and something changed, and only if the recycler view exists.
			if (!isCancelled() && somethingChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/* Coloring */
	private int toolbarColor;
	/**
	 * The value -1 means the name resource has not been looked up yet; onCreate fills it once, and
	 * the share actions use it to name the app when no track text is available.
	 */
	int appNameResId = -1;

	/* Status */
	private String statusText;
	/**
	 * Redraws the rows when an item's cache state changes, so each row shows its item's state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every cache STATUS_CHANGE broadcast redraws all rows; recyclerView is set in onCreate
		 * before onStart registers this receiver, so it is present when broadcasts arrive.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	/* End status */
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, this keeps the requested ringtone action and its playlist
	 * index across the permission dialog, the system permission request and the settings screen.
	 * The value -1 in either field means nothing is pending, and each outcome, granted, denied or
	 * cancelled, resets both.
	 */
	private int pendingRequestData = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart; STREAM is the value before the first
	 * onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Inflated afresh each time dialog 2 is created, filled in onPrepareDialog, and read in
	 * onSaveInstanceState to capture the scroll position of the info text.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog is meant to be shown; its buttons and cancel clear it, and
	 * it is saved and restored with the instance state so onPrepareDialog refills the dialog after
	 * recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Turns player broadcasts into control updates. Every action is ignored while the player is on
	 * another list, so one list's screen never shows another list's progress or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			/* Only update UI if it's for the current playlist */
			if (!isPlayingCurrentPlaylist())
				return;

			// The STATE extra must hold the name of an AudioService.PlayerState constant;
			// Enum.valueOf throws for any other name and for null.
			if ("com.mivorio.dev27966.app200513.broadcast.STATE_CHANGED".equals(action))
			{
				/* Audio state changed */
				String stateName = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.STATE");
				intent.getIntExtra("com.mivorio.dev27966.app200513.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state)
				{
				// Preparing shows the pause button, stops the paused blink and zeroes the bar and
				// current time before the new track's position arrives.
				case Preparing:
					if (audioService != null)
						setTrackTitleText(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				// A stop clears the title unless it already shows the no_track text, which is kept
				// as the resting text.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitleText("");
					break;
				// Playing reads duration, position and title from the service in
				// refreshPlaybackUi, which also starts the once-a-second progress updates.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				// A pause keeps the position on screen and starts blinking the current time.
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				default:break;
				}
				// All rows are redrawn after each state change so each row's play state indicator
				// follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev27966.app200513.broadcast.POSITION_CHANGED".equals(action))
			{
				/* The current stream position has changed */
				if (seekBar != null)
				{
					// The same position value sets the bar and, formatted by TimeFormatter, the
					// current time text, so the two stay in agreement.
					final int seekPosition = intent.getIntExtra("com.mivorio.dev27966.app200513.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev27966.app200513.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no_track string. A non-empty text is
				// blanked instead while the player is stopped and the title does not already show
				// no_track, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitleText(nowPlayingText);
			}
			else if ("com.mivorio.dev27966.app200513.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev27966.app200513.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a broadcast without a message leaves the
				// title as it is.
				final String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitleText(errorMessage);
			}
		}
	}
	/**
	 * Registered on the local broadcast manager in onStart for the ringtone service's two result
	 * actions and removed again in onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev27966.app200513.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				/* Ringtone was set */
			}
			else if ("com.mivorio.dev27966.app200513.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Registered in onStart for the five playlist manager actions and removed in onStop; results
	 * that arrive while the activity is stopped are not received here.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// A saved playlist was read. The new list takes over the repeat and shuffle modes from
			// getRepeatMode and getShuffleMode, goes to the player and the adapter, is saved back,
			// and the controls are refreshed.
			if ("com.mivorio.dev27966.app200513.Audio19590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				/* Playlist loaded */
				boolean audioIsPlayingList = false;
				// Computed before the playlist field is replaced, so it compares the player's list
				// with the old list; a player without any list also counts as playing it.
				if (audioService != null)
					audioIsPlayingList = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				/* Get the current repeat and shuffle modes (we may have changed them
				 * _before_ playlist was created).
				 */
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager leaves its result in a static slot; when the slot is empty the
				// broadcast changes nothing.
				Playlist newPlaylist = Audio19590_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// At this point the playlist field already refers to the new list, so
					// replacePlayerPlaylist compares the player's list against the new list.
					replacePlayerPlaylist(playlist);

					refreshPlaylistAdapter();
					updateIndicators();

					// savePlaylist also puts this list back into the manager's static slot before
					// asking the manager to save it.
					savePlaylist();
					if (audioIsPlayingList)
					{
						// audioIsPlayingList can only be true when audioService was non-null
						// above, so this call relies on the service still being bound at this
						// point.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					refreshPlaybackUi();
					// A player that is paused on this list gets the blinking time again, since
					// refreshPlaybackUi does not start the blink itself.
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						AudioService.PlayerState newState = audioService.getState();
						if (newState == AudioService.PlayerState.Paused)
							startTimeBlink();
					}
				}
			}
			else if ("com.mivorio.dev27966.app200513.Audio19590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				/* Playlist not loaded */
				expandPlaylist();
			}
			else if ("com.mivorio.dev27966.app200513.Audio19590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				/* Playlist expanded */
				boolean audioIsPlayingList = false;
				// An expansion finished. The handling matches PLAYLIST_LOADED except that no save
				// is started here, since expandPlaylist asks the manager to save after expanding,
				// and the playback controls are not refreshed.
				if (audioService != null)
					audioIsPlayingList = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				/* Get the current repeat and shuffle modes (we may have changed them
				 * _before_ playlist was created).
				 */
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager's static slot holds the expanded list; when it is empty the refresh
				// button is still hidden below.
				Playlist newPlaylist = Audio19590_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					replacePlayerPlaylist(playlist);

					refreshPlaylistAdapter();
					updateIndicators();

					if (audioIsPlayingList)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				// The refresh progress ends whether or not a list came back.
				hideRefreshButton();
			}
			else if ("com.mivorio.dev27966.app200513.Audio19590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				/* Playlist saved */
			}
			else if ("com.mivorio.dev27966.app200513.Audio19590.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra, when present, must name a PlaylistStatus constant for valueOf.
				// Only ERROR_EXPANDING changes the screen, by ending the refresh progress.
				String status = intent.getStringExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						hideRefreshButton();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hand a new playlist to the player, keeping the current track if the player
	 * is already playing an equivalent list.
	 */
	private void replacePlayerPlaylist(Playlist newList)
	{
		// Nothing happens while the player is unbound or no list is given.
		if (audioService != null && newList != null)
		{
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null)
			{
				Playlist.syncState();
				// When the player's list is not equivalent to the activity's list, the new list is
				// handed over only if the player's list is the same as the new one; otherwise the
				// method returns and the player keeps its own list.
				if (!currentList.isEquivalent(playlist))
				{
					if (!currentList.isSameAs(newList))
						return;
					/* Try to match an item in the new list to the current item. */
					int newIndex = currentList.getCurrentIndex();
					// The player list's current index is kept only if the item there is the
					// player's current item. Otherwise the player's item is looked up in the new
					// list, first as an item and then by uri. For example, a player on item b at
					// index 2 of the old list, with b at index 0 of the new list, gives index 0.
					if (newIndex == -1 || !AudioItem.areSame(currentList.getItem(newIndex), audioService.getCurrentItem()))
					{
						/* Try to match the item to the current audio */
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							newIndex = newList.indexOf(audioItem);
							// The uri fallback matches an item whose other fields differ from the
							// player's item; -1 from both lookups leaves the new list's current
							// index as it was.
							if (newIndex == -1)
								newIndex = newList.indexOfUri(audioItem.uri);
						}
						else
							newIndex = -1;
					}

					/* If we matched an item, make sure it stays the current item. */
					if (newList.isValidIndex(newIndex))
						newList.setCurrentIndex(newIndex);
				}
				/* Copy the player state. */
				newList.playerState = audioService.getState();
			}
			// The player's error count is reset with every handover, as in each other place in
			// this class that gives the player a list.
			audioService.setPlaylist(newList);
			audioService.errorCount = 0;
		}
	}

	/**
	 * The visibility the next blink tick applies; it flips after each tick.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Main-thread handler used to post dialog work; it is created when the activity instance is
	 * constructed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick flips the current time view between visible and invisible. stopTimeBlink forces
	 * the view back to visible, so stopping never leaves it hidden.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (timeBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// The flag is flipped after the view is updated, so with the initial false the
				// first tick hides the time and the second shows it again.
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Polls the player's position every 1000 milliseconds and shows it on the bar and the current
	 * time. It reposts itself only while the player reports playing, so the loop ends by itself
	 * after a pause or stop and is started again by refreshPlaybackUi.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (Audio19590.this.audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = Audio19590.this.audioService.getPosition();
					// A position of -1 means the player has none; the time text then shows 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (Audio19590.this.audioService.isPlaying())
						seekBar.postDelayed(Audio19590.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for a ringtone, that the device has telephony. Each failure
	 * shows its own toast. On success the item, the playlist folder and the type go to
	 * SetRingtoneService, which reports back through the RINGTONE_SET or ERROR broadcast.
	 */
	private void setRingtoneOrSound(final int itemIndex, final int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// getRingtoneTypeName throws for any type other than the three
						// RingtoneManager types; only those three are passed in from this class.
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;		/* Can't set a live stream */
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;		/* No ringtone on a device without telephony */
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev27966.app200513.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev27966.app200513.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev27966.app200513.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives "audio_event": "Audio" in lower case followed by "_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display strings, used inside the error toasts
	 * of setRingtoneOrSound; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType)
	{
		int typeName;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = R.string.alarm_sound;
			break;
		default:
			String message = "Invalid type: " + String.valueOf(ringtoneType);
			throw new IllegalArgumentException(message);
		}
		return getString(typeName);
	}

	/**
	 * The list shown by the adapter. It stays null until it is built in onCreate or arrives from
	 * the manager, and it can be swapped for the player's own list object in onServiceConnected or
	 * for the manager's list on a broadcast.
	 */
	private Playlist playlist;
	/**
	 * Set when the playback connection comes up and cleared in onDestroy; most users check it for
	 * null first.
	 */
	private AudioService audioService;
	/**
	 * Set from the bindService result in onStart and again on connection; onStop unbinds while it
	 * is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBinding marks a bind that was requested but not yet connected. Together with
	 * serviceBound it keeps onStart and playTrackAt from binding twice, and onStop unbinds when
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder hands out the service instance through its serviceRef; it is cast to
			// AudioService, so this connection must only be bound to that service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio19590.this.serviceBound = true;

			// The controls are refreshed first so they reflect the player's state even when this
			// list is not the one playing.
			refreshPlaybackUi();
			if (Audio19590.this.audioService != null && Audio19590.this.isPlayingCurrentPlaylist())
			{
				AudioService.PlayerState state = Audio19590.this.audioService.getState();
				if (state == AudioService.PlayerState.Paused)
					startTimeBlink();
			}
			// Reconciles the player's list with this screen's list before any automatic playback
			// starts.
			if (playlist != null && audioService != null)
			{
				Playlist newList = audioService.getPlaylist();

				// A player with no list or an empty one takes this list, with automatic resume
				// turned off.
				if (newList == null || newList.size() == 0)
				{
					/* Switch the service to our list. */
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					/* Check that the playing list matches ours. */
					if (playlist.isSameAs(newList))
					{
						/* Use the player's list. */
						playlist = newList;
						// Adopting the player's own list object means index changes made by the
						// player show up in the adapter, which is switched to the same object.
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(newList);
					}
				}
				// A track index passed in the AutoPlayTrack extra of the starting intent is played
				// once the player is bound and then cleared, so it plays only once.
				if (autoPlayTrackIndex >= 0)
				{
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The indicators are redrawn last, after the list and service settled, since
			// getRepeatMode and getShuffleMode fall back to them.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			Audio19590.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// As with the player, the binder's serviceRef gives the cache service instance.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio19590.this.cacheBound = true;
			// select and mergeAndDelete both run before startCacheSync, so the first sync runs
			// against the service only after both calls.
			audioCacheService.select("audio_cache.dat");

			audioCacheService.mergeAndDelete("Audio19590_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flags are cleared on disconnect; the service field itself is cleared in
			// onStop.
			Audio19590.this.cacheBound = false;
			cacheBinderRef = null;
		}
	};

	/* Playlist handling */
	private boolean autoPlayPending;
	/* End playlist handling */

	private boolean retainedInstance;

	/* Track info */
	int trackInfoScrollY;
	/**
	 * The track info fields hold the text shown by dialog 2. They are written by showTrackInfo,
	 * saved in onSaveInstanceState and read back in onCreate, so the dialog shows the same text
	 * after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It must be set before showDialog(3), because
	 * onPrepareDialog reads it to start the lookup; a non-null value restored in onCreate means a
	 * lookup was still running.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by resetTrackInfo.
	 */
	MetadataTask metadataTask;
	/**
	 * Volatile because it may be read and written from more than one thread. A live stream whose
	 * uri equals it gets its info shown at once without a network request.
	 */
	volatile String lastBadUrl;
	/**
	 * Fills the dialog fields from the item and the optional stream metadata. With metadata, a
	 * non-empty stream title is added under the item title after two line separators, for example
	 * Song then a blank line then Live mix. The listener and bitrate lines are built for the
	 * stream field. Artist, album and year are always cleared, so only the title, stream text and
	 * description can show.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata result)
	{
		String newTitle;
		String newShoutcast;
		// The result is compared with StreamMetadata.empty() using !=, that is, by reference.
		if (result != null && result != StreamMetadata.empty())
		{

			String cr = System.getProperty("line.separator");

			if (result.getStreamTitle().length() > 0)
				newTitle = item.title + cr + cr + result.getStreamTitle();
			else
				newTitle = item.title;

			String connStatus;
			// A non-zero status counts as online; only zero shows the offline text.
			if (result.status != 0)
				connStatus = getString(R.string.metadata_status_online);
			else
				connStatus = getString(R.string.metadata_status_offline);

			StringBuilder sb = new StringBuilder();
			sb.append(connStatus);
			sb.append(cr);
			// Each listener line is followed by a separator, the last bitrate line is not, so the
			// text has no trailing blank line.
			connStatus = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
			sb.append(connStatus);
			sb.append(cr);
			connStatus = getString(R.string.metadata_peak_listeners, result.peakListeners);
			sb.append(connStatus);
			sb.append(cr);
			connStatus = getString(R.string.metadata_max_listeners, result.maxListeners);
			sb.append(connStatus);
			sb.append(cr);
			connStatus = getString(R.string.metadata_bitrate, result.bitrate);
			sb.append(connStatus);
			newShoutcast = sb.toString();
		}
		else
		{
			newTitle = item.title;
			newShoutcast = "";
		}
		trackInfoTitle = newTitle;
		trackInfoShoutcast = newShoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * resetTrackInfo runs at once so a later cancel of the progress dialog finds no task. The
	 * dialog work is posted to the handler: the progress dialog is removed, the fields filled, the
	 * scroll reset to the top, and dialog 2 is marked as showing before it is shown, since
	 * onPrepareDialog only fills it while showingTrackInfo is true.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamMetadata result)
	{
		resetTrackInfo();
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					Audio19590.this.removeDialog(3);
					showTrackInfo(item, result);
					refreshTrackInfoViews();
					Audio19590.this.showingTrackInfo = true;
					Audio19590.this.showDialog(2);

					isDifferentFromLastUrl(item.uri);
				}
			});
		}
	}

	/**
	 * The lookup is over: no task or item is pending any more.
	 */
	void resetTrackInfo()
	{
		metadataTask = null;
		pendingTrackItem = null;
	}

	/**
	 * The fields hold a new track's info: its dialog starts at the top.
	 */
	void refreshTrackInfoViews()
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
	/* End track info */

	/* Indicators */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The mode goes to the player, to the list, to the indicator and to the preferences;
		// commit writes synchronously, so getRepeatMode sees the new value at once.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				// The constant's name is stored and read back with valueOf in loadRepeatModePref,
				// so renaming a constant would break stored values.
				edit.putString(REPEAT_MODE_PREF, repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * One toast is reused, so quick taps on an indicator replace its text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * Show a toast.
	 * @param message The message to set.
	 */
	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(Audio19590.this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/* Coloring */
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * Both colors start at the same value and are set in applyToolbarColors: primary tints the
	 * main controls and active indicators, secondary the inactive indicators.
	 */
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * The text is kept in statusText even if the view is missing, since statusText is compared
	 * with the no_track string in several places and saved with the instance state. The view is
	 * looked up lazily; onStop and playTrackAt clear it so the next call looks it up again.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * The time views are looked up lazily like the title view, so these setters also work when
	 * called before a cached view exists.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * A swatch of -1 means none: the toolbar theme's primary color is used when the theme
	 * attribute is present; otherwise the previous primary color stays. The secondary color is
	 * derived from the primary one through ThemeUtil when the theme exists, and equals it
	 * otherwise. The play, pause, prev, next and text views get the primary color, the two
	 * indicators the secondary one.
	 */
	private void applyToolbarColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int toolbarTheme = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				swatchColor = ThemeUtil.getPrimaryColor(ThemeUtil.getThemedContext(this, toolbarTheme));
				primaryColor = swatchColor;
			}
		}
		else
			primaryColor = swatchColor;
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtil.getSecondaryTextColor(ThemeUtil.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView v;
		v = (ImageView) findViewById(R.id.play);
		if (v != null)
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		v = (ImageView) findViewById(R.id.pause);
		if (v != null)
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView tv;
		tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(primaryColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(primaryColor);
		v = (ImageView) findViewById(R.id.prev);
		if (v != null)
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		v = (ImageView) findViewById(R.id.next);
		if (v != null)
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null)
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null)
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(primaryColor);
	}
	/* End coloring */

	/* UI */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	/**
	 * If the options menu already exists the refresh item's action view is expanded now; otherwise
	 * progressWhenReady records the request so onCreateOptionsMenu expands it once the menu is
	 * built.
	 */
	private void showRefreshButton()
	{
		boolean progress = true;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progress = false;
		}
		progressWhenReady = progress;
	}

	/**
	 * Clears the pending request too, so a menu created later does not show the progress again.
	 */
	private void hideRefreshButton()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * True when the track resources need expanding. It decides between loading and building the
	 * list in onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Stopping forces the time visible; with no time view found yet the blinker is left running.
	 */
	private void stopTimeBlink()
	{
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink()
	{
		if (timeBlinker != null)
			timeBlinker.start();
	}

	/**
	 * Finds the seek bar if it has not been found yet, then puts the bar and current time back to
	 * zero.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The seek bar is looked up again on every call. With a bound player on this list the bar is
	 * enabled and filled from the service; otherwise the bar is disabled, the times are zero, the
	 * title shows no_track and the rows are redrawn.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				/* Refresh the seek bar state. */
				seekBar.setEnabled(true);
				// Duration and position are only read once the player is prepared; before that the
				// bar stays at zero.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The player's title only replaces the view's text when the view has not been
					// found yet, or the text is empty or no_track, so an error message or a blank
					// title from a stop is not overwritten here.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitleText(audioService.getNowPlayingText());
					int seekPos = audioService.getPosition();
					String timeText;
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						timeText = TimeFormatter.format(seekPos);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int timeTotal = audioService.getDuration();
					if (timeTotal != -1)
						timeText = TimeFormatter.format(timeTotal);
					else
						timeText = "0:00";
					setTotalTimeText(timeText);
					// Each call while playing posts progressUpdater, which then keeps itself
					// running until playback stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				// The listener is set on each refresh. A drag seeks the player only while it is on
				// this list, but the time text follows the thumb in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (Audio19590.this.audioService != null)
							{
								if (Audio19590.this.isPlayingCurrentPlaylist())
									Audio19590.this.audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					@Override public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}

				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				/* Disable the UI until we know what's playing. */
				seekBar.setEnabled(false);
				// The bar is disabled first so the user cannot drag it while no player state is
				// known.
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitleText(getString(R.string.no_track));
				stopTimeBlink();

				{
					// The rows are redrawn so none keeps a playing indicator once the player is
					// not on this list.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * True only with a bound player, a playlist and the player's list being the same as this one
	 * by isSameAs; most controls and broadcasts depend on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		/* Check that the playing list matches ours. */
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The pause button shows only while playing and the player is on this list; otherwise the play
	 * button shows. When both buttons exist exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean isplaying)
	{
		/* Update play/pause buttons */
		boolean showPause = false;

		if (isplaying && isPlayingCurrentPlaylist())
			showPause = true;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/* End UI */

	/* Activity state */
	private int autoPlayTrackIndex = -1;
	/**
	 * OFF is the default when nothing is stored. valueOf throws for a stored name that is not a
	 * RepeatMode constant; null is returned only when no preferences object is available.
	 */
	private Playlist.RepeatMode loadRepeatModePref()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			String repeatModeName = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return result;
	}

	/**
	 * SEQUENTIAL is the default; PLAYLIST_MODE_PREF holds the shuffle mode, not the repeat mode.
	 */
	private Playlist.ShuffleMode loadShuffleModePref()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			String shufflePrefs = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(shufflePrefs);
		}
		return result;
	}

	/**
	 * The stored preference wins; only when it gives null does the mode come from the playlist,
	 * then the player, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = loadRepeatModePref();
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = loadShuffleModePref();
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * A private preferences file with a fixed name holds the repeat and shuffle modes under the
	 * two keys declared further down.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.mivorio.dev27966.app200513.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Uses the activity's own preferences, a different file from getPrefs, under the key listIndex
	 * with 0 as default.
	 */
	private void restoreListScroll()
	{
		/* Restore list scroll position */
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, for example with an
	 * empty list. The player state and current index of the playlist are stored in the same
	 * commit.
	 */
	private void saveListScroll()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/* End Activity state */

	private int lastRotation = -1;

	/**
	 * Before API level 23 there is no runtime write-settings grant, so writing counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean isAuthorized = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			isAuthorized = Settings.System.canWrite(this);
		return isAuthorized;
	}

	/**
	 * A missing TelephonyManager counts as a phone being present; PHONE_TYPE_NONE, as on devices
	 * without telephony, counts as none.
	 */
	private boolean hasPhoneService()
	{
		boolean phonePresent = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();
			phonePresent = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return phonePresent;
	}

	/**
	 * Get whether external storage (e.g. SD card) is mounted.
	 * @return true if it is mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	/* Permissions */
	private void showPermissionDialog(String rationale, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancel)
	{
		// The same listener handles both buttons and tells them apart by the which argument;
		// dismissing the dialog without a button goes to the cancel listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(Audio19590.this);
		builder.setMessage(rationale).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancel).create().show();

	}

	/**
	 * Keeps the request, then asks the user before opening the system screen that manages the
	 * write-settings grant for this package. That screen returns through onActivityResult with
	 * REQUEST_SETTINGS_PERMISSION; the negative button or cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingRequestData = itemIndex;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev27966.app200513"));
					startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRequestData = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestData = -1;
			}
		};
		showPermissionDialog(msg, buttonListener, cancelListener);
	}

	/**
	 * Request the storage permission if needed, otherwise perform the
	 * action since it's already permitted.
	 * @param requestCode The request code (REQUEST_SD_PERMISSION_[RINGTONE|NOTIFICATION|ALARM]).
	 * @param itemIndex The index of the playlist item to use.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex)
	{
		// Three paths: storage permission already granted runs the action at once and clears the
		// pending request; otherwise a rationale dialog is shown first when the system asks for
		// one, else the permission is requested directly. Requests end in
		// onRequestPermissionsResult with the same code.
		pendingRequestCode = requestCode;
		pendingRequestData = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// True after the user has declined once without choosing not to be asked again; the
			// rationale explains the request before the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio19590.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode still equals requestCode here, since the dialog
							// clears it only on the negative button or cancel.
							ActivityCompat.requestPermissions(Audio19590.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestData = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestData = -1;
					}
				};
				showPermissionDialog(msg, buttonListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(Audio19590.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			/* Already granted. */
			switch (requestCode)
			{
			// The pending index was set just above, so it is the itemIndex passed in.
			case REQUEST_SD_PERMISSION_RINGTONE:
				setRingtoneOrSound(pendingRequestData, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SD_PERMISSION_NOTIFICATION:
				setRingtoneOrSound(pendingRequestData, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SD_PERMISSION_ALARM:
				setRingtoneOrSound(pendingRequestData, RingtoneManager.TYPE_ALARM);
				break;
			default:break;
			}
			pendingRequestCode = -1;
			pendingRequestData = -1;
		}
	}
	/* End permissions */

	/**
	 * Start PlaylistManager to expand the playlist.
	 */
	private void expandPlaylist()
	{
		// The expansion needs a list object to fill: one is built with this list's name, source,
		// modes and id, and placed in the manager's static slot before the service starts. The
		// intent carries the four track resource arrays and the file name and asks the manager to
		// save after expanding; the result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent("com.mivorio.dev27966.app200513.Audio19590.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio19590_PlaylistManager.class);
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.name = "Audio19590/playlist_4";
		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.id = getClass().getName();
		// The id is the activity's class name, so every list built here carries the same id, and
		// the download-and-play intent passes it on as PLAYLIST_ID.
		Audio19590_PlaylistManager.setCurrentPlaylist(pb.build());
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19590_track_files);
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19590_track_titles);
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19590_track_descriptions);
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19590_track_types);
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", "Audio19590_playlist.json");
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh progress, which PLAYLIST_EXPANDED or ERROR_EXPANDING ends through
		// hideRefreshButton.
		showRefreshButton();
	}

	/**
	 * Do async playlist load.
	 * @param maxAge the maximum age of the saved playlist, in milliseconds
	 */
	private void loadPlaylist(long maxAge)
	{
		// The result comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
		// expansion. The callers in this class pass 86400000 milliseconds, 24 hours, or 0.
		Intent intent = new Intent("com.mivorio.dev27966.app200513.Audio19590.PlaylistManager.action.LOAD", null, this, Audio19590_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", "Audio19590_playlist.json");
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current list, restores the
	 * saved scroll and starts a cache sync. With a bound player, a requested track then starts
	 * playing.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;
		// The adapter is built with this activity as its two listener arguments and the row layout
		// of this screen.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio19590));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListScroll();
		startCacheSync();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				// By Java precedence the test is stopped, or paused and on another list. So a
				// player paused on this same list is not restarted, and a playing player is never
				// interrupted; the request is dropped either way.
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				/* Only start the requested track if the player is idle or paused on another list. */
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
					playTrackAt(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			}
			else
			{
				// With neither an index nor a pending autoplay the method ends here, leaving
				// autoPlayPending unchanged.
				if (!autoPlayPending)
					return;
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
					playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Start PlaylistManager to save the playlist.
	 */
	private void savePlaylist()
	{
		// The manager saves the list from its static slot, so the slot is filled before the
		// service starts.
		Intent intent = new Intent("com.mivorio.dev27966.app200513.Audio19590.PlaylistManager.action.SAVE", null, this, Audio19590_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", "Audio19590_playlist.json");
		Audio19590_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The list's current index is set even when the player is unbound. With a bound player and an
	 * item at that row, the list is handed over, automatic resume turned off, and a PLAY intent
	 * with the index is started. If the connection is not up yet a bind is requested; otherwise
	 * the controls refresh at once.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, so playback needs the adapter to exist, which
		// refreshPlaylistAdapter ensures once a list is there.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			/* Start the service */
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev27966.app200513.extra.TRACK_INDEX", index);
			startService(intent);

			// Forgetting the title view makes the next setTrackTitleText look it up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}
	/* End playlist handling */

	private boolean isDifferentFromLastUrl(String url)
	{
		// A null url gives false; with no bad url stored, any non-null url gives true.
		boolean isDifferent = url != null && !url.equals(lastBadUrl);
		return isDifferent;
	}

	/**
	 * Without a bound cache service no file counts as existing; an empty or null name also gives
	 * false.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	protected void setContentView()
	{
		Audio19590.this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return Audio19590.this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return Audio19590.this.getString(R.string.Audio19590_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The static helper is asked with the fixed key material.
		return adHelper.isReachable(this, "material");
	}

	/* UI ========================================================================================================== */
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	/**
	 * Both keys are used in the getPrefs file, not in the activity's own preferences used for the
	 * scroll position.
	 */
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	/**
	 * Negative indexes from the adapter are ignored; any other index starts that row through
	 * playTrackAt.
	 */
	@Override
	public final void onTrackSelected(int itemIndex)
	{
		if (itemIndex < 0)
			return;
		playTrackAt(itemIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry names the action and the item id carries the row position, which
	 * onContextItemSelected reads back. An invalid position gives an empty menu. The ringtone
	 * entry also needs a phone, and the track info and cache entries need a non-null item.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (!playlist.isValidIndex(position))
				return;
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneMenuEnabled)
			{
				if (hasPhoneService())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			if (audioItem != null)
				addCacheMenuItems(menu, position, audioItem);
		}
	}

	/**
	 * Adds the cache and player actions that onContextItemSelected handles (groups 11 to 19) that
	 * apply to the item: its cache state comes from the bound cache service (none while unbound),
	 * its player state from the service when it is the service's current track of this list. Group
	 * 13 pins the item's download while it is queued or downloading.
	 */
	private void addCacheMenuItems(ContextMenu menu, int position, AudioItem item)
	{
		CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
		boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED
				|| cacheItem.state == CacheItem.CacheState.DOWNLOADING;
		// Downloading is offered only for a cacheable, non-live item that is neither stored nor
		// already queued or downloading.
		if (item.isCacheable() && !item.type.isLiveStream() && !cacheItem.cached && !downloading)
		{
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (downloading && !cacheItem.cached && audioCacheService != null)
			menu.add(13, position, 0, R.string.audio_context_menu_pin);

		// Rows other than the player's current track of this list count as stopped and offer Play
		// (14). For example the current row while paused gets Resume (15), Stop (17) and Restart
		// (18).
		AudioService.PlayerState state = AudioService.PlayerState.Stopped;
		if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position))
			state = audioService.getState();
		if (state == AudioService.PlayerState.Stopped)
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		else if (state == AudioService.PlayerState.Paused)
			menu.add(15, position, 0, R.string.audio_context_menu_resume);
		else if (state == AudioService.PlayerState.Playing)
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		if (state != AudioService.PlayerState.Stopped)
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Paused)
			menu.add(18, position, 0, R.string.audio_context_menu_restart);

		// Delete download is offered only for stored items.
		if (cacheItem.cached)
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
	}

	/**
	 * Starts a CacheSyncTask (cancelling one still running) once both the cache service and the
	 * playlist are there.
	 */
	private void startCacheSync()
	{
		// A new task is made on each call because an AsyncTask instance can be executed only once;
		// cancel(true) asks the previous one to stop, and its loop checks isCancelled per item.
		if (audioCacheService != null && playlist != null)
		{
			if (cacheTask != null)
				cacheTask.cancel(true);
			cacheTask = new CacheSyncTask();
			// The activity reference is set before execute, since doInBackground reads it right
			// away.
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * The item id carries the row position set in onCreateTrackContextMenu; -1 goes straight to
	 * the superclass. Cases that need a service started put an intent in intent, which is started
	 * once after the switch, and trackEvent marks the actions followed by the analytics calls.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != -1)
		{
			boolean trackEvent = false;
			Intent intent = null;
			switch (item.getGroupId())
			{
			case 1:	/* Ringtone */
				if (ringtoneMenuEnabled)
				{
					// The write-settings grant is checked first; once allowed, the storage
					// permission is checked next in setRingtoneWithPermission.
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_SD_PERMISSION_RINGTONE, position);
					else
						requestWriteSettingsPermission(REQUEST_SD_PERMISSION_RINGTONE, position);
				}
				break;
			case 2:	/* Notification */
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_SD_PERMISSION_NOTIFICATION, position);
					else
						requestWriteSettingsPermission(REQUEST_SD_PERMISSION_NOTIFICATION, position);
				}
				break;
			case 3:	/* Alarm */
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_SD_PERMISSION_ALARM, position);
					else
						requestWriteSettingsPermission(REQUEST_SD_PERMISSION_ALARM, position);
				}
				break;
			case 4:	/* Share */
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem itemToShare = playlist.getItem(position);
						if (itemToShare != null)
						{
							// buildNowPlayingText already wraps the text in listening_to; an empty
							// result falls back to the same text with the app name.
							String subject = buildNowPlayingText(itemToShare);
							if (subject.length() == 0)
								subject = getString(R.string.listening_to, AppNameUtil.getName(this, appNameResId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			case 6:	/* Track info */
				if (playlist != null)
				{
					AudioItem infoItem = playlist.getItem(position);
					if (infoItem != null)
					{
						pendingTrackItem = infoItem;
						// pendingTrackItem is set first because onPrepareDialog(3) reads it to
						// pick and start the lookup task.
						showDialog(3);	/* The progress dialog starts the track info task */
					}
				}
				break;
			case 11:	/* Download and play */
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator.next().
						// PendingIntents that differ only in their extras are treated as the same
						// one, so a shared code would let a later request reuse an earlier intent.
						int requestCode = IdGenerator.next();
						Playlist pl = playlist;
						String tt = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev27966.app200513.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev27966.app200513.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYER_TYPE", 0);
						if (pl != null)
							playIntent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYLIST_ID", pl.id);
						playIntent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYLIST_MANAGER_PREFIX", Audio19590_PlaylistManager.getActionPrefix());
						if (tt != null && !tt.isEmpty())
							playIntent.putExtra("com.mivorio.dev27966.app200513.extra.TITLE", tt);
						// A second PendingIntent wraps the manager's load intent for this screen's
						// playlist file and travels inside the play intent as
						// PLAYLIST_LOAD_INTENT.
						Intent reloadIntent = Audio19590_PlaylistManager.createLoadIntent(this, "Audio19590_playlist.json");
						playIntent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null)
						{
							// A bound cache service starts the download directly with the
							// PendingIntent; otherwise the same data goes to the service in a
							// DOWNLOAD intent with AUTOPLAY set.
							if (audioCacheService != null)
								audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev27966.app200513.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							trackEvent = true;
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12:	/* Download */
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Without a bound cache service the DOWNLOAD intent is started after the
						// switch, with AUTOPLAY false; a bound service is called directly.
						if (audioCacheService == null)
						{
							intent = new Intent("com.mivorio.dev27966.app200513.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY", false);
						}
						else
							audioCacheService.download(audioItem.uri);
					}
				}
				break;
			case 13:	/* Pin */
				// Pinning needs the bound cache service; menu group 13 is only offered while it is
				// bound.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						audioCacheService.setPinned(audioItem.uri, true);
				}
				break;
			// Play and Resume take the same path, since playTrackAt on the paused current row
			// restarts the player through its PLAY intent.
			case 14:
			case 15:	/* Play */
				playTrackAt(position);
				trackEvent = true;
				break;
			case 16:	/* Pause */
				// Pause and Stop act only on the current row of the list the player is on; the
				// service intent is started after the switch.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
				break;
			case 17:	/* Stop */
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
				break;
			// On the player's current row the player seeks to 0 and the stored progress is reset;
			// on other rows only the stored progress is reset, and only while the cache service is
			// bound. The rows are redrawn only if something was reset.
			case 18:	/* Reset */
				if (audioService != null && playlist != null)
				{
					boolean needUiUpdate = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);
						needUiUpdate = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						needUiUpdate = true;
					}
					if (needUiUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// An unbound cache service gets a DELETE intent started after the switch; a bound one
			// deletes directly.
			case 19:	/* Delete */
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							intent = new Intent("com.mivorio.dev27966.app200513.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI", audioItem.uri);
						}
						else
							audioCacheService.deleteCache(audioItem.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			if (intent != null)
				startService(intent);
			if (trackEvent)
			{
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		else
			return super.onContextItemSelected(item);
	}

	/**
	 * Each menu flag gates both adding its entry and handling its selection, so turning one off
	 * removes the action in both places.
	 */
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;

	/**
	 * Cleared when the cache connection drops.
	 */
	private CacheBinding cacheBinderRef;
	private Audio19590.CacheSyncTask cacheTask;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The share item is forced into the toolbar with its icon, or removed. The refresh item is
	 * kept only when the list is expandable; if a refresh was requested before the menu existed,
	 * it is expanded now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshButton();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * handled marks items fully dealt with here; the superclass handles the others, and the
	 * shuffle items, which leave handled false, also go on to it. The repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		boolean callSuper = true;

		switch (item.getItemId())
		{
		case R.id.refresh:
			saveListScroll();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// With a prepared player the text is listening_to with the player's title, plus its
		// current item's uri after a space when that uri is shareable. Otherwise the list's
		// current item is used, and with nothing at all the text names the app.
		case R.id.share:
		{
			String subject;

			subject = "";
			if (audioService != null && audioService.isPrepared())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(Audio19590.this.getString(R.string.no_track)))
					subject = Audio19590.this.getString(R.string.listening_to, trackTitle);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri())
				{
					if (subject.length() > 0)
						subject += " ";
					subject += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
				subject = buildNowPlayingText(playlist.getCurrentItem());
			if (subject.length() == 0)
				subject = Audio19590.this.getString(R.string.listening_to, AppNameUtil.getName(this, appNameResId));

			/* Intent to share with any apps that can share text */
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, subject);
			startActivity(intent);

			handled = true;
		}
			break;
		// Whatever the list state, this item only shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(Audio19590.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:break;
		}
		if (!handled)
			callSuper = super.onOptionsItemSelected(item);
		return handled || callSuper;
	}

	/**
	 * Dialog 2 is the track info dialog and 3 the indeterminate progress shown during a lookup.
	 * Dialogs made here are kept by the activity and reused by later showDialog calls until
	 * removeDialog discards them, which is why both are removed before a new lookup or result.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 2:
			{
				// A new view is inflated on each creation and replaces trackInfoView, so
				// onPrepareDialog and onSaveInstanceState use the current dialog's view.
				LayoutInflater vi = LayoutInflater.from(this);
				trackInfoView = vi.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;
			}
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(Audio19590.this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the running lookup, forgets the item and
			// removes the dialog, so the next lookup gets a new dialog. With no task running,
			// cancel does nothing more.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
	        	@Override
	        	public final void onCancel(DialogInterface dialog)
	        	{
	        		if (metadataTask != null)
	        		{
	        			metadataTask.cancel(true);
	        			metadataTask = null;
	        			pendingTrackItem = null;
	        			removeDialog(3);
	        		}
	        	}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs before every showing of a managed dialog. Dialog 2 is filled from the track info
	 * fields; dialog 3 starts the lookup for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case 2:
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					View view;
					boolean showFldHeading;
					String fldText;

					// The title always shows, with the track_has_no_title text for an empty title.
					view = trackInfoView.findViewById(R.id.title_text);
					if (view != null)
					{
						TextView textView = (TextView)view;
						if (trackInfoTitle == null || trackInfoTitle.length() == 0)
							fldText = getString(R.string.track_has_no_title);
						else
							fldText = trackInfoTitle;
						textView.setText(fldText);
					}

					showFldHeading = false;
					// Each optional field shows its heading, rule and text together, or hides all
					// three when the field is empty; artist, album, year, stream and description
					// follow the same pattern.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						showFldHeading = true;
					view = trackInfoView.findViewById(R.id.artist_heading);
					if (view != null)
						view.setVisibility(showFldHeading ? View.VISIBLE : View.GONE);
					view = trackInfoView.findViewById(R.id.artist_line);
					if (view != null)
						view.setVisibility(showFldHeading ? View.VISIBLE : View.GONE);
					view = trackInfoView.findViewById(R.id.artist_text);
					if (view != null)
					{
						TextView textView = (TextView)view;
						if (showFldHeading)
						{
							fldText = trackInfoArtist;
							textView.setText(fldText);
						}
						textView.setVisibility(showFldHeading ? View.VISIBLE : View.GONE);
					}

					showFldHeading = false;
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						showFldHeading = true;
					view = trackInfoView.findViewById(R.id.album_heading);
					if (view != null)
						view.setVisibility(showFldHeading ? View.VISIBLE : View.GONE);
					view = trackInfoView.findViewById(R.id.album_line);
					if (view != null)
						view.setVisibility(showFldHeading ? View.VISIBLE : View.GONE);
					view = trackInfoView.findViewById(R.id.album_text);
					if (view != null)
					{
						TextView textView = (TextView)view;
						if (showFldHeading)
						{
							fldText = trackInfoAlbum;
							textView.setText(fldText);
						}
						textView.setVisibility(showFldHeading ? View.VISIBLE : View.GONE);
					}

					showFldHeading = false;
					if (trackInfoYear != null && trackInfoYear.length() > 0)
						showFldHeading = true;
					view = trackInfoView.findViewById(R.id.year_heading);
					if (view != null)
						view.setVisibility(showFldHeading ? View.VISIBLE : View.GONE);
					view = trackInfoView.findViewById(R.id.year_line);
					if (view != null)
						view.setVisibility(showFldHeading ? View.VISIBLE : View.GONE);
					view = trackInfoView.findViewById(R.id.year_text);
					if (view != null)
					{
						TextView textView = (TextView)view;
						if (showFldHeading)
						{
							fldText = trackInfoYear;
							textView.setText(fldText);
						}
						textView.setVisibility(showFldHeading ? View.VISIBLE : View.GONE);
					}

					showFldHeading = false;
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						showFldHeading = true;
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					if (view != null)
						view.setVisibility(showFldHeading ? View.VISIBLE : View.GONE);
					view = trackInfoView.findViewById(R.id.shoutcast_line);
					if (view != null)
						view.setVisibility(showFldHeading ? View.VISIBLE : View.GONE);
					view = trackInfoView.findViewById(R.id.shoutcast_text);
					if (view != null)
					{
						TextView textView = (TextView)view;
						if (showFldHeading)
						{
							fldText = trackInfoShoutcast;
							textView.setText(fldText);
						}
						textView.setVisibility(showFldHeading ? View.VISIBLE : View.GONE);
					}

					showFldHeading = false;
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						showFldHeading = true;
					view = trackInfoView.findViewById(R.id.description_heading);
					if (view != null)
						view.setVisibility(showFldHeading ? View.VISIBLE : View.GONE);
					view = trackInfoView.findViewById(R.id.description_line);
					if (view != null)
						view.setVisibility(showFldHeading ? View.VISIBLE : View.GONE);
					view = trackInfoView.findViewById(R.id.description_text);
					if (view != null)
					{
						TextView textView = (TextView)view;
						if (showFldHeading)
						{
							fldText = trackInfoDescription;
							textView.setText(fldText);
						}
						textView.setVisibility(showFldHeading ? View.VISIBLE : View.GONE);
						if (showFldHeading)
						{
							// The saved scroll position is applied through post, after the dialog
							// is laid out; it is only restored when the description, the long
							// text, is shown.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
			break;
		case 3:
			{
				// The lookup task is chosen by the kind of item: HTML task for live streams, asset
				// task for assets, HTTP task otherwise. The task reports through a callback object
				// that holds this activity and the item.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null)
				{
					// Live streams use the HTML task, except when their uri equals lastBadUrl. In
					// that case an empty result is shown at once and no request is made.
					if (trackItem.type.isLiveStream())
					{
						// The item is set again before the task starts so a restored dialog still
						// knows which item its result belongs to.
						if (isDifferentFromLastUrl(trackItem.uri))
						{
							pendingTrackItem = trackItem;
							ShoutcastInfoTask htmlTask = new ShoutcastInfoTask(new Audio19590LoadCallback(this, trackItem));
							metadataTask = htmlTask;
							htmlTask.execute(new String[] {trackItem.uri});
						}
						else
							handler.post(new Audio19590TrackInfoRunnable(this, trackItem));
						break;
					}
					pendingTrackItem = trackItem;
					TrackInfoCallback listener = new Audio19590TrackInfoCallback(this, trackItem);
					if (trackItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						metadataTask = assetTask;
						try
						{
							String assetRelativePath = trackItem.uri;
							/* Assets are relative to the playlist's folder, its name while a restored dialog
							   waits for the playlist to load. */
							String folder = playlist != null ? playlist.folder : "Audio19590/playlist_4";
							// Asset paths are relative to the playlist folder; an empty or null
							// folder leaves the uri as the path.
							if (folder != null && !"".equals(folder))
								assetRelativePath = folder + "/" + assetRelativePath;
							AssetFileDescriptor assetDescriptor = getAssets().openFd(assetRelativePath);
							assetTask.execute(new AssetFileDescriptor[] {assetDescriptor});
						}
						catch (IOException e)
						{
							// An asset that cannot be opened ends the lookup and posts
							// Audio19590TrackInfoRunnable for the item, the same step used for a
							// live stream whose uri equals lastBadUrl.
							e.printStackTrace();
							resetTrackInfo();
							if (handler != null)
							{
								handler.post(new Audio19590TrackInfoRunnable(this, trackItem));
							}
						}
					}
					else
					{
						// Any item that is neither live nor an asset is looked up over HTTP by its
						// uri.
						HttpMetadataTask httpTask = new HttpMetadataTask(listener);
						metadataTask = httpTask;
						httpTask.execute(new String[] {trackItem.uri});
					}
				}
				else
				{
					// Dialog 3 shown without a pending item, for example after a lookup was reset,
					// posts the error runnable instead of starting a task.
					if (handler != null)
					{
						handler.post(new Audio19590ErrorRunnable(this));
					}
				}
			}
			break;
		default:break;
		}
	}

	/**
	 * Puts the check marks on the shuffle and repeat submenus from getShuffleMode and
	 * getRepeatMode, so the stored preference decides. Any repeat mode other than ONE_TRACK and
	 * ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = mode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single :
					mode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off;
				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}

		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A swatch of -1 leaves the controls background as it is; the title color is always passed on,
	 * and -1 there makes applyToolbarColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(titleColor);
	}

	/* End UI ======================================================================================================= */

	private String buildNowPlayingText(AudioItem item)
	{
		// For example, title "Song", album "Album", year "1999" and no artist give "Song (Album,
		// 1999)"; a web uri is appended after a space. Without a title, the uri alone is used, or
		// an empty string. A non-empty result is wrapped in the listening_to text.
		String t = "";
		// A null item gives an empty string, which the callers replace with the app name text.
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				boolean haveAlbum, haveArtist, haveYear;

				String fld = item.album;
				haveAlbum = fld != null && fld.length() > 0;
				fld = item.artist;
				haveArtist = fld != null && fld.length() > 0;
				fld = item.year;
				haveYear = fld != null && fld.length() > 0;

				t = item.title;
				// The optional fields appear in the order album, artist, year, separated by a
				// comma and a space; with none of them no parentheses are added.
				if (haveAlbum || haveArtist || haveYear)
				{
					t += " (";
					if (haveAlbum)
					{
						t += item.album;
						if (haveArtist)
							t += ", " + item.artist;
						if (haveYear)
							t += ", " + item.year;
					}
					else if (haveArtist)
					{
						t += item.artist;
						if (haveYear)
							t += ", " + item.year;
					}
					else if (haveYear)
						t += item.year;
					t += ")";
				}

				if (item.hasShareableUri())
				{
					if (t.length() > 0)
						t += " ";
					t += item.uri;
				}
			}
			else
			{
				// Without a title the uri is used as is, or an empty string when it is null or
				// empty.
				t = item.uri;
				if (t != null && t.length() > 0)
					t = item.uri;
				else
					t = "";
			}
		}
		String nowPlayingText = t.length() > 0 ? Audio19590.this.getString(R.string.listening_to, t) : "";
		return nowPlayingText;
	}

	/**
	 * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
	 * primary color, and ALL_TRACKS the repeat icon in the primary color, so color alone tells OFF
	 * and ALL_TRACKS apart. The tint at the end of the switch is applied for all three; only the
	 * default path returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		/* Update the repeat indicator button */
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			int color;
			switch (repeatMode)
			{
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtil.getAttrColor(Audio19590.this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon in the secondary color. SHUFFLE keeps the current icon and
	 * only changes its tint to the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		/* Update the shuffle indicator button */
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The activity's list is reshuffled each time shuffle is switched on. The player's list takes
	 * the same mode and is shuffled only when hasSameOrder reports that its order differs from the
	 * activity's list. The mode is then stored under PLAYLIST_MODE_PREF.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean sameOrder = playlist == null ? false : serviceList.hasSameOrder(playlist);
				if (!sameOrder)
					serviceList.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Builds the controls and list view, restores the dialog and status state, then gets the
	 * playlist: built at once when the resources need no expansion, loaded in the background when
	 * they do, or left to a load or expansion the manager is already running. Binding and
	 * receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio19590_activity_title);

		/* Set up the controls */
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub is replaced by the music controls layout, so the control buttons looked up
			// below exist only after this inflate.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		/* Set up the buttons. */
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		// The layout must contain this view: several handlers call recyclerView.getAdapter()
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		/* Use this setting to improve performance if you know that changes
		 * in content do not change the layout size of the RecyclerView */
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppNameUtil.getNameResId(this);

		// The local flag is also true when a lookup was pending at save time, while the field
		// holds only the saved dialog flag; loadPlaylist below uses both.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				showingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		/* Initialize the playlist. */
		Intent intent = getIntent();
		// The autoplay extra is only read on a fresh start, so a recreated activity does not play
		// the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, no second request is started; its
		// result arrives through the receiver registered in onStart.
		if (!Audio19590_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio19590_track_types, R.array.Audio19590_track_files);
			if (playlistExpandable)
			{
				/* Show the refresh action and load the playlist asynchronously
				 * (it arrives with PLAYLIST_LOADED).
				 */
				needRefreshAction = true;
				// A saved list up to 86400000 milliseconds (24 hours) old is accepted; while track
				// info was showing or pending, 0 is passed instead.
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				/* Not expandable, so we can initialize it now */
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				// Lists that need no expansion are built from the four resource arrays on the main
				// thread and shown right away.
				pb.name = "Audio19590/playlist_4";
				Playlist.PlaylistBuilder resourceBuilder = pb.setPlaylistItems(this, R.array.Audio19590_track_files,
						R.array.Audio19590_track_titles,
						R.array.Audio19590_track_descriptions,
						R.array.Audio19590_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio19590_track_types, R.array.Audio19590_track_files);
			}
			if (Audio19590_PlaylistManager.isExpanding(this))
				showRefreshButton();
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		applyToolbarColors(-1);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag again.
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog and status fields under the keys onCreate reads back. The info text's
	 * scroll position is captured only while the dialog is showing and its view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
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
	 * Only expandable lists are checked: an expanded list is expanded again, and a saved one is
	 * reloaded if at most 24 hours old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();

			/* Check if we need to reload or re-expand the playlist */
			PlaylistStatus status = Audio19590_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Coming back from the write-settings screen resumes the pending action through
	 * setRingtoneWithPermission, which may still ask for the storage permission; without the grant
	 * the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_SETTINGS_PERMISSION:
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestData != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingRequestData);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestData = -1;
			}
			break;
		default:break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty result array, as from an interrupted request, counts as denied. The pending request
	 * is cleared after every result, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_SD_PERMISSION_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOrSound(pendingRequestData, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_SD_PERMISSION_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOrSound(pendingRequestData, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SD_PERMISSION_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOrSound(pendingRequestData, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestData = -1;
	}

	/**
	 * Binds the player, unless bound or already binding, and the cache service, registers the four
	 * local receivers once each, and refreshes the controls. Each receiver is set to null in
	 * onStop, so a later onStart registers it again.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				serviceBinding = true;

				/* Bind to the service */
				Intent intent = new Intent("com.mivorio.dev27966.app200513.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYER_TYPE", 0);
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// The cache service is bound while the screen is started; its connection starts the
		// CacheSyncTask and makes the cache actions act on it directly.
		if (!cacheBound)
		{
			// cacheBound records whether the bind was accepted; the connection sets it again and
			// sets audioCacheService once the service is up.
			cacheBound = bindService(new Intent("com.mivorio.dev27966.app200513.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200513.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev27966.app200513.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev27966.app200513.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev27966.app200513.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev27966.app200513.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200513.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev27966.app200513.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200513.Audio19590.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev27966.app200513.Audio19590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev27966.app200513.Audio19590.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev27966.app200513.Audio19590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev27966.app200513.Audio19590.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200513.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// The controls are refreshed now and again when the player connects, since audioService
		// may still be set from before the stop.
		refreshPlaybackUi();
	}

	@Override public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved when the activity stops, unless the manager is already
		// saving or expanding.
		if (playlistExpandable && !Audio19590_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// The sync task is cancelled before the cache service is unbound, so no new sync starts
		// until the next cache connection.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// serviceBinding is also checked so a bind that has not connected yet is released.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			// With no cache service the cache menu actions fall back to sending intents to the
			// service.
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// The paused time stops blinking; the next service connection starts it again.
		stopTimeBlink();
		// The views are forgotten so the setters look them up again after the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshButton();
	}

	@Override
	public void onDestroy()
	{
		// A lookup still running is cancelled, and the player reference is dropped with the
		// activity.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	/* end Activity state */

	/* Broadcasts =================================================================================================*/
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/* End broadcasts =============================================================================================*/

	@Override
	public void onClick(View v)
	{
		// Prev, next, shuffle and repeat work without a player; play, pause and stop need a bound
		// one.
		if (v != null)
		{
			switch (v.getId())
			{
			default:
				break;
			// The list is handed over again before playing, and the current index is sent, or 0
			// when there is no list.
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, Audio19590.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev27966.app200513.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYER_TYPE", 0);

					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio19590.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				skipToPrevious();
				break;
			case R.id.next:
				skipToNext();
				break;
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its toast.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
				}
				break;
			}
		}
	}

	/**
	 * While the player is on this list it moves to the next track. Otherwise only the list's
	 * current index advances as a manual step and the rows are redrawn; nothing starts playing.
	 */
	private void skipToNext()
	{
		if (isPlayingCurrentPlaylist())
		{
			Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio19590.this, audioService.getClass());
			startService(nextIntent);
		}
		else if (playlist != null)
		{
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		else
			Toast.makeText(Audio19590.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Same split as skipToNext: the player goes back while on this list, otherwise only the list's
	 * current index moves back.
	 */
	private void skipToPrevious()
	{
		if (isPlayingCurrentPlaylist())
		{
			Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio19590.this, audioService.getClass());
			startService(prevIntent);
		}
		else if (playlist != null)
		{
			playlist.previous();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		else
			Toast.makeText(Audio19590.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position is saved on every pause so restoreListScroll finds it after a
		// reload.
		saveListScroll();

		this.retainedInstance = false;
	}
}
