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

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Track info from a screen's context menu, for each kind of track. The status pages are served from
 * stubs/server on 127.0.0.1:8080, the port of the streams in res/values/tracks.xml.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio463047.class},
                {Audio463050.class},
                {Audio463051.class},
                {Audio463054.class},
        });
    }

    private static final int[] INFO_TEXTS = {R.id.title_text, R.id.artist_text, R.id.album_text,
            R.id.year_text, R.id.shoutcast_text, R.id.description_text};

    private final Class<? extends Activity> screenClass;
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> fetched = new CopyOnWriteArrayList<String>();
    private HttpServer server;
    private DeviceServices services;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public TrackInfoTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        services = new DeviceServices();
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
            } catch (BindException e) {
                if (tries == 50) throw e;
                Thread.sleep(200);
            }
        }
        server.createContext("/status/", exchange -> {
            fetched.add(exchange.getRequestURI().getPath());
            File page = new File("stubs/server", exchange.getRequestURI().getPath());
            byte[] body = page.isFile() ? Files.readAllBytes(page.toPath()) : new byte[0];
            exchange.sendResponseHeaders(page.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        services.run();
    }

    /** Closes the screen, so its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        services.destroy();
        server.stop(0);
        DataSource.reset();
    }

    /** Long-presses the row, chooses Track info and waits for the task; the texts shown, or null. */
    private List<String> trackInfo(int index) throws Exception {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        recycler.getLayoutManager().findViewByPosition(index).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        for (int wait = 0; wait < 500 && shadowOf(screen).getDialogById(3) != null; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog info = shadowOf(screen).getDialogById(2);
        if (info == null || !info.isShowing())
            return null;
        List<String> shown = new ArrayList<String>();
        for (int id : INFO_TEXTS) {
            TextView text = (TextView) info.findViewById(id);
            if (text.getVisibility() == View.VISIBLE)
                shown.add(text.getText().toString());
        }
        info.dismiss();
        return shown;
    }

    @Test
    public void anAssetTrackShowsItsTitleAndTheTagsReadFromTheFile() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource tagged = DataSource.toDataSource(null,
                context.getAssets().openFd(screenClass.getSimpleName() + "/tone_low.wav").getStartOffset(), 0);
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        assertEquals(Arrays.asList("Low tone", "Mivorio Band", "Tones", "2019", "Half a second at 440 Hz."),
                trackInfo(0));
    }

    @Test
    public void aStreamShowsTheStatusLinesOfItsPage() throws Exception {
        assertEquals(Arrays.asList("Shoutcast stream\n\nMivorio Radio - Evening Tune",
                "Online\nListeners: 7 (5 unique)\nPeak listeners: 25\nMaximum listeners: 50\nBitrate: 96 kbit/s",
                "A Shoutcast station."), trackInfo(4));
    }

    @Test
    public void aStreamWithoutAPageShowsTheItemAloneAndItsPageIsNotFetchedAgain() throws Exception {
        List<String> itemAlone = Arrays.asList("Live stream", "A stream played as it arrives.");
        assertEquals(itemAlone, trackInfo(3));
        assertEquals(itemAlone, trackInfo(3));
        assertEquals(Arrays.asList("/status/live_stream.wav.html"), fetched);
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheToast() throws Exception {
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1);
        String uri = item.uri;
        item.uri = "missing.wav"; // The manager keeps the list across tests: put it back after.
        List<String> shown = trackInfo(1);
        item.uri = uri;
        assertNull(shown);
        assertEquals(screenClass == Audio463050.class ? context.getString(R.string.error_getting_track_info, item.title) // its own toast
                : context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
