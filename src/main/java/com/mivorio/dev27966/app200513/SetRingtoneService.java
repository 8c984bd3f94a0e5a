/*
 * Handles each request on the IntentService's worker thread, one at a time. It reads the item, the
 * asset folder and the ringtone type from the extras, copies the audio to a public folder,
 * registers the copy with MediaStore and makes it the default for that type. Any IOException along
 * the way, including a refused MediaStore insert, ends in the ERROR broadcast instead of
 * RINGTONE_SET. Exactly one of the two broadcasts is sent per request.
 */
package com.mivorio.dev27966.app200513;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it into the shared folder
 * of that type, adds it to MediaStore as that type and sets it as the type's default. Broadcasts
 * RINGTONE_SET when done, ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefix of every extra name and broadcast action, as in P + "AUDIO_ITEM".
     */
    private static final String P = "com.mivorio.dev27966.app200513.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // Without the extra the type is TYPE_RINGTONE, and copy files any type that is neither
        // notification nor alarm under ringtones.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = P + "RINGTONE_SET";
        try
        {
            File file = copy(item, folder, type);
            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
            // Exactly one of the three flags is true for each of the three known types, so
            // MediaStore lists the sound under that type only.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            // A null insert is raised as an IOException so that it reaches the same ERROR
            // broadcast as a failed copy.
            if (uri == null)
            {
                throw new IOException("MediaStore did not take " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = P + "ERROR";
        }
        // An intent filter matches only when it lists every category of the intent, so receivers
        // must register with CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Copies the track into the shared folder of the type and returns the copy.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException
    {
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // If the folder can't be made, opening the output file throws an IOException, which
        // onHandleIntent turns into ERROR.
        dir.mkdirs();
        // The copy is named by the URI's last segment, so a URI ending in /song.mp3 writes
        // song.mp3 and replaces any earlier file of that name.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // An asset is opened as folder/uri, or as uri alone when folder is null or empty. Both
        // streams are closed even when the copy fails.
        try (InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : openRemote(item);
             OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /**
     * The audio of a remote track, read from its downloaded file, else from its URL.
     */
    private InputStream openRemote(AudioItem item) throws IOException
    {
        // A track that has already been downloaded is read from disk; the URL is fetched only when
        // there is no downloaded file.
        String downloaded = AudioCacheMap.getDownloadedPath(item.uri);
        if (downloaded != null)
        {
            return new FileInputStream(downloaded);
        }
        return ((HttpURLConnection) new URL(item.uri).openConnection()).getInputStream();
    }
}
