package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Audio463047 screen, started from the home list, with its managers and the player. */
@RunWith(RobolectricTestRunner.class)
public class Audio463047Test {

    private final Application context = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio463047> controller;
    private Audio463047 screen;
    private final List<String> actions = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        AudioServiceTest.registerTracks(context, "Audio463047", 120000);
        Audio463047_PlaylistManager.setCurrentPlaylist(null);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), service.onBind(null));
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioCacheService.ACTION_START, null, context, AudioCacheService.class),
                new ComponentName(context, AudioCacheService.class),
                (cache = Robolectric.buildService(AudioCacheService.class).create()).get().onBind(null));
        start();
    }

    /** Closes the screen and the cache, so their receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        cache.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** Opens the screen from the home list and lets its services work. */
    private void start() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        android.widget.ListView list = (android.widget.ListView) home.findViewById(R.id.screens);
        list.performItemClick(null, Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Audio463047.class.getName()), 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio463047.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio463047.class, intent).setup();
        screen = controller.get();
        runServices();
    }

    /** Hands each intent the screen started to its service, as Android would, until none is left. */
    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            if (intent.getComponent().getShortClassName().startsWith(".AudioCache")) {
                continue;  // The audio cache and its helpers: see OfflineCacheTest
            }
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                Robolectric.buildService(Audio463047_PlaylistManager.class).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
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

    private void click(int id) {
        view(id).performClick();
        runServices();
    }

    /** Chooses an options menu item as the system would: create, prepare, select. */
    private Menu chooseMenuItem(int id) {
        Menu menu = new PopupMenu(screen, view(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(id));
        return menu;
    }

    private void restart() {
        controller.pause().stop().destroy();
        start();
    }

    @Test
    public void firstStartBuildsTheListFromTheArraysAndTheNextLoadsItsFile() {
        assertEquals(Arrays.asList("LOAD", "START", "EXPAND"), actions);
        assertTrue(context.getFileStreamPath("Audio463047_playlist.json").isFile());
        assertEquals("Remote tone", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        restart();
        assertEquals("Remote tone", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());

        controller.pause().stop().destroy();
        runServices();
        Audio463047_PlaylistManager.setCurrentPlaylist(null);
        actions.clear();
        start();
        assertEquals(Arrays.asList("LOAD", "START", "SAVE"), actions);
        assertEquals(5, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Shoutcast stream", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        row(1).performClick();
        runServices();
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
    public void pauseBlinksTheTimeAndPlayResumes() {
        row(0).performClick();
        runServices();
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
    public void stopFromTheMenuStopsPlayback() {
        row(0).performClick();
        runServices();
        chooseMenuItem(R.id.stop);
        runServices();
        assertTrue(service.isStopped());
        assertEquals(context.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatModesShowAndAreKeptAcrossStarts() {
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
    public void refreshRebuildsTheListWithASpinner() {
        Menu menu = chooseMenuItem(R.id.refresh);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        runServices();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(5, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
    }
}
