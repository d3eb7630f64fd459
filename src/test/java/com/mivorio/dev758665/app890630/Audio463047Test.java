package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Audio463047 screen, started from the home list, with its managers and the player. */
@RunWith(RobolectricTestRunner.class)
public class Audio463047Test {

    private final Application context = RuntimeEnvironment.getApplication();
    private DeviceServices services;
    private AudioService service;
    private ActivityController<Audio463047> controller;
    private Audio463047 screen;

    @Before
    public void setUp() throws Exception {
        AudioServiceTest.registerTracks(context, "Audio463047", 120000);
        Audio463047_PlaylistManager.setCurrentPlaylist(null);
        services = new DeviceServices();
        service = services.get(AudioService.class);
        start();
    }

    /** Closes the screen and the services, so their receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        services.destroy();
    }

    /** Opens the screen from the home list and lets its services work. */
    private void start() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        android.widget.ListView list = (android.widget.ListView) home.findViewById(R.id.screens);
        list.performItemClick(null, Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Audio463047.class.getName()), 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio463047.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio463047.class, intent).setup();
        screen = controller.get();
        services.run();
    }

    /** The actions of the intents started for the screen's manager and the player, in order. */
    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : services.started) {
            if (!intent.getComponent().getShortClassName().startsWith(".AudioCache")) {  // see OfflineCacheTest
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int index) {
        RecyclerView recycler = (RecyclerView) view(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        services.run();
    }

    /** Chooses an options menu item as the system would: create, prepare, select. */
    private Menu chooseMenuItem(int id) {
        Menu menu = new PopupMenu(screen, view(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(id));
        return menu;
    }

    private void restart() throws Exception {
        controller.pause().stop().destroy();
        start();
    }

    @Test
    public void firstStartBuildsTheListFromTheArraysAndTheNextLoadsItsFile() throws Exception {
        assertEquals(Arrays.asList("LOAD", "START", "EXPAND"), actions());
        assertTrue(context.getFileStreamPath("Audio463047_playlist.json").isFile());
        assertEquals("Remote tone", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        restart();
        assertEquals("Remote tone", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());

        controller.pause().stop().destroy();
        services.run();
        Audio463047_PlaylistManager.setCurrentPlaylist(null);
        services.started.clear();
        start();
        assertEquals(Arrays.asList("LOAD", "START", "SAVE"), actions());
        assertEquals(5, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Shoutcast stream", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        row(1).performClick();
        services.run();
        assertTrue(service.isPlaying());
        assertEquals("High tone", text(R.id.track_title));
        assertEquals("2:00", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(context.getString(R.string.audio_track_playing),
                ((TextView) row(1).findViewById(R.id.row_state)).getText().toString());

        click(R.id.next);
        assertEquals("Remote tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("High tone", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(65000, service.getCurrentPosition());
        assertEquals("1:05", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        row(0).performClick();
        services.run();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int shown = view(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        assertEquals("Low tone", text(R.id.track_title));
    }

    @Test
    public void stopFromTheMenuStopsPlayback() throws Exception {
        row(0).performClick();
        services.run();
        chooseMenuItem(R.id.stop);
        services.run();
        assertTrue(service.isStopped());
        assertEquals(context.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatModesShowAndAreKeptAcrossStarts() throws Exception {
        ImageButton shuffle = (ImageButton) view(R.id.indicator_shuffle);
        ImageButton play = (ImageButton) view(R.id.play);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(context.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(context.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        chooseMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        restart();
        Menu menu = chooseMenuItem(R.id.goto_current_track);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(((ImageButton) view(R.id.play)).getColorFilter(),
                ((ImageButton) view(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void refreshRebuildsTheListWithASpinner() throws Exception {
        Menu menu = chooseMenuItem(R.id.refresh);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        services.run();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(5, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
    }
}
