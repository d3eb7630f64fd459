/*
 * Shared helpers that reach and drive screens the way a user would. open() clicks the screen's
 * entry on HomeActivity's list and builds the activity from the intent that click started. row()
 * forces a layout so RecyclerView rows exist to click. registerTracks() gives ShadowMediaPlayer a
 * duration for every track a screen lists so they can be prepared and played. waitFor() alternates
 * idling the main looper with short sleeps until a condition holds or ten seconds pass.
 */
package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The screens as a user reaches them: opened from the home list, their rows laid out, their tracks playable. */
final class Screens {

    /** The four audio screens, as the parameters of the tests run on each. */
    static final List<Object[]> AUDIO = Arrays.asList(new Object[][] {
            {Audio463047.class}, {Audio463050.class}, {Audio463051.class}, {Audio463054.class}});

    /** Taps the screen on the home list and starts what the tap started. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // The home row is found by the screen's class name in home_screen_classes, so the clicked
        // position follows that array's order; indexOf gives -1 when the class is not listed.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.screens)).performItemClick(null, Arrays.asList(
                home.getResources().getStringArray(R.array.home_screen_classes)).indexOf(screen.getName()), 0);
        // Robolectric records the started activity instead of launching it; the component check
        // fails at once if the tap started something else.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the built activity through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The row at index of the screen's list, laid out on a 480x800 screen. */
    static View row(Activity screen, int index) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Robolectric runs no layout pass by itself, so the RecyclerView is measured and laid out
        // at 480x800 to bind rows; findViewByPosition returns null for a row that does not fit.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    /** Makes the screen's five tracks playable, each as long as given, as on a device. */
    static void registerTracks(Class<? extends Activity> screen, int millis) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String folder = screen.getSimpleName();
        for (String file : context.getResources().getStringArray(context.getResources()
                .getIdentifier(folder + "_track_files", "array", context.getPackageName()))) {
            // Names containing "://" are registered as URI data sources; the rest are asset files
            // under the screen's folder, e.g. "Audio463047/tone_low.wav".
            DataSource source = file.contains("://") ? DataSource.toDataSource(file)
                    : DataSource.toDataSource(context.getAssets().openFd(folder + "/" + file));
            // MediaInfo takes the duration and a preparation delay, here 0, so prepare completes
            // without waiting.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(millis, 0));
        }
    }

    /** Runs the main looper until done holds, while background work goes on; fails after 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is set once; sleeping 10 ms between polls lets background threads make
        // progress.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            // The timeout check comes after the condition, so a condition that holds on the last
            // poll still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}
