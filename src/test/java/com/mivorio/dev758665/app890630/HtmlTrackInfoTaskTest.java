/*
 * Runs HtmlTrackInfoTask against a local server whose status folder holds a page that is not a
 * status page. The listener must then get exactly one error, made of the stream URL and -3, and a
 * null track info.
 */
package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A stream's status page that is there but holds no status line (TrackInfoTest has the others). */
@RunWith(RobolectricTestRunner.class)
public class HtmlTrackInfoTaskTest {

    @Test
    public void aPageThatIsNoStatusPageIsReportedWithTheStreamUriAndGivesNoDetails() throws Exception {
        final List<String> errors = new ArrayList<>();
        // Starts non-null, so the final null shows that onTrackInfo was called with null.
        final TrackInfo[] result = {TrackInfo.empty()};
        HtmlTrackInfoTask task = new HtmlTrackInfoTask(new HtmlTrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                result[0] = trackInfo;
            }

            @Override
            public void onError(String url, int errorCode) {
                errors.add(url + " " + errorCode);
            }
        });
        // Port 0 lets the system pick a free port, which url reports.
        DeviceServices.Server server = new DeviceServices.Server(0);
        server.root = "stubs/server/status";  // its 7.html is no status page
        String stream = server.url("/stream/offline");
        try {
            task.execute(stream);
            // Waits up to 10 s for the background work; idling then delivers the main-thread
            // callbacks to the listener.
            task.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Stopped in finally so a failed wait still frees the server.
            server.stop();
        }

        assertEquals("[" + stream + " -3]", errors.toString());
        assertNull(result[0]);
    }
}
