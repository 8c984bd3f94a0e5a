/*
 * Plays one playlist through a single MediaPlayer as a started, bindable foreground service.
 * onStartCommand handles the commands. A PLAY for a playlist the service doesn't hold first sends
 * that playlist's load intent, then waits for onPlaylistLoaded to reach takePlaylist. playTrack
 * resets the player, sets its source and prepares it asynchronously, and onPrepared, onCompletion
 * and onError carry playback on from there. State, track and error changes go out as local
 * broadcasts through setState and send, and the static hooks reach the running service through
 * instance.
 */
package com.mivorio.dev27966.app200513;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it, in the foreground, with a notification that
 * reopens the screen that owns the playlist. Screens start it with its actions, bind it to read its
 * state and hear of changes through local broadcasts. Everything runs on the main thread.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from prepareAsync to onPrepared, and Stopped is also the state before the
     * first track.
     */
    public enum PlayerState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.mivorio.dev27966.app200513.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the managers' hooks.
     */
    private static AudioService instance;

    /**
     * The playback errors since a screen last set it to 0, which screens do when they hand over a
     * playlist.
     */
    public int errorCount;
    /**
     * Made once in onCreate and reused for every track through reset; released in onDestroy.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    /**
     * The track in the player, null while stopped.
     */
    private AudioItem currentItem;
    /**
     * The screens turn it off with every playlist they hand over; nothing here resumes playback by
     * itself.
     */
    private boolean autoResume;
    /**
     * A PLAY that names a playlist the service doesn't hold waits here for the playlist's manager
     * to load it, with the manager's load intent, which is sent once more after an expansion.
     */
    private String pendingPlaylistId;
    /**
     * The TRACK_INDEX of the waiting PLAY, played once takePlaylist receives its playlist.
     */
    private int pendingIndex;
    /**
     * Kept after the first send so that onPlaylistExpanded can send it once more and clear it.
     */
    private PendingIntent pendingLoad;

    /**
     * Called by a manager, on its worker thread, when it has loaded a playlist. Where it is the
     * playlist the service holds, the service takes it, keeping its current track.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        // Posting to the main looper moves the work off the manager's thread, so the playlist and
        // player are only touched on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (instance != null)
                {
                    instance.takePlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called by a manager, on its worker thread, with the playlist it has expanded from the shell
     * that the screen gave it, whose id it keeps; the screen hands the expanded playlist over
     * itself. Where a PLAY waits for that playlist, the service sends its load intent once more:
     * the manager takes it after the expansion and its save, and so loads the expanded playlist.
     */
    public static void onPlaylistExpanded(final Playlist shell)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Because of the id check, a PLAY that a newer command has replaced gets no second
                // load.
                if (instance != null && instance.pendingLoad != null
                        && TextUtils.equals(shell.id, instance.pendingPlaylistId))
                {
                    instance.sendLoad(instance.pendingLoad);
                    instance.pendingLoad = null;
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        player = new MediaPlayer();
        // The partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Notification channels exist only from Android O; on older versions the channel id given
        // to the builder goes unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy()
    {
        instance = null;
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * START only keeps the service started; the others are the player's commands.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        // A newer command replaces a PLAY that waits for its playlist.
        pendingPlaylistId = null;
        if (ACTION_PLAY.equals(action))
        {
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Example: the service holds playlist A, and PLAY names B with a load intent. B's load
            // is sent and the track waits for onPlaylistLoaded. A PLAY without an id or load
            // intent, or one for the held playlist, plays at once.
            if (id != null && load != null && (playlist == null || !id.equals(playlist.id)))
            {
                pendingPlaylistId = id;
                pendingIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
                pendingLoad = load;
                sendLoad(load);
            }
            else
            {
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0));
            }
        }
        else if (ACTION_PAUSE.equals(action) && state == PlayerState.Playing)
        {
            player.pause();
            setState(PlayerState.Paused);
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_PREV.equals(action) && playlist != null)
        {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
        else if (ACTION_NEXT.equals(action) && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
        {
            playTrack(playlist.getCurrentIndex());
        }
        // If the process is killed, the system does not recreate the service to redeliver a
        // command.
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * The playlist that the next commands play; the track in the player plays on.
     */
    public void setPlaylist(Playlist playlist)
    {
        // Only the field changes; the new playlist's current index is not set here.
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public PlayerState getState()
    {
        return state;
    }

    public boolean isPreparing()
    {
        return state == PlayerState.Preparing;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    /**
     * Whether the player holds a prepared track, playing or paused.
     */
    public boolean isPrepared()
    {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /**
     * Whether the track comes over the network rather than from the app's assets or the download
     * cache.
     */
    public boolean isStreaming()
    {
        // getDownloadedPath gives null unless the shared index pins the uri and its file exists. A
        // pinned item whose file was removed therefore counts as streaming.
        return currentItem != null && !currentItem.isAsset() && AudioCacheMap.getDownloadedPath(currentItem.uri) == null;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * The current track's title; empty while stopped.
     */
    public String getNowPlayingText()
    {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * In milliseconds; -1 without a prepared track.
     */
    public int getPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 without a prepared track, and as the player tells for a live stream.
     */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (isPrepared())
        {
            player.seekTo(position);
            // Screens learn the new position from this broadcast; the player completes the seek on
            // its own.
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        player.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end the playlist moves on by its modes, or playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // When there is no playlist or advance gives false, the service stops and leaves the
        // foreground.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_END))
        {
            playTrack(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion, which would advance to the next track.
        return true;
    }

    /**
     * Resumes the paused track when index is its own; otherwise plays the track at index.
     */
    private void play(int index)
    {
        // Example: paused on track 2, a PLAY for index 2 resumes where the track was. Index 3, or
        // any state other than Paused, starts track 3 from its beginning.
        if (state == PlayerState.Paused && playlist != null && AudioItem.areSame(currentItem, playlist.getItem(index)))
        {
            player.start();
            setState(PlayerState.Playing);
        }
        else
        {
            playTrack(index);
        }
    }

    /**
     * Prepares the playlist's track at index: a bundled file from the playlist's asset folder, or
     * the track's URL. Playback starts when the player is prepared.
     */
    private void playTrack(int index)
    {
        // When there is no playlist or getItem gives null, the state, track and notification stay
        // as they were.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null)
        {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // reset returns the player to idle from any state, and setDataSource needs the idle state.
        player.reset();
        try
        {
            if (item.isAsset())
            {
                AssetFileDescriptor file = getAssets().openFd(
                        TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
                try
                {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
                finally
                {
                    // The player no longer needs the descriptor once setDataSource returns, and
                    // the finally block also closes it when that call fails.
                    file.close();
                }
            }
            else
            {
                String downloaded = AudioCacheMap.getDownloadedPath(item.uri);
                // A pinned download plays from its file in the cache folder; otherwise the uri is
                // streamed.
                player.setDataSource(downloaded != null ? downloaded : item.uri);
            }
            // Preparation runs in the background and ends in onPrepared or onError.
            player.prepareAsync();
        }
        catch (IOException e)
        {
            // fail counts the error and stops, so no notification or TRACK_CHANGED goes out for
            // this track.
            fail();
            return;
        }
        // The playlist id serves as the class name of the screen to reopen, and the
        // fromNotification extra marks that launch.
        Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        // The fixed notification id and request code 0 with FLAG_UPDATE_CURRENT make each track
        // replace the previous notification and the intent it opens.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        // Preparing is set after the broadcasts; onPrepared later moves it to Playing.
        setState(PlayerState.Preparing);
    }

    /**
     * Ends playback and the foreground; the service ends once no screen is bound.
     */
    private void stop()
    {
        player.reset();
        // currentItem is cleared before the Stopped broadcast, so a screen that reads the service
        // then finds no track.
        currentItem = null;
        stopForeground(true);
        // stopSelf ends only the started state; while a screen is bound, the service and its
        // player stay alive.
        stopSelf();
        setState(PlayerState.Stopped);
    }

    /**
     * The current track can't be played: playback stops and the screens get the message.
     */
    private void fail()
    {
        errorCount++;
        // The message is built before stop, because stop clears currentItem and would leave the
        // title empty.
        String message = getString(R.string.error_playing_track, getNowPlayingText());
        stop();
        // ERROR goes out after the Stopped broadcast that stop sends.
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /**
     * Plays a playlist loaded by a manager that a PLAY waits for. Otherwise takes it where it is the
     * one held, selecting the current track in it: the track in the player, else the held
     * playlist's current track.
     */
    private void takePlaylist(Playlist loaded)
    {
        // A waiting PLAY takes priority: its playlist replaces the held one, and pendingIndex
        // plays even if another track is in the player.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id))
        {
            pendingPlaylistId = null;
            playlist = loaded;
            playTrack(pendingIndex);
            return;
        }
        if (!loaded.isSameAs(playlist))
        {
            return;
        }
        AudioItem track = currentItem != null ? currentItem : playlist.getCurrentItem();
        int index = loaded.indexOf(track);
        // When indexOf gives -1, the track is looked up by uri. If that fails too, the loaded
        // playlist keeps its own current index.
        if (index == -1 && track != null)
        {
            index = loaded.indexOfUri(track.uri);
        }
        if (loaded.isValidIndex(index))
        {
            loaded.setCurrentIndex(index);
        }
        // The player is not touched, so the track in it plays on under the new playlist.
        playlist = loaded;
    }

    private void setState(PlayerState state)
    {
        this.state = state;
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void send(Intent intent)
    {
        // Every broadcast carries category DEFAULT, so a receiver's filter must include that
        // category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void sendLoad(PendingIntent load)
    {
        try
        {
            // A canceled intent is only logged; pendingPlaylistId stays set.
            load.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            e.printStackTrace();
        }
    }
}
