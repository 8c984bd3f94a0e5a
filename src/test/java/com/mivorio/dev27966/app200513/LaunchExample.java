/*
 * Finds the launcher activity the way a device's home screen would, starts it under Robolectric
 * and renders its window into a 480 by 800 PNG. Nothing here is hard-wired to HomeActivity: the
 * class comes from whatever the manifest resolves. The output path is read from the launch.png
 * system property and defaults to target/launch.png.
 */
package com.mivorio.dev27966.app200513;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start: does the host's part (finds the manifest's launcher, starts it) and writes
 * a PNG of its window to target/launch.png. Run with: mvn test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample
{
    @Test
    public void start() throws Exception
    {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        // The resolved name is loaded by reflection, so a manifest change is followed here without
        // edits. asSubclass throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> activityClass =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // visible() attaches the window, so the decor view has something to draw.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().visible().get();

        View window = activity.getWindow().getDecorView();
        // Measuring with EXACTLY and then laying out at 0,0,480,800 gives the decor view the
        // bitmap's exact size. Without these calls it may have no size and draw nothing.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(picture));
        // try-with-resources closes the file even when compress fails.
        try (OutputStream out = new FileOutputStream(System.getProperty("launch.png", "target/launch.png")))
        {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
