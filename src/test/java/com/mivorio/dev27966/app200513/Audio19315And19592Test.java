package com.mivorio.dev27966.app200513;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs that both new screens took as Audio19186 has them: share, set as a sound with its
 * permissions, the cache actions of the track menu, and state across rotation.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio19315And19592Test
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return Arrays.asList(new Object[][]{{Audio19315.class}, {Audio19592.class}});
    }

    private final Class<? extends Activity> screenClass;
    private final String track3;
    private ScreenHarness harness;

    public Audio19315And19592Test(Class<? extends Activity> screenClass)
    {
        this.screenClass = screenClass;
        track3 = "http://127.0.0.1:8080/" + screenClass.getSimpleName().toLowerCase() + "/track3.mp3";
    }

    @Before
    public void setUp() throws Exception
    {
        harness = new ScreenHarness();
    }

    @After
    public void tearDown()
    {
        harness.close();
    }

    private static View rowView(Activity screen, int position)
    {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Long-presses the row: the titles of the context menu that opens.
     */
    private static List<String> rowMenu(Activity screen, int position)
    {
        rowView(screen, position).performLongClick();
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
        {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void choose(Activity screen, int position, String title)
    {
        int index = rowMenu(screen, position).indexOf(title);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        harness.pump();
    }

    private static String rowState(Activity screen, int position)
    {
        return ((TextView) rowView(screen, position).findViewById(R.id.track_row_state)).getText().toString();
    }

    private static String shared(Activity screen)
    {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesThePlayingTrackFromTheToolbarAndAnyRowFromItsMenu()
    {
        Activity screen = harness.open(screenClass).get();
        rowView(screen, 1).performClick();
        harness.pump();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Tone 2", shared(screen));
        choose(screen, 2, "Share");
        assertEquals("Listening to Track 3 " + track3, shared(screen));
    }

    @Test
    public void setsARowAsNotificationSoundOnceSettingsAndStorageMayBeWritten()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = harness.app.getSystemService(AppOpsManager.class);
        String app = harness.app.getPackageName();
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ERRORED);
        Activity screen = harness.open(screenClass).get();
        choose(screen, 0, "Set as notification sound");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        harness.pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Intent set = shadowOf(harness.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(ScreenHarness.P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone 1", ((AudioItem) set.getParcelableExtra(ScreenHarness.P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void downloadsARowAndDeletesTheDownload()
    {
        Activity screen = harness.open(screenClass).get();
        assertFalse(rowMenu(screen, 3).contains("Download"));
        choose(screen, 2, "Download");
        assertEquals("DOWNLOADED", rowState(screen, 2));
        File file = new File(AudioCacheMap.getDownloadedPath(track3));
        assertTrue(file.exists());
        assertEquals(Arrays.asList("Play", "Delete download"), rowMenu(screen, 2).subList(5, 7));

        choose(screen, 2, "Delete download");
        assertFalse(file.exists());
        assertEquals("READY", rowState(screen, 2));
    }

    @Test
    public void theRowMenuPlaysPausesResumesAndStopsTheRow()
    {
        Activity screen = harness.open(screenClass).get();
        choose(screen, 1, "Play");
        harness.play(100);
        assertEquals("Tone 2", harness.audio.getCurrentItem().title);
        assertEquals(Arrays.asList("Pause", "Stop", "Restart from the beginning"), rowMenu(screen, 1).subList(5, 8));
        choose(screen, 1, "Pause");
        assertEquals(AudioService.PlayerState.Paused, harness.audio.getState());
        choose(screen, 1, "Resume");
        assertEquals(AudioService.PlayerState.Playing, harness.audio.getState());
        choose(screen, 1, "Stop");
        assertEquals(AudioService.PlayerState.Stopped, harness.audio.getState());
    }

    @Test
    public void keepsTheTrackInfoDialogAcrossRotation()
    {
        ActivityController<? extends Activity> controller = harness.open(screenClass);
        choose(controller.get(), 3, "Track info");
        controller.recreate();
        harness.pump();
        // Robolectric restores no managed dialog: the platform would reopen it from the new screen.
        controller.get().showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Night Song"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 12"));
    }
}
