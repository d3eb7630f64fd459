package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HtmlTrackInfoTaskTest {

    private HttpServer server;
    private String streams;

    @Before
    public void serveStatusPages() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/status/", exchange -> {
            File page = new File("stubs/server", exchange.getRequestURI().getPath());
            respond(exchange, page.isFile() ? 200 : 404, page.isFile() ? Files.readAllBytes(page.toPath()) : new byte[0]);
        });
        // A page that is there but is no status page.
        server.createContext("/status/offline.html", exchange ->
                respond(exchange, 200, "<html><body>Server is down</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.start();
        streams = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void readsTheStreamsStatusPageIntoTheCallback() throws Exception {
        final TrackInfo[] result = new TrackInfo[1];
        run(new HtmlTrackInfoTask(trackInfo -> result[0] = trackInfo), streams + "live");

        TrackInfo info = result[0];
        assertEquals("Mivorio Radio - Morning & Sunrise", info.getSongTitle());
        assertEquals(1, info.streamStatus);
        assertEquals(Arrays.asList(12, 9, 30, 100, 128), Arrays.asList(info.currentListeners,
                info.uniqueListeners, info.peakListeners, info.maxListeners, info.bitrate));
    }

    @Test
    public void aMissingOrBadPageIsReportedWithTheStreamUriAndGivesNoDetails() throws Exception {
        final List<String> errors = new ArrayList<>();
        final TrackInfo[] result = {TrackInfo.empty()};
        HtmlTrackInfoTask.Listener listener = new HtmlTrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                result[0] = trackInfo;
            }

            @Override
            public void onError(String url, int errorCode) {
                errors.add(url + " " + errorCode);
            }
        };

        run(new HtmlTrackInfoTask(listener), streams + "nosuchstream");
        run(new HtmlTrackInfoTask(listener), streams + "offline");

        assertEquals(Arrays.asList(streams + "nosuchstream -1", streams + "offline -3"), errors);
        assertNull(result[0]);
    }

    private static void run(HtmlTrackInfoTask task, String streamUri) throws Exception {
        task.execute(streamUri);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
