/*
 * Shows a playlist of tracks defined in resource arrays, plays them through a bound AudioService
 * and downloads them through a bound AudioCacheService, with sharing, ringtone setting and track
 * info dialogs on top. onCreate either builds the playlist in place or asks the
 * Audio19591_PlaylistManager service to load or expand it, and the manager's broadcasts install
 * the result and call refreshList, which fills the RecyclerView and starts a CacheSyncTask.
 * onStart binds both services and registers four local receivers, and onStop undoes each of these,
 * so the playback and cache fields are only set between the two. The player service's broadcasts
 * drive the seek bar, time labels, title and play/pause buttons, but only while the service plays
 * this screen's playlist. Shuffle and repeat modes are written to shared preferences and read back
 * through getShuffleMode and getRepeatMode, so they outlive the playlist objects.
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
 * Row taps from the adapter arrive in onTrackSelected and long presses in
 * onCreateTrackContextMenu; the context menu items carry the row position as their item id and the
 * action as their group id, and onContextItemSelected reads both back.
 */
public class Audio19591 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Redraws the rows when an item's cache state changes, so each row shows its item's state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart only for the cache status-change action; the intent's extras are
         * not read, and all rows are redrawn whatever item changed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter is only set by refreshList, so a broadcast that arrives before the
            // playlist is ready finds none.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the player service's state, position, now-playing text and error broadcasts. Every
     * one is ignored unless the service's playlist is this screen's playlist, so playback started
     * from another list never moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev27966.app200513.broadcast.STATE_CHANGED".equals(action)) {
                    // The player type extra is read but its value plays no part in the handling
                    // below.
                    String stateName = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev27966.app200513.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or names no PlayerState
                    // constant, so the service must send the enum's exact name.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                    switch (playerState) {
                        // refreshPlaybackUi re-reads duration and position from the service and
                        // restarts the one-second progressUpdater, which stops rescheduling itself
                        // whenever playback is not running.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // A paused track keeps its position on the seek bar; only the current time
                        // label starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                                break;
                            }
                            break;
                        // While a track is being prepared the pause button is shown already, and
                        // the position and time are reset because the old track's values no longer
                        // apply.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // onStop clears seekBar, so a Stopped broadcast received after a restart
                        // looks the view up again before resetting it.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked unless it already reads no_track, so a "no
                            // track" message set earlier stays on screen.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                                break;
                            }
                            break;
                    }
                    // Rows are redrawn after every state change so each row's playing, paused or
                    // stopped look follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.mivorio.dev27966.app200513.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same units as the seek bar's maximum, which
                        // refreshPlaybackUi sets from the service's duration; a missing extra
                        // counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev27966.app200513.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                        return;
                    }
                    return;
                } else if ("com.mivorio.dev27966.app200513.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track text. Non-empty text while the service is
                    // stopped becomes blank unless the title already shows no_track, so a stopped
                    // player does not bring back its last track's name.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                    return;
                } else if ("com.mivorio.dev27966.app200513.broadcast.TRACK_CHANGED".equals(action) || !"com.mivorio.dev27966.app200513.broadcast.ERROR".equals(action)) {
                    return;
                } else {
                    // A missing message leaves the current title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app200513.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk, the
     * cache preferences and the player's state, off the UI thread. The activity field must be set
     * before execute, as startCacheSync does; the result is a Boolean telling whether any record
     * changed, so onPostExecute redraws only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio19591 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // The two preferences are read once per run and apply to every item in the loop.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isDownloadAllowed();
                // With the player service bound, records are also set to the player's state;
                // without it, only the cached and downloaded flags are reconciled.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list the current item is AudioItem.empty(),
                    // and the checks that use isCurrentItem below also need isCurrentPlaylist, so
                    // no item of this list is treated as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on every item, so a newer sync started by
                    // startCacheSync or the cancel in onStop ends this run early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry whose file is gone, or any pinned entry while
                                // caching is disabled, is unpinned.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed;
                                // live streams and items that are not cacheable stay queued.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This check sits outside the downloaded test, so the current track's
                            // record follows the player even when it was never downloaded. A
                            // player that is neither playing nor paused leaves the record
                            // untouched.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) { // Playing
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    if (activity.audioService.isPaused()) { // Paused
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Same pinned and downloaded reconciliation as the loop above, with no player
                    // state involved.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes its result as Object to onPostExecute.
            return Boolean.valueOf(changed);
        }

        /**
         * A cancelled task gets onCancelled instead of onPostExecute, so a cancelled run never
         * redraws the list.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // The isCancelled check also covers a cancel that lands after doInBackground has
            // returned.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the results of the playlist manager's load, expand, save and error broadcasts. The
     * playlist itself is not in the intent; it is read from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app200513.Audio19591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is worked out before this.playlist is replaced, so it compares the
                // service's list with the list that was on screen. If the service is playing
                // another screen's list, it stays false and loading here does not take over that
                // playback.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Audio19591.this.playlist)) {
                    updateService = false;
                }
                // The modes are read before the swap, so the loaded list gets the saved modes
                // rather than whatever it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio19591_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio19591.this.playlist = loaded;
                    Audio19591.this.playlist.repeatMode = repeatMode;
                    Audio19591.this.playlist.shuffleMode = shuffleMode;
                    // syncWithServicePlaylist also carries the service's current track position
                    // over to the new list when the service plays the same list.
                    syncWithServicePlaylist(Audio19591.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager's SAVE action, with the
                    // modes applied above.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(Audio19591.this.playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    // A paused track of this list makes the current time blink again, as after a
                    // service connection.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
                return;
            } else if ("com.mivorio.dev27966.app200513.Audio19591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no loaded playlist reported, the list is built afresh from the resource
                // arrays.
                expandPlaylist();
                return;
            } else if ("com.mivorio.dev27966.app200513.Audio19591.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without a save here: expandPlaylist already asks the
                // manager to save after expanding.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Audio19591.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio19591_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio19591.this.playlist = expanded;
                    Audio19591.this.playlist.repeatMode = repeatMode;
                    Audio19591.this.playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Audio19591.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(Audio19591.this.playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh animation stops whether or not a playlist came back.
                stopRefreshAnimation();
                return;
            } else if (!"com.mivorio.dev27966.app200513.Audio19591.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev27966.app200513.Audio19591.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        switch (PlaylistStatus.valueOf(stringExtra)) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Registered in onStart for the set and error actions of SetRingtoneService, but takes no
     * action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app200513.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev27966.app200513.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds the share text for one track as "title (artist, album, year)" plus its uri when
     * shareable, wrapped in the listening_to text. For example, title "Song", artist "A", no album
     * and year "1999" gives "Song (A, 1999)"; with only the year it gives "Song (1999)".
     */
    private String describeTrack(AudioItem audioItem) {
        String description;
        // With no title, the uri stands in, or an empty string if there is none. Only a non-empty
        // result is wrapped in the listening_to text.
        if (audioItem == null || audioItem.title == null || audioItem.title.length() <= 0) {
            description = (audioItem == null || audioItem.uri == null || audioItem.uri.length() <= 0) ? "" : audioItem.uri;
        } else {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                description = audioItem.title + " (";
                if (hasArtist) {
                    description = description + artist;
                    if (hasAlbum) {
                        description = description + ", " + album;
                    }
                } else if (hasAlbum) {
                    description = description + album;
                }
                if (!hasArtist && !hasAlbum && hasYear) {
                    description = description + year;
                } else if (hasYear) {
                    description = description + ", " + year;
                }
                description = description + ")";
            } else {
                description = audioItem.title;
            }
            // The uri is appended, after a space when there is text before it, only for items with
            // a shareable uri.
            if (audioItem.hasShareableUri()) {
                description = (description.length() > 0 ? description + " " : description) + audioItem.uri;
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * permissionType 1, 2 and 3 stand for ringtone, notification and alarm and map to setRingtone
     * types 1, 2 and 4. The same value is used as the permission request code, so
     * onRequestPermissionsResult can map the answer back.
     */
    private void requestStoragePermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        // When granted, the action runs at once, and the pending fields are
        // cleared because no result callback will follow.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (permissionType) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When the user has denied before, the reason is shown first; a positive answer makes
            // the request with the pending type as request code and leaves the pending fields set
            // for the result callback.
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // Any answer other than positive drops the pending request.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio19591.this.pendingPermissionType = -1;
                            Audio19591.this.pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio19591.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio19591.this.pendingPermissionType);
                            return;
                        default:
                            Audio19591.this.pendingPermissionType = -1;
                            Audio19591.this.pendingTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Audio19591.this.pendingPermissionType = -1;
                    Audio19591.this.pendingTrackIndex = -1;
                }
            });
        } else {
            // No explanation is needed, so the system prompt is shown at once and the answer
            // arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
        }
    }

    /**
     * Asks the manager service to read the saved playlist file, passing the largest accepted age
     * in milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev27966.app200513.Audio19591.PlaylistManager.action.LOAD", null, this, Audio19591_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", "Audio19591_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream and swaps the progress dialog (3) for the info
     * dialog (2). The work is posted to the handler, which was created with the activity, so the
     * dialogs are touched on its thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        resetTrackInfo();
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio19591.this.removeDialog(3);
                    String shoutcastInfo;
                    // Metadata counts as present only when it is not the same object as
                    // StreamMetadata.empty().
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream title is added below the item title after a blank
                        // line.
                        Audio19591.this.trackInfoTitle = streamMetadata.getStreamTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamMetadata.getStreamTitle() : audioItem.title;
                        // A status of 0 reads as offline and any other value as online; the
                        // listener counts and bitrate follow, one per line.
                        shoutcastInfo = Audio19591.this.getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + Audio19591.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners))
                                + lineSeparator
                                + Audio19591.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners))
                                + lineSeparator
                                + Audio19591.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners))
                                + lineSeparator
                                + Audio19591.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate));
                    } else {
                        Audio19591.this.trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    }
                    Audio19591.this.trackInfoShoutcast = shoutcastInfo;
                    // Streams carry no artist, album or year, so those sections are cleared and
                    // onPrepareDialog hides them.
                    Audio19591.this.trackInfoArtist = "";
                    Audio19591.this.trackInfoAlbum = "";
                    Audio19591.this.trackInfoYear = "";
                    Audio19591.this.trackInfoDescription = audioItem.description;
                    Audio19591.this.bindTrackInfo();
                    Audio19591.this.showingTrackInfo = true;
                    Audio19591.this.showDialog(2);
                    Audio19591.this.isDifferentFromLastUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * The lookup is over: no task or item is pending any more.
     */
    void resetTrackInfo()
    {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * The fields hold a new track's info: its dialog starts at the top.
     */
    void bindTrackInfo()
    {
        this.trackInfoScrollY = 0;
    }

    /**
     * A track info dialog still up from an earlier track is closed, so the next one is built
     * afresh.
     */
    void updateTrackInfoView()
    {
        removeDialog(2);
    }

    /**
     * Only SHUFFLE keeps the current drawable; every other mode resets it to the shuffle icon.
     * Shuffle is tinted with the primary color, the other modes with the secondary one.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and the service's playlist, updates the
     * indicator, saves the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from the screen list's.
            // When both are the same object, as after the service connection adopts it, the
            // shuffle above already reordered it, so a second shuffle is avoided.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Saved under PLAYLIST_MODE, where loadShuffleMode reads it; commit writes
                // synchronously before returning.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat-one gets its own icon; ONE_TRACK and ALL_TRACKS are tinted with the primary color,
     * OFF and any other mode with the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the screen's list through its field, so
     * both play the same way whichever list is active.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Saved under REPEAT_MODE, where loadRepeatMode reads it back.
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing and the service plays this list; otherwise
        // the play button is shown, so exactly one of the two is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        // The buttons are looked up lazily because this can run before onCreate has stored them.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFileAvailable(String uri) {
        // Called with a cache record's file name; the cache service turns it into a path and the
        // file must exist. Null, empty or no bound cache service all give false.
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    private boolean isDifferentFromLastUrl(String url) {
        // A null url gives false; with no lastBadUrl set, any non-null url counts as different.
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Like requestStoragePermission, the type and row are kept in the pending fields. A positive
     * answer opens the system screen for this package's write-settings permission with request
     * code 50, which onActivityResult picks up.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio19591.this.pendingPermissionType = -1;
                        Audio19591.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev27966.app200513"));
                        Audio19591.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio19591.this.pendingPermissionType = -1;
                        Audio19591.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio19591.this.pendingPermissionType = -1;
                Audio19591.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track position when it plays the same list
    private void syncWithServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the two lists are compared.
                Playlist.syncState();
                // Only when the lists are not equivalent is a position worked out. If the
                // service's list is another list altogether, nothing is handed to the service and
                // its playback is left alone.
                if (!servicePlaylist.isEquivalent(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by uri. For example, if index 5 now holds another track but
                    // the playing track sits at 7, indexOf returns 7.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A search that found nothing gives -1, which fails isValidIndex, so the list
                    // keeps its own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so saveScrollPosition stores the list's state along
                // with its position.
                playlist.playerState = this.audioService.getState();
            }
            // Also reached when the service has no playlist yet, which hands it this one.
            this.audioService.setPlaylist(playlist);
            this.audioService.errorCount = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is kept and its text reset, so a new message replaces the one shown rather
            // than queueing behind it.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void applyThemeColor(int swatchColor) {
        // -1 means no swatch color: the primary color then comes from the toolbar theme, and stays
        // as it was when the theme attribute resolves to 0.
        if (swatchColor == -1) {
            int themeResId = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtil.getPrimaryColor(ThemeUtil.getThemedContext(this, themeResId));
            }
        } else {
            this.primaryColor = swatchColor;
        }
        // The secondary color falls back to the primary one and is replaced by the theme's
        // secondary text color for that primary when the theme can be resolved.
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtil.getSecondaryTextColor(ThemeUtil.getThemedContext(this, themeResId), this.primaryColor);
        }
        // The play, pause, previous and next icons and both time labels use the primary color, the
        // shuffle and repeat indicators the secondary one.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * ringtoneType is 1, 2 or 4 as getSetTypeName expects. Each failed check ends in a toast: no
     * mounted external storage, no playlist, no item at the index, a live stream, or a ringtone on
     * a device without telephony.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item and the playlist's folder travel in the intent to
                        // SetRingtoneService.
                        intent.putExtra("com.mivorio.dev27966.app200513.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev27966.app200513.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev27966.app200513.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Makes the row current, hands this list to the service and sends a play request for the row's
     * index. The item comes from the adapter, so the list must already be shown; without an item
     * or a bound service nothing is played.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            // Auto resume is turned off for a play the user asked for.
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev27966.app200513.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            this.trackTitleView = null;
            // When the service is not bound yet it is bound now and the connection refreshes the
            // UI; a bound service lets the UI refresh at once.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private static String getAudioEventName() {
        // Builds the event name from the activity type string in lower case.
        return "Audio".toLowerCase() + "_event";
    }

    private String getSetTypeName(int setType) {
        // Only the types 1, 2 and 4 exist here; any other value throws, so callers map the request
        // codes 1, 2, 3 to these first.
        switch (setType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
    }

    private void setTrackTitle(String text) {
        // The text is kept in statusText even when the view is missing, so it is saved with the
        // instance state and compared against no_track elsewhere.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and save it
     * afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app200513.Audio19591.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio19591_PlaylistManager.class);
        // An empty playlist with this screen's name, id and modes is stored as the manager's
        // current playlist; the manager works on it, and PLAYLIST_EXPANDED brings it back through
        // getCurrentPlaylist.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio19591/playlist_6";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio19591_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19591_track_files);
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19591_track_titles);
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19591_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19591_track_types);
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", "Audio19591_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, restores the scroll position, starts a cache sync
     * and starts any auto play asked for by the launching intent.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            // The adapter is created once and only given the new list afterwards, so the scroll
            // position and item views are kept.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio19591));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            restoreScrollPosition();
            startCacheSync();
            if (this.playlist != null && this.audioService != null) {
                // Auto play starts only when the service is stopped or paused on another list, so
                // a track already playing is not interrupted. Both flags are cleared either way,
                // so it runs at most once; with no service bound yet, the service connection
                // handles it instead.
                if (this.autoPlayTrackIndex >= 0) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrackIndex);
                    }
                    this.autoPlayTrackIndex = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shared by setShuffleMode, setRepeatMode and the load methods; scroll position is kept
        // apart in the activity's own preferences.
        return getSharedPreferences("com.mivorio.dev27966.app200513.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Stored preferences come first, so the saved mode, or OFF when none is saved, wins over
        // the list's and the service's modes; the later fallbacks apply only when no preferences
        // object is returned.
        Playlist.RepeatMode loadRepeatMode = loadRepeatMode();
        if (loadRepeatMode != null) {
            return loadRepeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As in getRepeatMode, the stored value, or SEQUENTIAL when none is saved, wins over the
        // list and the service.
        Playlist.ShuffleMode loadShuffleMode = loadShuffleMode();
        if (loadShuffleMode != null) {
            return loadShuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored string names no RepeatMode constant.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored string names no ShuffleMode constant.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the row stored by saveScrollPosition, or to the top when none is stored.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // With no row fully visible, for example an empty list, the position is -1 and 0 is
            // stored instead.
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        // The list's player state and current index are stored with the scroll
                        // position; playerState must be set, as syncWithServicePlaylist does.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compared with isSameAs rather than by reference, so a reloaded copy of this list still
        // counts as the one playing.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no separate write-settings permission, so writing is taken
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing manager is treated as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The refresh menu item only exists after onCreateOptionsMenu, so when it is missing the flag
     * defers the animation and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean startLater = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        }
        this.startProgressWhenReady = startLater;
    }

    /**
     * Clearing the flag keeps a later menu creation from restarting an animation that has ended.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Looked up every time because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Without a bound service playing this list the controls show an idle player: disabled
            // seek bar, zero times, the no_track title and no blinking.
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // The seek bar's maximum is the service's duration, and the position labels use the
            // same units; until the player is prepared only the progress is reset.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is only taken from the service when none is shown or it reads
                // no_track, so a message set by a broadcast is not overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    // progressUpdater reschedules itself every second while playing, so this
                    // starts the updates and one call keeps them going.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio19591.this.audioService != null) {
                        if (Audio19591.this.isPlayingThisPlaylist()) {
                            // Dragging only seeks when the service plays this list; the time label
                            // follows the thumb either way.
                            Audio19591.this.audioService.seekTo(progress);
                        }
                        Audio19591.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The list is handed over through the manager's static current playlist before the SAVE action
     * starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app200513.Audio19591.PlaylistManager.action.SAVE", null, this, Audio19591_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME", "Audio19591_playlist.json");
        Audio19591_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Blinking may have left the time invisible, so it is made visible again; nothing happens
        // until both the helper and the view exist.
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Group ids name the action and the item id holds the row position; onContextItemSelected
        // reads both. Invalid positions add nothing.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Without an item the header falls back to the generic title and the track info
                // and cache entries are left out.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as the option, matching the check in
            // setRingtone.
            if (this.showRingtoneOption && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null)
            {
                addCacheMenuItems(contextMenu, position, item);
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
        CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
        // Queued and downloading both count as a download in progress.
        boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        // Download entries appear only for cacheable, non-live items that are neither cached nor
        // already downloading.
        if (item.isCacheable() && !item.type.isLiveStream() && !cacheItem.cached && !downloading)
        {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading && cacheService != null)
        {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }

        // Rows other than the service's current track of this list count as stopped. For example,
        // if row 2 is current and paused it gets Resume (15), Stop (17) and Restart (18); a
        // stopped row gets only Play (14).
        AudioService.PlayerState state = AudioService.PlayerState.Stopped;
        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position))
        {
            state = audioService.getState();
        }
        // A state such as Preparing gets neither Play, Resume nor Pause, only Stop.
        if (state == AudioService.PlayerState.Stopped)
        {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        else if (state == AudioService.PlayerState.Paused)
        {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        }
        else if (state == AudioService.PlayerState.Playing)
        {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.PlayerState.Stopped)
        {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Paused)
        {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }

        if (cacheItem.cached)
        {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Starts a CacheSyncTask (cancelling one still running) once both the cache service and the
     * playlist are there.
     */
    private void startCacheSync()
    {
        if (cacheService != null && playlist != null)
        {
            if (cacheTask != null)
            {
                // The old run checks isCancelled per item, so it stops early and skips its redraw.
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio19591_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only when the theme helper reports the material theme as
        // reachable.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed, the pending request moves on
        // to the storage permission step, which may set the sound at once; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // The superclass gets every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.next:
                    // Next and previous go to the service when it plays this list; otherwise they
                    // only move the screen list's current track and redraw, with no playback
                    // started.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case R.id.play:
                    if (this.audioService != null) {
                        // Play always hands this screen's list to the service, so it can take
                        // playback over from another list, starting at the list's current track,
                        // or 0 without a list.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.errorCount = 0;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev27966.app200513.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_repeat:
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast for each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle button toggles between sequential and shuffled order.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean isCurrentTrack;
        Intent cacheIntent;
        int itemId = menuItem.getItemId();
        // Items with no row position are left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item;
        switch (menuItem.getGroupId()) {
            // Setting a sound needs the write-settings permission first; with it already granted
            // the flow goes straight to the storage permission step.
            case 1: // Set ringtone
                if (this.showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2: // Set notification
                if (this.showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3: // Set alarm
                if (this.showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4: // Share
                if (this.showShareOption) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText;
                            String description = describeTrack(item);
                            // With no title or uri to describe, the text names the app instead.
                            if (description.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNameUtil.getName(this, this.appNameResId));
                            } else {
                                shareText = description;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog for dialog 3
            // starts the lookup. true is returned even when no item was found.
            case 6: // Track info
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            case 11: // Download and play
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // separate requests do not match one another and replace each other's
                        // extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        // The play request names the track, playlist id, manager prefix and title,
                        // and carries a second PendingIntent that loads the playlist file through
                        // the manager.
                        Intent playIntent = new Intent("com.mivorio.dev27966.app200513.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev27966.app200513.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYLIST_MANAGER_PREFIX", Audio19591_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev27966.app200513.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio19591_PlaylistManager.createLoadIntent(this, "Audio19591_playlist.json");
                        playIntent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a play PendingIntent the download is not started at all.
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service is called directly; otherwise the same
                            // download with auto play goes through a DOWNLOAD intent that starts
                            // the cache service.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev27966.app200513.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case 12: // Download
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Like download and play but with auto play off and no play request.
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri);
                        } else {
                            cacheIntent = new Intent("com.mivorio.dev27966.app200513.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (this.playlist != null && this.cacheService != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Play and Resume take the same path: playTrack sends a play request for the row.
            case 14: // Play
            case 15:
                playTrack(itemId);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                if (this.audioService != null && this.playlist != null) {
                    // Pause and stop act only on the row that is the service's current track of
                    // this list; other rows are ignored.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        isCurrentTrack = true;
                    } else {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 17: // Stop
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        isCurrentTrack = true;
                    } else {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 18: // Restart
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    boolean changed = false;
                    // The current track is sought back to 0 as well; for other rows only the
                    // stored progress is reset, and only with a bound cache service. The list is
                    // redrawn when either happened.
                    if (isCurrent) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // the cache service with the item's uri.
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(item.uri);
                        } else {
                            cacheIntent = new Intent("com.mivorio.dev27966.app200513.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev27966.app200513.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio19591_activity_title);
        // The music controls are inflated from the stub; View.NO_ID keeps the stub's own id, so
        // the inflated layout is still found as music_controls by onToolbarSwatchReady.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The control buttons all report to onClick, which dispatches on view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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

        // The layout must contain the recycler; it is used below without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppNameUtil.getNameResId(this);
        }
        boolean trackInfoPending = false;
        // Restored state: the track info dialog and its lookup, the title, the refresh action
        // flags and whether the playlist is expandable.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            // A lookup in progress at save time makes trackInfoPending true, like an open info
            // dialog.
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto play is read only on a fresh launch, so recreation does not start it again.
        if (intent != null && bundle == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is made; its broadcast
        // installs the list when done.
        if (!Audio19591_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio19591_track_types, R.array.Audio19591_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                boolean useMaxAge;
                long maxAge;
                // While a track info dialog is being restored the max age is 0, otherwise 86400000
                // milliseconds, which is 24 hours.
                if (this.showingTrackInfo || trackInfoPending) {
                    useMaxAge = false;
                } else {
                    useMaxAge = true;
                }
                if (useMaxAge) {
                    maxAge = 86400000;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that is not expandable is built here from the four resource arrays and
                // shown at once, with no manager involved.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio19591/playlist_6";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.setPlaylistItems(this, R.array.Audio19591_track_files, R.array.Audio19591_track_titles, R.array.Audio19591_track_descriptions, R.array.Audio19591_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio19591_track_types, R.array.Audio19591_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            // An expansion already running gets its refresh animation back, which may be deferred
            // until the menu exists.
            if (Audio19591_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // The rotation at creation is recorded in lastRotation.
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 means no toolbar swatch yet; onToolbarSwatchReady applies the real color later.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 wraps the inflated track info layout, kept in trackInfoView so
            // onPrepareDialog can fill it each time it is shown; OK and cancel both clear
            // showingTrackInfo.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio19591.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio19591.this.showingTrackInfo = false;
                    }
                }).create();
            // Dialog 3 is the indeterminate progress shown while a lookup runs; cancelling it
            // stops the lookup and removes the dialog so it is created afresh next time.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio19591.this.pendingTask != null) {
                            Audio19591.this.pendingTask.cancel(true);
                            Audio19591.this.pendingTask = null;
                            Audio19591.this.pendingItem = null;
                            Audio19591.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action with its icon, or removed when sharing from the
        // menu is off.
        if (this.showShareMenu) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; storing it lets a deferred
        // startRefreshAnimation run now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so it does not report to a destroyed activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        String description;
        Intent intent;
        switch (menuItem.getItemId()) {
            // Repeat choices need a playlist; without one they are left unhandled and passed to
            // the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Shuffle items leave handled false, so the event is also passed to the superclass.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                description = "";
                // Before the player is prepared the share text describes the screen's current
                // track; afterwards it is built from the service's now-playing text and its
                // current item's shareable uri.
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        description = describeTrack(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentItem.uri;
                    }
                }
                // With nothing to describe, the text names the app.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppNameUtil.getName(this, this.appNameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to it after the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, the shuffle choices among them, go to the superclass.
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, player state and current index are stored each time the screen is
        // left.
        saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the info dialog is meant to be showing and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows track_has_no_title instead.
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    titleText.setText(getString(R.string.track_has_no_title));
                } else {
                    titleText.setText(this.trackInfoTitle);
                }
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are hidden together when its value is
            // empty, and shown together otherwise.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            // The description section is last; an empty description ends the method here.
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll runs after the text is laid out; trackInfoScrollY is 0
                    // for a new track and the saved offset after recreation.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio19591.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3 && this.pendingItem != null) {
            if (this.pendingItem.type.isLiveStream()) {
                // A stream whose uri equals lastBadUrl is not fetched; a posted
                // Audio19591TrackInfoRunnable handles it instead.
                if (isDifferentFromLastUrl(this.pendingItem.uri)) {
                    final AudioItem audioItem = this.pendingItem;
                    final ShoutcastInfoTask.LoadCallback streamListener = new Audio19591LoadCallback(this, audioItem);
                    this.pendingItem = audioItem;
                    ShoutcastInfoTask htmlTask = new ShoutcastInfoTask(streamListener);
                    this.pendingTask = htmlTask;
                    htmlTask.execute(new String[] { audioItem.uri });
                } else {
                    this.handler.post(new Audio19591TrackInfoRunnable(this, this.pendingItem));
                }
            } else {
                final AudioItem audioItem = this.pendingItem;
                final TrackInfoCallback listener = new Audio19591TrackInfoCallback(this, audioItem);
                this.pendingItem = audioItem;
                // Asset paths are relative to the playlist's folder when it has one, for example
                // folder "music" and uri "a.mp3" give "music/a.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.pendingTask = assetTask;
                    try {
                        String assetPath = audioItem.uri;
                        String folder = this.playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        resetTrackInfo();
                        if (this.handler != null) {
                            this.handler.post(new Audio19591ErrorRunnable(this));
                        }
                    }
                } else {
                    HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                    this.pendingTask = httpTask;
                    httpTask.execute(new String[] { audioItem.uri });
                }
            }
        } else if (id == 3 && this.handler != null) {
            this.handler.post(new Audio19591ErrorRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                MenuItem shuffleChoice = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // Modes other than ONE_TRACK and ALL_TRACKS check the off item.
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    default:
                        repeatMode = Playlist.RepeatMode.OFF;
                        break;
                }
                MenuItem repeatChoice = repeatSubMenu.findItem(repeatMode == Playlist.RepeatMode.OFF ? R.id.repeat_mode_off : repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_all);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1, 2 and 3 come from requestStoragePermission and map to sound types
        // 1, 2 and 4. A denial does nothing, and the pending fields are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to a stopped screen reloads the list: EXPANDED expands it again, SAVED loads
        // the file with a 24-hour max age, and other statuses leave it as is.
        if (this.playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio19591_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the instance is being retained and cleared again in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys written here are the ones onCreate reads back.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is only captured while the info dialog is showing.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type from the podcast preferences is kept in streamType.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // serviceStarting is set as soon as bindService is called, so a second onStart before the
        // connection arrives does not bind twice.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev27966.app200513.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen is started; its connection starts the
        // CacheSyncTask and makes the cache actions act on it directly.
        if (!this.cacheServiceBound)
        {
            this.cacheServiceBound = bindService(new Intent("com.mivorio.dev27966.app200513.AudioCache.action.START", null,
                    this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when their field is null; onStop unregisters them and
        // clears the fields, so each start registers exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app200513.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app200513.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app200513.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app200513.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app200513.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev27966.app200513.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev27966.app200513.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev27966.app200513.Audio19591.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev27966.app200513.Audio19591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev27966.app200513.Audio19591.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev27966.app200513.Audio19591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev27966.app200513.Audio19591.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        if (this.audioCacheServiceReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev27966.app200513.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
        }

        // Until the service connection arrives, audioService may be null and the controls show the
        // idle state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (this.playlistIsExpandable && !Audio19591_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A binding that is still starting is unbound too, since bindService was already called
        // for it.
        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheServiceBound)
        {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            // Cleared so cache actions fall back to starting the cache service with intents until
            // it is bound again.
            this.cacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // The paused time stops blinking; the next service connection starts it again.
        stopBlinking();
        // The views are cleared so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch: the controls' background is only changed when a color arrives, while
        // the icon colors are applied either way.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Runs on each bind: the idle or playing controls are refreshed and blinking resumes
            // for a paused track of this list.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && blinkHelper != null) {
                blinkHelper.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one takes this screen's list. A service
                // playing the same list is adopted as the screen's list, so index and state
                // changes made by the service show here directly. A service playing another list
                // is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Pending auto play runs here for the case where refreshList ran before the
                // service was bound; unlike refreshList, it does not check what the service is
                // doing.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn because getShuffleMode and getRepeatMode can now fall
            // back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it, before the first sync runs.
            cacheService.select("audio_cache.dat");
            cacheService.mergeAndDelete("Audio19591_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheBinder = null;
        }
    };

    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service is playing, so the updates
            // stop on pause and refreshPlaybackUi starts them again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static boolean enabled = true;
    private static MivorioActivity.ThemeHelper themeChecker = new MivorioActivity.ThemeHelper();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's text, restored when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The track info fields feed onPrepareDialog for dialog 2 and are kept in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is pending between the menu choice and onPrepareDialog; cleared by
     * resetTrackInfo.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * A live-stream uri equal to this skips the stream info fetch in onPrepareDialog; it is kept
     * in the instance state.
     */
    volatile String lastBadUrl;
    private boolean playlistIsExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The screen's playlist; after the service connection it can be the same object as the
     * service's.
     */
    private Playlist playlist;
    private CacheBinding cacheBinder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks up the app name resource.
     */
    int appNameResId = -1;
    /**
     * -1 when no ringtone, notification or alarm request is pending; otherwise the permission type
     * 1 to 3 and the row it applies to.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set by the connection; serviceStarting from bindService until onStop, so
     * either one stops onStart from binding again.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to play once both the list and the service are ready; -1 when none.
     */
    private int autoPlayTrackIndex = -1;
}
