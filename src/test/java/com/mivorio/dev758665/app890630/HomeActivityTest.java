/*
 * Opens the launcher the manifest names and checks that its list has one entry for each class in
 * home_screen_classes.
 */
package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher lists the screens; each screen's tests open it from this list (Screens.open). */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherStartsThroughTheManifestAndListsEveryScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is found through the package's launch intent rather than named, so the test
        // follows the manifest.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
        Class<? extends android.app.Activity> launcher =
                Class.forName(info.activityInfo.name).asSubclass(android.app.Activity.class);
        // setup runs the activity through create, start and resume, with the launch intent as its
        // intent.
        android.app.Activity home = Robolectric.buildActivity(launcher, launch).setup().get();

        ListView list = (ListView) home.findViewById(R.id.screens);
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        assertEquals(classes.length, list.getAdapter().getCount());
    }
}
