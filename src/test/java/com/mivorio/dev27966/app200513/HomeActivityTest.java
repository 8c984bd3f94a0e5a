/*
 * Checks that the manifest's launcher entry resolves to HomeActivity, and that this screen, once
 * started, shows its support action bar with the app name as its title.
 */
package com.mivorio.dev27966.app200513;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
    @Test
    public void launcherOpensHomeWithToolbar()
    {
        // setPackage limits the query to this app's own activities, so found.get(0) is this
        // package's launcher and not one from another installed package.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        assertEquals(HomeActivity.class.getName(), found.get(0).activityInfo.name);

        // setup() takes the activity through create, start and resume, so the toolbar's action bar
        // exists before it is read.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        assertTrue(home.getSupportActionBar().isShowing());
        assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle().toString());
    }
}
