package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The Audio463050 screen, started from the home list, with its manager and the player. */
@RunWith(RobolectricTestRunner.class)
public class Audio463050Test {

    private final Application context = RuntimeEnvironment.getApplication();
    private DeviceServices services;
    private AudioService service;
    private ActivityController<Audio463050> controller;
    private Audio463050 screen;

    @Before
    public void setUp() throws Exception {
        AudioServiceTest.registerTracks(context, "Audio463050", 120000);
        Audio463050_PlaylistManager.setLoadedPlaylist(null);
        services = new DeviceServices();
        service = services.get(AudioService.class);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.screens)).performItemClick(null, Arrays.asList(
                home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Audio463050.class.getName()), 0);
        controller = Robolectric.buildActivity(Audio463050.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        services.run();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        services.destroy();
    }

    private View row(int index) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        row(1).performClick();
        services.run();
        assertTrue(service.isPlaying());
        assertEquals("High tone", text(R.id.track_title));
        assertEquals("2:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(context.getString(R.string.audio_track_playing),
                ((TextView) row(1).findViewById(R.id.row_state)).getText().toString());
    }

    /** The toolbar colours may come after the modes are shown; an active indicator stays active. */
    @Test
    public void lateToolbarColoursKeepShuffleShownAsOn() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.onToolbarSwatchReady(-1, -1);
        assertEquals(((ImageButton) screen.findViewById(R.id.play)).getColorFilter(),
                ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }
}
