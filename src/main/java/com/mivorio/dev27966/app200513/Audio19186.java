/*
 * Runs one audio playlist screen. It builds the track list, or asks a playlist manager service for
 * it, shows it in a RecyclerView, and drives a bound AudioService and AudioCacheService from
 * buttons, options and per-track context menus. The playlist field is the shared state: it goes to
 * the adapter, to the audio service when that service holds no list or the same one, and to a
 * background CacheSyncTask. onCreate obtains the list, onStart binds both services and registers
 * local-broadcast receivers that keep the controls in step, and onStop saves, cancels, unbinds and
 * unregisters. Setting a sound passes permission steps first, and track info comes from background
 * tasks into managed dialogs.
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
 * The screen implements the row callbacks of PlaylistAdapter itself. A tap on a row reaches
 * onTrackSelected and a long press builds its menu in onCreateTrackContextMenu, while the
 * transport and mode buttons all share the single onClick below.
 */
public class Audio19186 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Name given to every playlist this screen builds. It is also the asset folder used for
     * bundled files when a track info lookup runs before any playlist exists.
     */
    private static final String PLAYLIST_NAME = "Audio19186/playlist_2";

    /**
     * Shared-preferences file that holds the shuffle and repeat mode names. List scroll and player
     * state go to the activity's own getPreferences store instead.
     */
    private static final String PREFS_FILE = "com.mivorio.dev27966.app200513.AudioActivity";
    /**
     * File name passed to the playlist manager with every load, save and expand request, so all
     * three work on the same stored playlist.
     */
    private static final String AUDIO_SETTINGS_FILE = "Audio19186_playlist.json";
    /**
     * Keys written by saveListPosition. restoreListPosition reads the list index back to scroll
     * the list.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYLIST_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Both mode keys store enum constant names, which loadShufflePref and loadRepeatPref turn back
     * into constants with valueOf.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Extras put on intents to the audio and cache services: the track position, the player type,
     * and the uri of the item to download.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev27966.app200513.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev27966.app200513.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev27966.app200513.extra.FROM_URI";
    private static final String EXTRA_FILENAME = "com.mivorio.dev27966.app200513.PlaylistManager.extra.FILENAME";
    /**
     * Action sent to AudioCacheService while it is not bound, so a download can still be queued by
     * intent.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev27966.app200513.AudioCache.action.DOWNLOAD";

    /**
     * Local broadcasts from the audio service. onStart registers AudioServiceReceiver for all
     * five.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev27966.app200513.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev27966.app200513.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev27966.app200513.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev27966.app200513.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_AUDIO_ERROR = "com.mivorio.dev27966.app200513.broadcast.ERROR";

    /**
     * Results from SetRingtoneService, registered for SetRingtoneReceiver in onStart.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev27966.app200513.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev27966.app200513.SetRingtoneService.ERROR";

    /**
     * Replies from the playlist manager to load, save and expand requests, all handled by
     * PlaylistManagerReceiver.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.broadcast.ERROR";

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * From API 23 on, changing ringtone settings needs the user-granted write-settings permission,
     * checked with Settings.System.canWrite. On older versions that permission comes with the
     * install, so the method returns true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending set-as request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Second permission step of a set-as request, where type 1 is ringtone, 2 notification and 3
     * alarm. The type and track position are stored in permRequestCode and permRequestTrack first,
     * so the rationale dialog or the permission result can finish the same request later. The type
     * doubles as the permission request code, which lets onRequestPermissionsResult pick the sound
     * type from requestCode alone.
     */
    private void setAsWithPermission(final int type, final int position)
    {
        permRequestCode = type;
        permRequestTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The user refused before, so an explanation dialog comes first. Only its OK button
            // actually asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is the type, so the result arrives with request
                                // code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio19186.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending request so a
                                // later return from settings cannot replay it.
                                permRequestCode = -1;
                                permRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the dialog with back or an outside touch drops the pending
                        // request the same way.
                        permRequestCode = -1;
                        permRequestTrack = -1;
                    }
                };
                showConfirmDialog(getString(
                        R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // No explanation is needed, so the permission is asked for at once, with the type
                // as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // The permission is already held, so the sound is set now. A type outside 1 to 3 sets
            // nothing.
            switch (type)
            {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is complete, so both pending markers return to -1.
            permRequestCode = -1;
            permRequestTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    //region fields

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable asks it
     * with the theme key "material".
     */
    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

    /**
     * -1 marks the app-name resource as not yet looked up. onCreate resolves it once, and both
     * share actions use it for their fallback text.
     */
    private int appNameResId = -1;

    /**
     * Pending set-as request: the group type and the track position, -1 when none. They survive
     * the rationale dialog, the system settings screen and the permission callback, and the
     * cancel, refusal and completion paths reset both to -1.
     */
    private int permRequestCode = -1;
    private int permRequestTrack = -1;

    /**
     * Looked up lazily. updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The seek bar is dropped in onStop and found again by updatePlaybackUi or by the Stopped
     * broadcast.
     */
    private SeekBar    seekBar;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a new title may
     * replace it.
     */
    private String     statusText;
    private TextView   trackTitleView;
    private TextView   currentTimeView;
    private TextView   totalTimeView;
    /**
     * One toast, reused by showToast for every message.
     */
    private Toast      toast          = null;

    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean    refreshNeeded;

    /**
     * Tint for play, pause, skip, title and times; the shuffle and repeat indicators use
     * inactiveColor when off. Both start with this literal until applyThemeColors replaces them
     * from the toolbar theme or the swatch.
     */
    private int controlColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop, and the null checks in both methods rely on that.
     */
    private LocalBroadcastManager        broadcastManager;
    private AudioServiceReceiver         audioServiceReceiver;
    private SetRingtoneReceiver          setRingtoneReceiver;
    private PlaylistManagerReceiver      playlistManagerReceiver;
    private AudioCacheServiceReceiver    audioCacheServiceReceiver;

    /**
     * True when refresh progress was requested before the refresh menu item existed.
     * onCreateOptionsMenu then expands the item, and the flag is saved across recreation.
     */
    private boolean progressActive;
    /**
     * Null whenever the refresh item was removed from the menu, in which case showRefreshAction
     * only records the request.
     */
    private MenuItem   refreshMenuItem;
    private AudioService  audioService;
    /**
     * serviceBound turns true when the connection arrives. bindRequested turns true as soon as
     * bindService is called, so onStart and playTrackAt do not bind twice while a connection is
     * pending; onStop clears both after unbinding.
     */
    private boolean       serviceBound = false;
    private boolean       bindRequested = false;
    /**
     * Connection to AudioService. When it connects, the controls are refreshed and the code
     * settles which playlist object the service and this screen share.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service object. get() can return null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused track of this playlist makes the elapsed time blink, as the Paused
            // broadcast would.
            if (audioService != null
                && isServiceTrackActive()
                && (audioService.getState() == AudioService.PlayerState.Paused))
            {
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }

            // Playlist handover. A service with no list or an empty one takes this screen's list.
            // A service already holding the same list keeps it, and this screen and its adapter
            // switch to the service's object, so the current index and state are shared.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Hand the initial playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // A service playing a different list keeps that list. This screen keeps its
                    // own, and isServiceTrackActive stays false.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track index from the launch intent wins over a pending refresh. Both are
                // consumed, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                }
                else
                {
                    if (playlistRefreshPending)
                    {
                        playTrackAt(0);
                        playlistRefreshPending = false;
                    }
                }
            }

            // Re-applied here because the stored preferences, or the service's list, decide the
            // modes once the service is there.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops. bindRequested stays set, so onStart does not bind again before
            // onStop has unbound.
            serviceBound = false;
        }
    };

    /**
     * Set from bindService's return value in onStart and again when the connection arrives. onStop
     * unbinds when it is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection to AudioCacheService. Once connected, the cache menu actions call the service
     * directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Both calls come before startCacheSync, so the sync task reads the cache as they
            // leave it.
            audioCacheService.select("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio19186_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // pendingLoad is cleared together with the binding.
            pendingLoad = null;
        }
    };

    private boolean       timeBlinkVisible = false;
    /**
     * Each tick flips the elapsed-time text between visible and invisible; timeBlinkVisible holds
     * the state the next tick applies. Ticks do nothing until currentTimeView has been looked up.
     */
    private Blinker       blinkController   = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * When set, a service connection or a playlist refresh starts track 0 if the service is idle,
     * then clears the flag.
     */
    private boolean       playlistRefreshPending;
    /**
     * Created with the activity, so it posts onto the thread that constructs it, the main thread.
     * Track info results are posted through it.
     */
    private final Handler handler            = new Handler();
    /**
     * Moves the seek bar and the elapsed time once a second while the service plays. A position of
     * -1 means none is known: the bar shows its minimum, because SeekBar clamps progress to the
     * range 0 to max, and the text reads 0:00.
     */
    private Runnable      progressUpdater    = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTimeVal(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Re-posts itself only while playing, so a pause or stop ends the loop.
                // updatePlaybackUi starts it again.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Content view of the track info dialog (id 2), created in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View       trackInfoView;
    /**
     * Scroll offset of that dialog. It is saved in onSaveInstanceState while the dialog shows and
     * reapplied after layout in onPrepareDialog.
     */
    int        trackInfoScrollY;
    /**
     * Text of the info dialog's sections; a null or empty value hides its section. All of them are
     * saved and restored with the instance state.
     */
    String     trackInfoTitle;
    String     trackInfoAlbum;
    String     trackInfoArtist;
    String     trackInfoYear;
    String     trackInfoShoutcast;
    String     trackInfoDescription;
    /**
     * Item whose info lookup is underway. It is saved as a parcelable, so a recreated screen
     * forces a fresh playlist load (max age 0) and dialog 3 can restart the lookup.
     */
    AudioItem  pendingItem;
    /**
     * The running info task. It is cancelled by the progress dialog's cancel and in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * A live stream whose uri equals this value skips the network lookup in onPrepareDialog.
     * volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist comes through the manager (load, then expand) rather than straight
     * from the resource arrays. It drives the save on stop, the reload on restart and the refresh
     * menu item.
     */
    private boolean playlistExpandable;

    /**
     * True while the track info dialog is up; the dialog's OK and cancel clear it. A saved true
     * makes the recreated screen load its list with max age 0.
     */
    boolean showingTrackInfo;

    /**
     * Track to start once the service and the playlist are ready, taken from the launch intent's
     * AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * The screen's list. It may be the very object the service holds, in which case changes to it
     * reach the service directly.
     */
    private Playlist             playlist;
    /**
     * Cleared together with the cache binding.
     */
    private CacheBinding         pendingLoad;
    /**
     * Latest cache sync task. It is cancelled before a new one starts and in onStop.
     */
    private CacheSyncTask        cacheTask;
    /**
     * Set while the activity retains state for a configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int lastRotationValue = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Switches for the share menu entry and for the context-menu entries. onContextItemSelected
     * checks them again before acting.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * Background colour for the media controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    //endregion

    private static String getEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Positions and durations from the service and from the seek bar are turned into display text
     * here.
     */
    private static String formatTimeVal(int time)
    {
        return TimeFormatter.format(time);
    }

    /**
     * Row tap. A negative position, such as RecyclerView.NO_POSITION (-1) for a row being removed,
     * is ignored.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position and its group id the action, and
     * onContextItemSelected reads both back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info,
     * 11 to 19 cache and player actions. With no playlist or an invalid position nothing is added.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone radio, and isPhoneDevice also
        // answers yes when it cannot tell.
        if (ringtoneEnabled && isPhoneDevice())
        {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }

        if (item != null)
        {
            // Cache and player entries need an item, to read its uri and type.
            addCacheMenuItems(menu, position, item);
        }
    }

    /**
     * Adds the cache and player actions that onContextItemSelected handles (groups 11 to 19) that
     * apply to the item: its cache state comes from the bound cache service (none while unbound),
     * its player state from the service when it is the service's current track of this list.
     */
    private void addCacheMenuItems(ContextMenu menu, int position, AudioItem item)
    {
        CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
        // A queued or running download counts as downloading; such an item gets Cancel instead of
        // the two download entries.
        boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        // Example: a cacheable, non-live item that is neither cached nor queued gets Download and
        // play, and Download. A live stream gets neither.
        if (item.isCacheable() && !item.type.isLiveStream() && !cacheItem.cached && !downloading)
        {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        if (downloading && audioCacheService != null)
        {
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }

        // The row counts as stopped unless it is the service's current track in this same list.
        // Example: if the service is paused on this list's current row, that row gets Resume, Stop
        // and Restart, and every other row gets Play only.
        AudioService.PlayerState state = AudioService.PlayerState.Stopped;
        if (isServiceTrackActive() && playlist.isCurrentIndex(position))
        {
            state = audioService.getState();
        }
        if (state == AudioService.PlayerState.Stopped)
        {
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        else if (state == AudioService.PlayerState.Paused)
        {
            menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
        }
        else if (state == AudioService.PlayerState.Playing)
        {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.PlayerState.Stopped)
        {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Paused)
        {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        }

        // Only a cached file can be deleted.
        if (cacheItem.cached)
        {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Applies the mode to this screen's list, then to the service's list, the indicator and the
     * stored preference, in that order. Switching to SHUFFLE reorders this list. The service's
     * list is reordered only when there is no screen list or its order differs from it, so a
     * shared or already matching order is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so the next getShuffleMode reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; the shuffle button passes a message.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins. loadShufflePref returns null only when there is no preferences
     * object, because its default is the SEQUENTIAL name, so the playlist, the service and finally
     * SEQUENTIAL are fallbacks for that case only.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as setShuffleMode: the service, then the screen's list, the indicator, the
     * preference and the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Same precedence as getShuffleMode, with OFF as the stored default and as the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() <= 0)
        {
            return;
        }

        // Reuse a single toast so repeated taps replace the text
        if (toast == null)
        {
            // Created once with empty text. Later calls only change the text, so repeated taps
            // replace the message instead of queueing new toasts.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The list goes to the manager through its static slot before the SAVE intent starts, so the
     * service finds it when it handles the intent. The manager answers with the PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.action.SAVE",
                null, this, Audio19186_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, AUDIO_SETTINGS_FILE);

        Audio19186_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty list shell that carries the name, source, modes and id, and puts it in the
     * manager's slot. The manager is then asked to fill it from the four resource arrays and save
     * it afterwards. The reply is PLAYLIST_EXPANDED or ERROR, and the refresh progress shows until
     * it arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio19186_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio19186_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio19186_track_files);
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio19186_track_titles);
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio19186_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio19186_track_types);
        intent.putExtra(EXTRA_FILENAME, AUDIO_SETTINGS_FILE);
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the stored playlist file. The reply is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist. Callers pass 86,400,000 ms (24
     * × 60 × 60 × 1000) as the max age, or 0 when track info must be fresh.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.mivorio.dev27966.app200513.Audio19186.PlaylistManager.action.LOAD",
                null, this, Audio19186_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, AUDIO_SETTINGS_FILE);
        intent.putExtra("com.mivorio.dev27966.app200513.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Remembers the first fully visible row. If no row is fully visible, or the list is empty, the
     * result is NO_POSITION, which is stored as 0.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
        {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
        {
            return;
        }

        editor.putInt(LIST_INDEX_KEY, index);

        // The player state name and the current index are stored only when a playlist exists.
        if (playlist != null)
        {
            editor.putString(PLAYLIST_STATE_KEY, playlist.playerState.name());
            editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * Scrolls to the stored row, or to row 0 when nothing was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }

        int index = prefs.getInt(LIST_INDEX_KEY, 0);

        if (layoutManager != null)
        {
            layoutManager.scrollToPosition(index);
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    }

    /**
     * A stored name that is not a constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShufflePref()
    {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
        {
            String shuffleName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref()
    {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode repeat = null;
        if (prefs != null)
        {
            String repeatName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatName);
        }
        return repeat;
    }

    /**
     * Marks the position as current, then starts it only when the adapter yields an item and the
     * service is bound. In that case the service gets this list, its error count and auto-resume
     * are reset, and a play intent carries the index. Without a service only the current index
     * changes.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // playTrackAt can run before the connection arrives. Binding here lets
            // onServiceConnected refresh the controls; when already bound they are refreshed at
            // once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and a phone when the type is ringtone. Each failure shows a toast and stops.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsRingtone(int position, int type)
    {
        if (!isStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSetAsTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSetAsTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneDevice()
                && (type == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev27966.app200513.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev27966.app200513.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev27966.app200513.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, and setAsRingtone passes only the three types.
     */
    private String getSetAsTypeName(int type)
    {
        int resourceId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String typeName = getString(resourceId);
        return typeName;
    }

    /**
     * True only in the MEDIA_MOUNTED state, so read-only or removed storage counts as not mounted.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
    }

    /**
     * Treats a missing telephony service as a phone, so only a device reporting PHONE_TYPE_NONE is
     * excluded.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager
            = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null)
            || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Runs on the sync task's thread. It needs a bound cache service and a non-empty name, and
     * checks that a file exists at the path the service gives.
     */
    private boolean isCachedFileValid(String fileName)
    {
        return audioCacheService != null
            && fileName != null
            && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Creates the adapter on the first call, or gives the existing one the new list. It then
     * restores the scroll position, starts a cache sync and handles pending playback. It needs
     * recyclerView, so it does nothing before onCreate has set it.
     */
    private void refreshPlaylistList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            final PlaylistAdapter.OnTrackClickListener trackClickListener = this;
            final PlaylistAdapter.OnTrackMenuListener trackMenuListener = this;
            recyclerView.setAdapter(new PlaylistAdapter(this, trackClickListener, trackMenuListener, playlist,
                    R.layout.audio_list_row_audio19186));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null)
        {
            // Starts the requested track only when the service is stopped, or paused on a
            // different list, so a track the user is hearing is not interrupted. Example:
            // AutoPlayTrack 2 while the service plays this list leaves playback alone. Either way
            // the request is consumed.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (playlistRefreshPending)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // Nothing is pending, so the method returns without touching the flag.
                return;
            }

            playlistRefreshPending = false;
        }
    }

    /**
     * A colour of -1 means the tint comes from the toolbar theme's primary colour; with no such
     * theme the previous controlColor stays. inactiveColor is the theme's secondary text colour
     * for controlColor, or controlColor itself without a theme. Then each control in the media bar
     * is tinted.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtil.getPrimaryColor(ThemeUtil.getThemedContext(this, themeId));
                controlColor = color;
            }
        }
        else
        {
            controlColor = color;
        }

        inactiveColor = controlColor;
        int themeId = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtil.getSecondaryTextColor(
                    ThemeUtil.getThemedContext(this, themeId), controlColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(controlColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(controlColor);
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of screens that can act as this screen's parent, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Type and title strings that the base class reports for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio19186_activity_title);
    }

    /**
     * Layout inflated during the base class's setup.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Return from the system write-settings screen. If the permission is now held and a request is
     * pending, the request goes on to the storage-permission step; otherwise it is dropped. Other
     * request codes pass to the superclass untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings())
                {
                    if ((permRequestCode != -1) && (permRequestTrack != -1))
                    {
                        setAsWithPermission(permRequestCode, permRequestTrack);
                    }
                }
                else
                {
                    permRequestCode = -1;
                    permRequestTrack = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the set-as types chosen in setAsWithPermission. A grant runs the
     * matching set for the stored track, and a refusal does nothing. Every code, including those
     * passed to the superclass, clears the pending request afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permRequestCode = -1;
        permRequestTrack = -1;
    }

    /**
     * The empty body replaces the superclass behaviour for this callback.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets up views and listeners, restores the saved state, then obtains the playlist. An
     * expandable list goes through the manager, any other list is built straight from the resource
     * arrays, and when the manager is already busy the screen waits for it. Binding and receivers
     * wait for onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio19186_activity_title);

        // The media controls stub is inflated here. With NO_ID the inflated root keeps its own id
        // from the layout, which the lookups below need.
        final ViewStub mediaControls = (ViewStub) findViewById(R.id.music_controls);
        if (mediaControls != null)
        {
            mediaControls.setLayoutResource(R.layout.music_controls);
            mediaControls.setInflatedId(View.NO_ID);
            View inflated = mediaControls.inflate();
            if (inflated == null)
            {
                mediaControls.setVisibility(View.GONE);
            }
        }

        // The buttons may already be set, so each is looked up only when missing, and a view that
        // is not found simply gets no listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is required; later code uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppNameUtil.getNameResId(this);
        }

        boolean isMetadataUpdate = false;
        // Restores the track info dialog state, the last title, the refresh flags and the
        // expandable flag. A showing dialog or a pending lookup marks this as a metadata update,
        // which forces a fresh load below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isMetadataUpdate = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                isMetadataUpdate = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so rotation does not replay the auto-play request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here, so playback starts only from autoPlayTrack or from an explicit request.
        playlistRefreshPending = false;

        // The manager is idle, so the resource arrays decide whether the list must be expanded.
        // Expandable lists are loaded through the manager; any other list is built here from the
        // arrays and shown at once.
        if (!Audio19186_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio19186_track_types,
                    R.array.Audio19186_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 24 × 60 × 60 × 1000 = 86,400,000, which fits in int before it is widened to
                // long. 0 asks for a fresh list when track info is involved.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || isMetadataUpdate)
                {
                    maxAgeMillis = 0;
                }
                requestPlaylistLoad(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistBuilder builder
                        = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_NAME;
                Playlist.PlaylistBuilder itemsBuilder = builder.setPlaylistItems(this,
                        R.array.Audio19186_track_files, R.array.Audio19186_track_titles,
                        R.array.Audio19186_track_descriptions, R.array.Audio19186_track_types);
                itemsBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                itemsBuilder.shuffleMode = getShuffleMode();
                itemsBuilder.repeatMode = getRepeatMode();
                itemsBuilder.id = getClass().getName();
                this.playlist = itemsBuilder.build();
                refreshPlaylistList();
            }
        }
        else
        {
            // The manager is busy with this list, so no new request is made. A fresh start still
            // works out expandability for the refresh menu, while a restart keeps the restored
            // values. An expansion in progress shows its progress.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio19186_track_types,
                        R.array.Audio19186_track_files);
                refreshNeeded = playlistExpandable;
            }

            boolean isRefreshing = Audio19186_PlaylistManager.isExpanding(this);
            if (isRefreshing)
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        final Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotationValue = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Inflates the options. The share entry is pinned to the action bar or removed, and the
     * refresh entry is kept only when refreshNeeded is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed is shown now that the item exists.
            if (progressActive)
            {
                showRefreshAction();
            }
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
     * Cancels a running info task and drops the references to the pending item and to the service
     * before the superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info
     * loads. Each is built once and reused until removeDialog, and onPrepareDialog fills it on
     * each show.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // OK and cancel both clear showingTrackInfo, so a later save does not
                        // record the dialog as open.
                        Audio19186.this.showingTrackInfo = false;
                    }
                 })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio19186.this.showingTrackInfo = false;
                    }
                })
                .create();

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the lookup, drops the pending item and removes the dialog, so the
            // next request builds a new one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        Audio19186.this.removeDialog(3);
                    }
                }
            });
            return progressDialog;

        default:
            break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Checks the submenu entries that match the current modes, read through getShuffleMode and
     * getRepeatMode. Any shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem mode;
        SubMenu submenu;
        Playlist.ShuffleMode shuffleMode;
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            submenu = shuffleModeItem.getSubMenu();
            if (submenu != null)
            {
                shuffleMode = getShuffleMode();
                int menuId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    menuId = R.id.shuffle_mode_off;
                }
                else
                {
                    menuId = R.id.shuffle_mode_on;
                }
                mode = submenu.findItem(menuId);
                if (mode != null)
                {
                    mode.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            submenu = repeatModeItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode)
                {
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                mode = submenu.findItem(menuId);
                if (mode != null)
                {
                    mode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Options menu actions. The repeat entries act only when a playlist exists, and unhandled
     * items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Refresh stores the scroll position first, then rebuilds the list from the resource
        // arrays through the manager.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else
            {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else
            {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else
            {
                handled = false;
            }
            break;
        // Builds the share text. While the service has a prepared track, the text is its
        // now-playing text (unless that is the no_track text) plus the item's shareable uri,
        // joined by a space. Otherwise it uses the playlist's current item through
        // buildNowPlayingText, and failing both, the app name in the listening_to format. Example:
        // title "Song" and shareable uri "u" give the listening_to text for Song, a space, then u.
        case R.id.share:
            {
                String msg = "";
                if ((audioService != null) && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null
                            && audioItem.hasShareableUri())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                }
                else if (playlist != null
                        && playlist.getCurrentIndex() != -1)
                {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, AppNameUtil.getName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        // Stop sends the service's stop action when the service is bound.
        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }

        if (handled)
        {
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    //region context menu handling

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        // The item id is the row position set in onCreateTrackContextMenu, and the group id
        // selects the action.
        final int position = menuItem.getItemId();

        // An item id of -1 is not one of this screen's entries.
        if (position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
            // Set-as runs in two steps. The write-settings permission comes first, through the
            // system screen when it is missing, then the storage permission in
            // setAsWithPermission. A disabled type does nothing.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares one row's item text. With no playlist or no item, an error toast shows and
            // nothing is sent.
            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null)
                        {
                            String msg = buildNowPlayingText(item);
                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to, AppNameUtil.getName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Download and play. A play intent for this position, carrying the playlist id, the
            // manager's action prefix, the title and a pending reload intent, is wrapped as a
            // PendingIntent. It is handed with the uri to the cache service, directly when bound
            // or in a DOWNLOAD intent when not. Live streams and non-cacheable items are skipped.
            case 11:
                if (this.playlist != null)
                {
                    final AudioItem item = this.playlist.getItem(position);
                    if (item != null
                            && item.isCacheable()
                            && !item.type.isLiveStream())
                    {
                        // Fresh request codes from IdGenerator keep these PendingIntents apart.
                        // Two PendingIntents with the same code and equal intents are the same
                        // object, and extras do not count toward that equality.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String itemTitle = item.title;

                        Intent intent = new Intent(
                                "com.mivorio.dev27966.app200513.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, position);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null)
                        {
                            intent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev27966.app200513.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio19186_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev27966.app200513.extra.TITLE", itemTitle);
                        }

                        // A separate PendingIntent for the manager's load intent travels inside
                        // the play intent.
                        Intent loadIntent = Audio19186_PlaylistManager.buildLoadIntent(
                                this, AUDIO_SETTINGS_FILE);

                        PendingIntent loadPendingIntent
                                = PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0);
                        intent.putExtra(
                                "com.mivorio.dev27966.app200513.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        PendingIntent startPlayingIntent
                                = PendingIntent.getService(
                                this,
                                requestId,
                                intent,
                                0);
                        if (startPlayingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(
                                        item.uri,
                                        false,
                                        true,
                                        startPlayingIntent);
                            }
                            else
                            {
                                Intent serviceIntent =
                                    new Intent(ACTION_CACHE_DOWNLOAD,
                                            null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(EXTRA_FROM_URI, item.uri);
                                serviceIntent.putExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY_INTENT",
                                        startPlayingIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only. It uses the same routing, the bound service or a DOWNLOAD intent,
            // here with AUTOPLAY false.
            case 12:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null
                            && item.isCacheable()
                            && !item.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            serviceIntent.putExtra("com.mivorio.dev27966.app200513.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else
                        {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;

            // Cancel needs the bound service, and the menu offers it only then.
            case 13:
                if (this.playlist != null && audioCacheService != null)
                {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Play and Resume both go through playTrackAt, which resends the play intent for the
            // position.
            case 14:
            case 15:
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and Stop act only on the service's current track of this same list; other rows
            // are ignored.
            case 16:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Restart. On the current track of this list it seeks to 0 and resets the track's
            // cached progress. On any other row it only resets the cached progress, which needs
            // the bound cache. Rows redraw when anything changed.
            case 18:
                if (audioService != null
                        && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly when the service is bound or by a DELETE intent
            // when not.
            case 19:
                if (this.playlist != null)
                {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent =
                                    new Intent("com.mivorio.dev27966.app200513.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteCache(selectedItem.uri);
                        }
                    }
                }
                break;

            // Track info records the item and shows the progress dialog; onPrepareDialog for
            // dialog 3 then starts the lookup.
            case 6:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null)
                    {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * First set-as step when write-settings is missing. It stores the pending request and, on OK,
     * opens the system screen for this package. The return lands in onActivityResult with
     * WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(
            final int contextMenuGroup,
            final int contextMenuItem)
    {
        permRequestCode = contextMenuGroup;
        permRequestTrack = contextMenuItem;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev27966.app200513"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permRequestCode = -1;
                        permRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permRequestCode = -1;
                permRequestTrack = -1;
            }
        };
        showConfirmDialog(getString(
                R.string.write_settings_permission_request), listener, cancelListener);
    }

    //endregion

    //region service receivers

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the controls from audio service broadcasts, but only while the service plays
         * this screen's list; broadcasts about another list are dropped.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if (!isServiceTrackActive())
            {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action))
            {
                String stateString = intent.getStringExtra(
                        "com.mivorio.dev27966.app200513.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                AudioService.PlayerState state;
                // A null or unknown state name makes valueOf throw, NullPointerException for null
                // and IllegalArgumentException otherwise.
                state = AudioService.PlayerState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the coming title and the pause button, stops the blink and
                    // resets the position to 0.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the position, shows play, stops the blink, and clears the
                    // title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes everything, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows play and makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // The rows redraw on any state change, so their play state matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action))
            {
                // Seek position updates need the seek bar; until it has been found they are
                // skipped.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev27966.app200513.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String timeString = formatTimeVal(position);
                    setCurrentTimeText(timeString);
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev27966.app200513.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text that arrives while the service is stopped blanks
                // the title, unless the title already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if (!BROADCAST_TRACK_CHANGED.equals(action)
                    && BROADCAST_AUDIO_ERROR.equals(action))
            {
                // Track changes need nothing here; an error message replaces the title.
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev27966.app200513.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. With this list
     * active it enables seeking, sets the maximum to the duration and the position when prepared,
     * and starts the progress loop while playing. Otherwise it resets everything to zero and
     * no_track.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService != null
            && isServiceTrackActive())
        {
            seekBar.setEnabled(true);

            if (audioService.isPrepared())
            {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // The title is taken from the service only when no view is cached, none was set,
                // or it reads no_track, so an error message or a restored title is not
                // overwritten.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                String timeString;
                // -1 means no known position; it shows as 0:00 and the bar at 0, and a -1 duration
                // likewise shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    timeString = formatTimeVal(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);

                duration = audioService.getDuration();
                if (duration != -1)
                {
                    timeString = formatTimeVal(duration);
                }
                else
                {
                    timeString = "0:00";
                }
                setTotalTimeText(timeString);

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A drag seeks the service only while it plays this list; the time text follows the
            // thumb in either case.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(
                        final SeekBar seekBar,
                        final int progress,
                        final boolean fromUser)
                {
                    if (fromUser
                            && audioService != null)
                    {
                        if (isServiceTrackActive())
                        {
                            audioService.seekTo(progress);
                        }
                        String timeString = formatTimeVal(progress);
                        setCurrentTimeText(timeString);
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {}
            });

            // The buttons follow the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Not this list: seeking is disabled, the times are zeroed, play and no_track show,
            // the blink stops and the rows redraw.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Example: title "Song", album "LP", year "1999" gives "Song (LP, 1999)", then a space and the
     * URI when shareable, all inside the listening_to format. With no title the URI alone is used
     * and is not appended a second time; with neither, the text is empty.
     */
    private String buildNowPlayingText(final AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle == null || itemTitle.length() <= 0)
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
            else
            {
                text = itemTitle;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Other combinations follow the same pattern: artist "A" with year "1999" gives
                // "Song (A, 1999)", and the year alone gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                        {
                            text += ", ";
                            text += artist;
                        }

                        if (hasYear)
                        {
                            text += ", ";
                            text += year;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                        {
                            text += ", ";
                            text += year;
                        }
                    }
                    else
                    {
                        text += year;
                    }
                    text += ")";
                }

                if (item.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to format string; empty text stays empty.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    /**
     * True only when the service holds a list that isSameAs this screen's list. Every control path
     * uses it to decide whether to talk to the service.
     */
    private boolean isServiceTrackActive()
    {
        return (audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()));
    }

    //endregion

    //region audio cache service methods

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute. The task reads and writes the activity's fields
         * from a background thread.
         */
        Audio19186 activity;

        /**
         * Walks the playlist and brings each downloaded item's cache record in line with the cache
         * setting, the file on disk and the service's playback. It returns whether any record
         * changed. Each loop pass checks isCancelled, so a newer sync or onStop ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null
                && activity.audioCacheService != null)
            {
                boolean cacheWasEnabled = CachePreferences.isCacheEnabled();
                boolean isQueuedDownloadsEnabled = CachePreferences.isDownloadAllowed();
                // With the audio service present, play states are reconciled too; without it, only
                // pinning is.
                if (activity.audioService != null)
                {
                    boolean activePlaylist
                        = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item takes the place of its
                    // current item.
                    AudioItem activeItem = activePlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !this.isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean isActiveItem
                                = item.matches(activeItem);
                            if (activity.audioCacheService.isDownloaded(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached)
                                {
                                    // A pinned copy is released when caching is off or its file is
                                    // missing.
                                    if (!(cacheWasEnabled
                                            && activity.isCachedFileValid(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setPinned(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Downloaded but not pinned: the item is pinned when caching
                                    // is on and the file exists, otherwise its record is reset to
                                    // NONE. Both count as a change.
                                    if (cacheWasEnabled
                                            && activity.isCachedFileValid(cacheItem.fileName))
                                    {
                                        // Leave it in the cache
                                        activity.audioCacheService.setPinned(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(
                                                itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the snapshot taken before the changes
                                // above.
                                CacheItem.CacheState uiState = cacheItem.state;
                                // Queued downloads resume when downloading is allowed and the item
                                // can be cached.
                                if (isQueuedDownloadsEnabled
                                        && (uiState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable()
                                            && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((uiState == CacheItem.CacheState.PLAYING)
                                        || (uiState == CacheItem.CacheState.STREAMING))
                                {
                                    // Reset if not still active
                                    if (!activePlaylist
                                            || !isActiveItem)
                                    {
                                        activity.audioCacheService.setStatus(
                                                itemUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused, and each such write counts as a change.
                            if (activePlaylist && isActiveItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(
                                                itemUri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(
                                                itemUri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(
                                            itemUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service, only the pinning checks above run.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !this.isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isDownloaded(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached)
                                {
                                    if (!(cacheWasEnabled
                                            && activity.isCachedFileValid(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setPinned(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheWasEnabled
                                            && activity.isCachedFileValid(cacheItem.fileName))
                                    {
                                        // Leave it in the cache
                                        activity.audioCacheService.setPinned(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(
                                                itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so it can pass through the untyped AsyncTask result.
            return Boolean.valueOf(changed);
        }

        /**
         * Runs on the main thread and redraws the rows when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = (Boolean) result;
            if (!this.isCancelled()
                    && changed
                    && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Starts a CacheSyncTask (cancelling one still running) once both the cache service and the
     * playlist are there.
     */
    private void startCacheSync()
    {
        if (audioCacheService != null && playlist != null)
        {
            // cancel(true) also interrupts the old task's thread, and the old task stops at its
            // next isCancelled check.
            if (cacheTask != null)
            {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Redraws the rows when an item's cache state changes, so each row shows its item's state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    //endregion

    //region playlist manager receivers

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles manager replies. A loaded or expanded list replaces this screen's list, keeps
         * the current modes, is reconciled with the service and shown. A missing file leads to
         * expansion, and an expansion error hides the progress.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                // Decided against the old list before it is replaced: true when the service exists
                // and holds either no list or the same one. Example: a service playing another
                // list gives false, so that service keeps its list.
                boolean activePlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSameAs(playlist)));

                // The modes are read before the list is replaced, so they carry over to the new
                // one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio19186_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromManager(playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager.
                    savePlaylist();
                    // Only a service that was on this list gets the new object.
                    if (activePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();
                    // A paused track of this list blinks again after the refresh.
                    if ((audioService != null)
                        && isServiceTrackActive()
                        && (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // There is no stored list to load, so it is built from the resource arrays.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                boolean activePlaylist;
                if (audioService == null
                    || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    activePlaylist = false;
                }
                else
                {
                    activePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio19186_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromManager(playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (activePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The refresh progress ends whether or not a list arrived.
                hideRefreshAction();
            }
            else if (!BROADCAST_PLAYLIST_SAVED.equals(action)
                    && BROADCAST_PLAYLIST_ERROR.equals(action))
            {
                // Only ERROR_EXPANDING changes anything, by hiding the refresh progress. An
                // unknown status name makes valueOf throw.
                String status = intent.getStringExtra(
                        "com.mivorio.dev27966.app200513.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus
                        = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands the new list to the service while keeping the service's current track selected. If
         * the service's list is neither equivalent to this screen's list nor the same as the new
         * one, nothing is handed over. Otherwise the new list takes the service's player state.
         */
        private void setPlaylistFromManager(final Playlist playlistFromManager)
        {
            if (audioService == null || playlistFromManager == null)
            {
                return;
            }

            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.syncState();
                if (!serviceList.isEquivalent(playlist))
                {
                    if (!serviceList.isSameAs(playlistFromManager))
                    {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist
                    int currentIndex = serviceList.getCurrentIndex();
                    // Example: if index 4 of the service's list no longer holds the service's
                    // current item after a reorder, that item is searched for in the new list,
                    // first as an item and then by uri. A result of -1 leaves the new list's index
                    // unchanged.
                    if (currentIndex == -1
                        || !AudioItem.areSame(
                            serviceList.getItem(currentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            currentIndex = playlistFromManager.indexOf(currentTrack);
                            if (currentIndex == -1)
                            {
                                currentIndex = playlistFromManager
                                    .indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    if (playlistFromManager.isValidIndex(currentIndex))
                    {
                        playlistFromManager.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes over the service's player state, so the rows show it.
                playlistFromManager.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlistFromManager);
            audioService.errorCount = 0;
        }
    }

    //endregion

    //region set ringtone receiver

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action))
            {
            }
            else if (BROADCAST_RINGTONE_ERROR.equals(action))
            {
            }
        }
    }

    //endregion

    //region ui helpers

    private void showRefreshAction()
    {
        // Expands the refresh item's action view when it exists; otherwise progressActive
        // remembers the request for onCreateOptionsMenu.
        boolean startWhenReady = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        }

        progressActive = startWhenReady;
    }

    /**
     * Collapses the action view if present and drops any remembered request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Pause shows only when playing and when the service holds this list; in every other case play
     * shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isServiceTrackActive();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in inactiveColor. SHUFFLE keeps the current image and
     * tints it with controlColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null)
        {
            return;
        }

        int color;
        switch (mode)
        {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = controlColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. Only OFF is
     * tinted with inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator
                = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null)
        {
            return;
        }

        int color;
        switch (mode)
        {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = controlColor;
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
                color = controlColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * statusText is updated even when the view is missing, so the title survives until a view
     * exists and across recreation.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Views are found lazily, so these setters can run before the controls are inflated or after
     * onStop.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stops the blink and forces the text visible, since the blink may have left it hidden. When
     * no view has been found yet, nothing runs.
     */
    private void stopTimeBlink()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //endregion

    @Override
    public void onBackPressed()
    {
        // Plain back navigation through the superclass.
        super.onBackPressed();
    }

    //region click listener

    @Override
    public void onClick(final View view)
    {
        // Transport and mode buttons. Play, pause and stop need the bound service. Previous and
        // next move within this list when the service holds another list.
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play gives the service this list and starts at its current index, or at 0 when there
            // is no list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());

                int trackIndex = 0;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // With the service on this list, the service skips. Otherwise only the current row
            // moves, and nothing plays.
            if (isServiceTrackActive())
            {
                startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Treat as seek within list and set new current track
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isServiceTrackActive())
            {
                startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Treat as seek within list and set new current track
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            final String toastMessage;
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                toastMessage = getString(R.string.audio_shuffle_is_on);
                mode = Playlist.ShuffleMode.SHUFFLE;
            }
            else
            {
                toastMessage = getString(R.string.audio_shuffle_is_off);
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }

            setShuffleMode(mode, toastMessage);
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    //endregion

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position, player state and current index are stored on every pause.
        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being rebuilt for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Back from being stopped, an expandable list is refreshed according to the manager's stored
     * status: EXPANDED by expanding again, SAVED by loading with a 24-hour max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio19186_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onStart()
    {
        // Binds the audio and cache services once, registers the four receivers, then refreshes
        // the controls.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds without starting the service; the START action and player type 0 go with the bind
        // intent.
        if (!serviceBound
                && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev27966.app200513.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound while the screen is started; its connection starts the
        // CacheSyncTask and makes the cache actions act on it directly.
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(
                    "com.mivorio.dev27966.app200513.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start, and onStop unregisters it and nulls its
        // field.
        if (audioServiceReceiver == null)
        {
            final String[] actions =
            {
                BROADCAST_STATE_CHANGED,
                BROADCAST_NOW_PLAYING_TEXT_CHANGED,
                BROADCAST_POSITION_CHANGED,
                BROADCAST_TRACK_CHANGED,
                BROADCAST_AUDIO_ERROR
            };
            IntentFilter intentFilter = new IntentFilter();
            for (String action: actions)
            {
                intentFilter.addAction(action);
            }
            // An intent matches a filter only if every one of its categories is in the filter, so
            // the default category is added for intents that carry it.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final String[] actions =
                {
                    BROADCAST_RINGTONE_SET,
                    BROADCAST_RINGTONE_ERROR
                };
            IntentFilter setRingtoneFilter = new IntentFilter();
            for (String ringtoneAction : actions)
            {
                setRingtoneFilter.addAction(ringtoneAction);
            }
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final String[] actions =
            {
                BROADCAST_PLAYLIST_LOADED,
                BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_SAVED,
                BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_ERROR
            };
            IntentFilter playlistIntentFilter = new IntentFilter();
            for (String action: actions)
            {
                playlistIntentFilter.addAction(action);
            }
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter(
                    "com.mivorio.dev27966.app200513.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // The controls show the state of a service that is already bound, or the no_track state
        // before it connects.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        // Saves, cancels the sync, unbinds, unregisters and resets the controls, undoing onStart.
        super.onStop();

        // Saves only when the manager is not already saving or expanding this list.
        if (playlistExpandable
            && !Audio19186_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also unbinds when only a bind was requested, since bindService registered the connection
        // even before it arrived.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache actions fall back to intents once this reference is gone.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The paused time stops blinking; the next service connection starts it again.
        stopTimeBlink();
        // The views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is hidden while the screen is stopped.
        hideRefreshAction();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The keys written here match the reads in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the dialog only while it shows; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View outerScroll = trackInfoView.findViewById(R.id.scrollview);
            if (outerScroll != null)
            {
                trackInfoScrollY = outerScroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 covers artist, album, year, stream info and description. Each section shows its
        // heading, divider and text when its value is non-empty and hides all three otherwise, and
        // a missing title shows track_has_no_title.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText
                    = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String title;
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    else
                    {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }

                View artistHeading
                    = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider
                    = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText
                    = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading
                    = this.trackInfoView.findViewById(R.id.album_heading);
                View albumDivider
                    = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText
                    = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null)
                    {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null)
                    {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading
                    = this.trackInfoView.findViewById(R.id.year_heading);
                View yearDivider
                    = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText
                    = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null)
                    {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null)
                    {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading
                    = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider
                    = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText
                    = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null)
                    {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null)
                    {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading
                    = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider
                    = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText
                    = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null)
                    {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null)
                    {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView outerScroll
                            = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (outerScroll != null)
                        {
                            // Posted so the scroll runs after the dialog has laid out its content.
                            outerScroll.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            outerScroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the lookup for pendingItem. Live streams query stream info unless
            // their uri equals lastBadUrl, bundled assets are read from the asset file, and
            // anything else is fetched over HTTP. Results come back through the callbacks, which
            // end in showTrackInfo or post an error.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isDifferentFromLastUrl(item.uri))
                    {
                        pendingItem = item;
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio19186LoadCallback(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // The uri is the same as the last failed one, so the network is skipped and
                    // the info runnable is posted.
                    handler.post(new Audio19186TrackInfoRunnable(this, item));
                    return;
                }

                pendingItem = item;
                final TrackInfoCallback listener = new Audio19186TrackInfoCallback(this, item);
                // Bundled tracks are read from the app's assets. The playlist's asset folder (its
                // name while a restored dialog waits for the playlist to load), when set, prefixes
                // the file name; folder "audio" and uri "a.mp3" open "audio/a.mp3".
                if (item.isAsset())
                {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try
                    {
                        String fileSpec = item.uri;
                        String assets = playlist != null ? playlist.folder : PLAYLIST_NAME;
                        if (assets != null
                            && !"".equals(assets))
                        {
                            fileSpec = assets + "/" + fileSpec;
                        }
                        // openFd throws an IOException when the asset is missing or stored
                        // compressed. The lookup then ends and an error is posted.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileSpec)});
                    }
                    catch (final IOException afdEx)
                    {
                        afdEx.printStackTrace();
                        finishTrackInfoLookup();
                        if (handler != null)
                        {
                            handler.post(new Audio19186ErrorRunnable(this));
                        }
                    }
                    return;
                }

                final HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                metadataTask = httpTask;
                httpTask.execute(new String[]{item.uri});
                return;
            }

            // No pending item, as after a lookup that finished before recreation, posts the error
            // runnable.
            if (handler != null)
            {
                handler.post(new Audio19186ErrorRunnable(this));
            }
        }
    }

    /**
     * The lookup is over: no task or item is pending any more.
     */
    void finishTrackInfoLookup()
    {
        metadataTask = null;
        pendingItem = null;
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

    /**
     * A null uri counts as not different.
     */
    private boolean isDifferentFromLastUrl(final String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Ends the lookup, then on the main thread removes the progress dialog, fills the info fields
     * and shows dialog 2. Stream metadata adds its title under the item title, two line separators
     * below it, and a status block. Example: a non-zero status picks metadata_status_online,
     * followed by one line each for current and unique listeners, peak listeners, max listeners
     * and bitrate.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        finishTrackInfoLookup();

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Compared by identity with the shared empty metadata. Null or empty metadata
                    // shows only the item title and no stream section.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String format;
                        int formatId;
                        if (metadata.status != 0) {
                            formatId = R.string.metadata_status_online;
                        } else {
                            formatId = R.string.metadata_status_offline;
                        }
                        format = getString(formatId);
                        format += lineSep;
                        format += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        format += lineSep;
                        format += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        format += lineSep;
                        format += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        format += lineSep;
                        format += getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = format;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blank on this path, so their sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    refreshTrackInfoViews();

                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastUrl(item.uri);
                }
            });
        }
    }

    /**
     * A swatch other than -1 colours the media bar. The text colour then retints the controls, and
     * a text colour of -1 there means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null)
            {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
}
