package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The Audio463054 screen, started from the home list, plays the track of a tapped row. */
@RunWith(RobolectricTestRunner.class)
public class Audio463054Test {

    private final Application context = RuntimeEnvironment.getApplication();
    private DeviceServices services;

    @After
    public void tearDown() {
        services.destroy();
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception {
        AudioServiceTest.registerTracks(context, "Audio463054", 120000);
        Audio463054_PlaylistManager.setLoadedPlaylist(null);
        services = new DeviceServices();
        AudioService service = services.get(AudioService.class);

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.screens)).performItemClick(null, Arrays.asList(home.getResources()
                .getStringArray(R.array.home_screen_classes)).indexOf(Audio463054.class.getName()), 0);
        ActivityController<Audio463054> controller =
                Robolectric.buildActivity(Audio463054.class, shadowOf(home).getNextStartedActivity()).setup();
        Audio463054 screen = controller.get();
        services.run();

        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        assertEquals(5, recycler.getAdapter().getItemCount());
        recycler.getLayoutManager().findViewByPosition(1).performClick();
        services.run();

        assertTrue(service.isPlaying());
        assertEquals("High tone", service.getCurrentItem().title);
        assertEquals("High tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("2:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        controller.pause().stop().destroy();
    }
}
