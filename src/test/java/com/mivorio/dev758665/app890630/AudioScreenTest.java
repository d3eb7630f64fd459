/*
 * Drives each audio screen as a user would, through its rows, buttons, menus and seek bar, and
 * checks the screen, its playlist manager's intents and the AudioService that plays. Every test
 * builds a fresh DeviceServices before it opens the screen, so the binds the screen makes find
 * their binders. After each action it calls services.run, so the intents the screen or the
 * services started are handled before the asserts. restart ends the process and starts a new one,
 * which is how the tests show what outlives memory: the playlist file and the modes.
 */
package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each audio screen, started from the home list, with its playlist manager and the player. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * The name pattern puts the screen class in each test's name, so a failure names the screen it
     * happened on.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.AUDIO;
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final Class<? extends Activity> screenClass;
    private DeviceServices services;
    private AudioService service;
    private ActivityController<? extends Activity> controller;

    public AudioScreenTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        // The timing asserts rest on 120000 ms per track: the total reads 2:00, and a seek to
        // 65000 reads 1:05.
        Screens.registerTracks(screenClass, 120000);
        start();
    }

    /** Closes the screen and the services, so their receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        // Each is null when setUp failed before creating it; the screen is closed first, while the
        // services it is bound to still exist.
        if (controller != null)
            controller.pause().stop().destroy();
        if (services != null)
            services.destroy();
    }

    /** Starts the app in a new process and opens the screen from the home list. */
    private void start() throws Exception {
        // The services come first: the binders they register are what the screen's binds receive
        // when it opens, and their static state starts empty.
        services = new DeviceServices();
        service = services.get(AudioService.class);
        controller = Screens.open(screenClass);
        // Handles the intents the screen started while opening, such as its manager's first load.
        services.run();
    }

    /** Closes the screen, ends the process and starts again. */
    private void restart() throws Exception {
        // Intents started while the screen closes are handled in the old process before it ends,
        // so nothing it asked for is dropped with the process.
        controller.pause().stop().destroy();
        services.run();
        services.destroy();
        start();
    }

    /** The actions of the intents started for the screen's manager and the player, in order. */
    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : services.started) {
            // Intents to the AudioCache services are left out, so only the manager's and the
            // player's steps are compared.
            if (!intent.getComponent().getShortClassName().startsWith(".AudioCache")) {  // see OfflineCacheTest
                // Keeps the text after the last dot: an action ending in .LOAD gives LOAD.
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String rowText(int index, int id) {
        return ((TextView) Screens.row(controller.get(), index).findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        services.run();
    }

    /** Chooses an options menu item as the system would: create, prepare, select. */
    private Menu chooseMenuItem(int id) {
        // A PopupMenu gives a real Menu the activity can inflate into without a toolbar being
        // shown.
        Menu menu = new PopupMenu(controller.get(), view(R.id.recycler)).getMenu();
        controller.get().onCreateOptionsMenu(menu);
        // Preparing after creating sets the checked states from the current modes, which callers
        // read from the returned menu.
        controller.get().onPrepareOptionsMenu(menu);
        controller.get().onOptionsItemSelected(menu.findItem(id));
        return menu;
    }

    @Test
    public void firstStartBuildsTheListFromTheArraysAndTheNextLoadsItsFile() throws Exception {
        // In the first process the manager builds the list from the resource arrays (EXPAND) and
        // writes the playlist file.
        assertEquals(Arrays.asList("LOAD", "START", "EXPAND"), actions());
        assertTrue(context.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").isFile());
        assertEquals("Remote tone", rowText(2, R.id.row_title));
        controller.pause().stop().destroy();
        controller = Screens.open(screenClass);  // the same process: the manager still holds the list
        services.run();
        assertEquals("Remote tone", rowText(2, R.id.row_title));

        // In a new process the list comes back from the file, with SAVE where EXPAND was, all five
        // rows, and the stream as the last.
        restart();
        assertEquals(Arrays.asList("LOAD", "START", "SAVE"), actions());
        assertEquals(5, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Shoutcast stream", rowText(4, R.id.row_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        // Row 1 is played; the title, total time, play and pause buttons and the row's state must
        // all follow it.
        Screens.row(controller.get(), 1).performClick();
        services.run();
        assertTrue(service.isPlaying());
        assertEquals("High tone", text(R.id.track_title));
        assertEquals("2:00", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(context.getString(R.string.audio_track_playing), rowText(1, R.id.row_state));
        // The foreground notification's content intent is unwrapped to the intent it would start.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screenClass.getName(), open.getComponent().getClassName());  // the notification's tap

        // next moves from row 1 to row 2, and prev goes back again.
        click(R.id.next);
        assertEquals("Remote tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("High tone", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Reported as a user drag (fromUser true); 65000 ms is 65 s, shown as 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        // Lets the seek and the position update reach the service and the screen before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(65000, service.getCurrentPosition());
        assertEquals("1:05", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        Screens.row(controller.get(), 0).performClick();
        services.run();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused the current time blinks: two samples taken 500 ms apart must differ in
        // visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int shown = view(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, view(R.id.time_current).getVisibility());

        // Playing again shows the time steadily and resumes the same track, row 0.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        assertEquals("Low tone", text(R.id.track_title));
    }

    /** Pause, stop and rewind act on the player: the playing row offers them with caching off too. */
    @Test
    public void thePlayingRowOffersPauseStopAndRewindWithCachingOff() throws Exception {
        // commit, not apply, so the setting is written before the row is played and its menu
        // built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(CacheSettings.KEY_CACHING_ALLOWED, false).commit();
        Screens.row(controller.get(), 0).performClick();
        services.run();
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        Screens.row(controller.get(), 0).createContextMenu(menu);
        // The group ids are collected so a failure message lists what the menu did offer.
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        assertTrue(groups.toString(), groups.containsAll(Arrays.asList(16, 17, 18)));
        // Choosing the item of group 16 must leave the player paused.
        controller.get().onContextItemSelected(menu.getItem(groups.indexOf(16)));
        services.run();
        assertTrue(service.isPaused());
    }

    @Test
    public void stopFromTheMenuStopsPlayback() throws Exception {
        Screens.row(controller.get(), 0).performClick();
        services.run();
        // The run handles what the stop item started; the screen then shows no track and offers
        // play.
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
        // Off, the shuffle indicator's tint differs from the play button's; on, it takes the same
        // tint.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(context.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // Two taps move the repeat mode on to all songs, as the latest toast says.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(context.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The menu's single-track item sets the service's repeat mode.
        chooseMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // After a restart the new process must show both modes: checked menu items and the active
        // tint.
        restart();
        Menu menu = chooseMenuItem(R.id.goto_current_track);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(((ImageButton) view(R.id.play)).getColorFilter(),
                ((ImageButton) view(R.id.indicator_shuffle)).getColorFilter());
    }

    /** The toolbar colours may come after the modes are shown; an active indicator stays active. */
    @Test
    public void lateToolbarColoursKeepShuffleShownAsOn() throws Exception {
        // Shuffle is turned on before the toolbar colours arrive, so the late colours must not
        // reset its tint.
        click(R.id.indicator_shuffle);
        ((MivorioActivity) controller.get()).onToolbarSwatchReady(-1, -1);
        assertEquals(((ImageButton) view(R.id.play)).getColorFilter(),
                ((ImageButton) view(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void refreshRebuildsTheListWithASpinnerOnTheActionBar() throws Exception {
        // The refresh item is taken from the toolbar's own menu, since its action view is what
        // shows the spinner.
        MenuItem refresh = ((Toolbar) view(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        controller.get().onOptionsItemSelected(refresh);
        // Before the services run the rebuild is pending and the spinner shows; once done, the
        // action view is removed and the five rows are back.
        assertTrue(refresh.getActionView().isShown());
        services.run();
        assertNull(refresh.getActionView());
        assertEquals(5, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
    }
}
