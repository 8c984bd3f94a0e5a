/*
 * Runs SetRingtoneService end to end inside Robolectric. Each test builds the service's intent and
 * calls its handler synchronously on the test thread. It then drains the main looper and collects
 * the local broadcasts the service sent, by short action name. A fake MediaStore provider keeps
 * the inserted rows, so a test can follow the default sound URI to its row and to the copied file
 * that row names.
 */
package com.mivorio.dev27966.app200513;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Prefix shared by the service's broadcast actions and intent extras; run() strips it so tests
     * compare short names such as RINGTONE_SET.
     */
    private static final String P = "com.mivorio.dev27966.app200513.SetRingtoneService.";

    private final Application context = RuntimeEnvironment.getApplication();
    // Robolectric's own media provider models the scoped MediaStore, which refuses the DATA column
    // that a targetSdk 28 app writes; this one keeps what is inserted.
    private final Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);

    /**
     * Only insert does anything here: query gives a null cursor, and delete and update change
     * nothing and return 0, so reading rows back finds nothing.
     */
    public static class Media extends ContentProvider
    {
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // Ids are the row count plus one, so the first insert gets id 1. Nothing is ever
            // removed, so the count only grows and the same base URI never gets the same id twice.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            return null;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }

    /**
     * Returns the short names of the actions broadcast during one handling, in order; an empty
     * list means nothing was sent.
     */
    private List<String> run(AudioItem item, String folder, int type)
    {
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent that carries categories matches only a filter that lists all of them, so this
        // lets broadcasts tagged DEFAULT reach the receiver too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                actions.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder)
                .putExtra(P + "RINGTONE_TYPE", type);
        // Calls onHandleIntent directly on the created service, so the work runs on the test
        // thread and is finished by the next line instead of running on the IntentService worker.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-thread handler, so without idling here the
        // receiver would not have run and actions would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    @Test
    public void assetTrackBecomesTheDefaultAlarm() throws Exception
    {
        List<String> actions = run(new AudioItem("tone1.wav", "Tone 1", "", Playlist.TrackType.ASSET),
                "Audio19186/playlist_2", RingtoneManager.TYPE_ALARM);

        assertEquals(Arrays.asList("RINGTONE_SET"), actions);
        // The default alarm URI must be one the fake provider handed out, which ties the system
        // setting to the inserted row.
        ContentValues row = media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), file.getParentFile());
        try (InputStream asset = context.getAssets().open("Audio19186/playlist_2/tone1.wav"))
        {
            // The copy must equal exactly what one 8044-byte read of the asset returns: a short
            // read fails the length check, and a longer copy fails the array comparison.
            byte[] bytes = new byte[8044];
            assertEquals(bytes.length, asset.read(bytes));
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        }
        assertEquals("Tone 1", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The ringtone flag must be stored as false, not left out, because getAsBoolean gives null
        // for a missing key and unboxing it would throw.
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void unreadableRemoteTrackBroadcastsError() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            // Every path answers 404 with no body (length -1), so the download never gets anything
            // to copy.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try
        {
            List<String> actions = run(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/track3.mp3",
                    "Track 3", "", Playlist.TrackType.FILE), "", RingtoneManager.TYPE_NOTIFICATION);

            assertEquals(Arrays.asList("ERROR"), actions);
        }
        finally
        {
            server.stop(0);
        }
        // Checked after the server stops: the failed download must leave no media row, no default
        // notification sound and no partial file in the notifications folder.
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track3.mp3").exists());
    }
}
