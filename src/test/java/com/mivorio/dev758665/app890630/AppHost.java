/*
 * Robolectric test that starts one activity and prints its visible text as an indented tree. The
 * activity is the launcher activity from the manifest, or the one named by the activity system
 * property. After setup, DeviceServices runs the intents the screen sent to services. The main
 * looper is then drained repeatedly before the view tree is walked.
 */
package com.mivorio.dev758665.app890630;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app under Robolectric, its host here, and prints what the screen shows: the
 * manifest's launcher activity, or the declared activity named by -Dactivity=ClassName. The
 * manifest's services run as a device would run them: bound ones hand out their binder, and each
 * intent the screen starts is handed to its service until none is left.
 * Run: mvn -q test -Dtest=AppHost [-Dactivity=SettingsActivity]
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceServices services = new DeviceServices();
        String name = System.getProperty("activity", "");
        Intent intent;
        // An empty property selects the launcher activity, and its class name is resolved through
        // the package manager.
        if (name.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        } else {
            // A bare class name gets the app's package as prefix, while a dotted name is used as
            // it stands.
            if (!name.contains(".")) {
                name = context.getPackageName() + "." + name;
            }
            intent = new Intent().setClassName(context, name);
        }
        // setup drives the activity through create, start and resume until it is visible, so its
        // views exist before anything is printed.
        Activity activity = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        // Runs after setup, so the intents sent during the lifecycle are already queued.
        services.run();
        // Lets background loads (loaders, tasks) finish and post their results.
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of 50 ms give about one second of real time, and each round delivers
            // what background threads posted to the main looper.
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + name + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that isn't visible ends the walk for its whole subtree, so nothing hidden is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews with text are printed, indented two spaces per level of depth.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
