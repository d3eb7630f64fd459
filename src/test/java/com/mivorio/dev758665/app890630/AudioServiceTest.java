/*
 * Checks AudioService on its own, without a screen. A playlist of Audio463047 is built from its
 * resource arrays, and the service is driven by calling onStartCommand with its play, next,
 * previous and pause actions. A LocalBroadcastManager receiver records the state names and seek
 * positions the service broadcasts, which the asserts read after the main looper has run the
 * posted work. The end of a track is reached by idling the looper past the track's length.
 */
package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The player's rules: what plays at the end of a track, on next and previous, and seeking. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * States in the order they were broadcast; the last entry is the current one.
     */
    private final List<String> states = new ArrayList<String>();
    private final List<Integer> positions = new ArrayList<Integer>();
    private AudioService service;
    private Playlist playlist;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            } else {
                // Any other action the filter lets through is a position change; -1 would mark one
                // without the seek extra.
                positions.add(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // 1000 ms per track, so idling 1100 ms passes a track's end.
        Screens.registerTracks(Audio463047.class, 1000);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.assetPath = "Audio463047/playlist_890630_758665_463047";
        playlist = builder.addTracks(context, R.array.Audio463047_track_files, R.array.Audio463047_track_titles,
                R.array.Audio463047_track_descriptions, R.array.Audio463047_track_types).build();
        // The service is created but never started through the system; each send hands it an
        // intent directly.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                filter(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent with no categories matches any filter, but one carrying CATEGORY_DEFAULT
        // matches only a filter that lists it, so adding it lets either kind through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private void send(String action, int index) {
        // Calls onStartCommand directly with start id 1; -1 is passed where the action needs no
        // index.
        service.onStartCommand(new Intent(action, null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        // Runs what the command posted to the main looper, its broadcasts included.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays a track to its end; returns the track that plays next, -1 when playback stopped. */
    private int trackAfterTheEndOf(int index) {
        send(service.getPlayAction(), index);
        assertTrue(service.isPlaying());
        // 1100 ms runs past the 1000 ms track, so the end-of-track rule has acted by the time the
        // state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return service.isPlaying() ? playlist.getCurrentIndex() : -1;
    }

    @Test
    public void theEndOfATrackPlaysWhatTheRepeatModeSays() {
        // With the default repeat mode track 1 is followed by 2, while the last track, 4, stops
        // playback.
        assertEquals(2, trackAfterTheEndOf(1));
        assertEquals(-1, trackAfterTheEndOf(4));
        assertEquals("Stopped", states.get(states.size() - 1));

        // ONE_TRACK plays 3 again after itself; ALL_TRACKS wraps from 4 to 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(3, trackAfterTheEndOf(3));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(0, trackAfterTheEndOf(4));
    }

    @Test
    public void nextAndPreviousFollowTheShuffledOrderOnce() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), -1);
        List<Integer> played = new ArrayList<Integer>();
        played.add(playlist.getCurrentIndex());
        // Starting from the first shuffled track, four next steps must visit all five tracks once.
        // A further next stays on the last, and previous goes back to the fourth, still playing.
        for (int i = 1; i < 5; i++) {
            send(service.getNextAction(), -1);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(5, new HashSet<Integer>(played).size());
        send(service.getNextAction(), -1);
        assertEquals(played.get(4), Integer.valueOf(playlist.getCurrentIndex()));

        send(service.getPreviousAction(), -1);
        assertEquals(played.get(3), Integer.valueOf(playlist.getCurrentIndex()));
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekMovesThePositionAndTellsTheScreen() {
        send(service.getPlayAction(), 0);
        // seekTo is called directly; the broadcast it sends reaches the receiver once the looper
        // runs.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getCurrentPosition());
        assertEquals(1000, service.getDuration());
        assertEquals(Integer.valueOf(400), positions.get(0));

        // Pausing and then playing the same index resumes at 400 ms rather than restarting,
        // without any Stopped state.
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(400, service.getCurrentPosition());
        assertFalse(states.contains("Stopped"));
    }
}
