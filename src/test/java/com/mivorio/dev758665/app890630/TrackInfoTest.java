/*
 * Parameterized Robolectric tests that run once for each screen in Screens.AUDIO. Each test
 * long-presses a playlist row, picks the first context menu item and collects the visible texts of
 * the screen's dialog 2. Before each test a server on port 8080 is started, the screen is opened
 * and services.run() is called. Afterwards all of these are torn down and DataSource is reset,
 * because the shadow metadata and broadcast receivers outlive one test. The cases cover tagged
 * assets and remote files, a stream with a status page, a stream whose page is missing and an
 * asset that cannot be opened.
 */
package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Track info from a screen's context menu, for each kind of track. The streams' status page is
 * stubs/server/7.html, served on 127.0.0.1:8080, the streams' server in res/values/tracks.xml.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The "{0}" pattern names each run after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.AUDIO;
    }

    private static final int[] INFO_TEXTS = {R.id.title_text, R.id.artist_text, R.id.album_text,
            R.id.year_text, R.id.shoutcast_text, R.id.description_text};

    private final Class<? extends Activity> screenClass;
    private final Application context = RuntimeEnvironment.getApplication();
    private DeviceServices.Server server;
    private DeviceServices services;
    private ActivityController<? extends Activity> controller;

    public TrackInfoTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        server = new DeviceServices.Server(8080);
        services = new DeviceServices();
        controller = Screens.open(screenClass);
        services.run();
    }

    /** Closes the screen, so its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        if (services != null)
            services.destroy();
        if (server != null)
            server.stop();
        // Clears the static file-descriptor transform and metadata keys a test registered, so that
        // they do not leak into the next test.
        DataSource.reset();
    }

    /** Long-presses the row, chooses Track info and waits for the task; the texts shown, or null. */
    private List<String> trackInfo(int index) throws Exception {
        Activity screen = controller.get();
        Screens.row(screen, index).performLongClick();
        // Running the main looper lets the long press show its context menu before item 0 of the
        // latest dialog is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Polls until the screen has no dialog 3, and only then reads dialog 2.
        Screens.waitFor(() -> shadowOf(screen).getDialogById(3) == null);
        Dialog info = shadowOf(screen).getDialogById(2);
        // The result is null when dialog 2 was never shown or is already closed, which is what the
        // unopenable-asset case expects.
        if (info == null || !info.isShowing())
            return null;
        List<String> shown = new ArrayList<String>();
        for (int id : INFO_TEXTS) {
            TextView text = (TextView) info.findViewById(id);
            // Hidden texts are skipped, so the list length depends on the kind of track: five
            // entries for a tagged file and three for a stream.
            if (text.getVisibility() == View.VISIBLE)
                shown.add(text.getText().toString());
        }
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it at each show
        screen.removeDialog(2);
        return shown;
    }

    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    @Test
    public void anAssetOrRemoteFileShowsItsTitleAndTheTagsReadFromTheFile() throws Exception {
        // Asset descriptors are keyed as "asset at <offset>". Metadata registered for the asset's
        // start offset is therefore found when the screen opens the asset by file descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Each screen has its own asset folder, named after its simple class name.
        tag(DataSource.toDataSource(null,
                context.getAssets().openFd(screenClass.getSimpleName() + "/tone_low.wav").getStartOffset(), 0));
        // The remote track's metadata is keyed by its URL string, the same string the screen hands
        // to the retriever.
        tag(DataSource.toDataSource(context.getString(R.string.audio_remote_track_url)));

        assertEquals(Arrays.asList("Low tone", "Mivorio Band", "Tones", "2019", "Half a second at 440 Hz."),
                trackInfo(0));
        assertEquals(Arrays.asList("Remote tone", "Mivorio Band", "Tones", "2019", "A tone downloaded from the server."),
                trackInfo(2));
    }

    @Test
    public void aStreamShowsTheStatusLinesOfItsPage() throws Exception {
        assertEquals(Arrays.asList("Shoutcast stream\n\nMivorio Radio - Evening Tune",
                "Online\nListeners: 7 (5 unique)\nPeak listeners: 25\nMaximum listeners: 50\nBitrate: 96 kbit/s",
                "A Shoutcast station."), trackInfo(4));
    }

    @Test
    public void aStreamWithoutAPageShowsTheItemAloneAndItsPageIsNotFetchedAgain() throws Exception {
        // Adding /7.html to missing makes the server fail that path for this test.
        server.missing.add("/7.html");
        List<String> itemAlone = Arrays.asList("Live stream", "A stream played as it arrives.");
        assertEquals(itemAlone, trackInfo(3));
        assertEquals(itemAlone, trackInfo(3));
        // Two track-info requests led to only one fetch, so the failed page is remembered and not
        // requested again.
        assertEquals(Arrays.asList("/7.html"), server.requested);
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheToastOrTheItemAlone() throws Exception {
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter()).getItem(1);
        // Only the in-memory item is changed; the next test starts in a new process, which reads
        // the list again.
        item.uri = "missing.wav";  // the next test starts a new process, which reads the list again
        // This screen shows the item's own title and description when the file cannot be opened.
        // The other screens show no dialog and a toast instead.
        if (screenClass == Audio463054.class) {
            assertEquals(Arrays.asList("High tone", "Half a second at 880 Hz."), trackInfo(1));
            return;
        }
        assertNull(trackInfo(1));
        // Audio463050 formats its toast with the item's title; every other screen uses the generic
        // unable_to_get_track_info text.
        assertEquals(screenClass == Audio463050.class ? context.getString(R.string.error_getting_track_info, item.title) // its own toast
                : context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
