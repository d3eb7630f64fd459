/*
 * Builds every service the manifest declares and registers their binders with Robolectric's shadow
 * application. It then delivers the intents the app starts one by one, so screens and services
 * talk as on a device while the work runs on the test thread. Construction clears the static
 * playlists, the cache map and the shadow's queue of started services before anything is bound.
 * run must be called after each action that may start services, and destroy ends the services and
 * clears the statics again. The nested Server is the HTTP side of the same tests.
 */
package com.mivorio.dev758665.app890630;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the manifest's services under Robolectric as a device would: a service that binds hands its
 * binder to the binds the screens make (with its START action, or by its component alone), and
 * AudioService's to any other bind; each intent the app starts is handed to its service. Each
 * instance is a new process: nothing the last one held in memory is left.
 */
final class DeviceServices {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services keyed by class name in creation order, each created once per instance; destroy ends
     * them in that order.
     */
    private final Map<String, ServiceController<? extends Service>> services =
            new LinkedHashMap<String, ServiceController<? extends Service>>();
    /** The intents handed to the services so far, in order. */
    final List<Intent> started = new ArrayList<Intent>();

    DeviceServices() throws Exception {
        // Clearing the statics and the queue first keeps the last instance's playlists, cache map
        // and unhandled intents out of this one.
        forget();
        Shadows.shadowOf(app).clearStartedServices();
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            ComponentName component = new ComponentName(app, info.name);
            // Every declared service is created here; one whose onBind returns a binder for a
            // component-only intent is made bindable.
            IBinder binder = service(info.name).onBind(new Intent().setComponent(component));
            if (binder != null) {
                // AudioCacheService is bound with its own START action, every other binding
                // service with the audio START action.
                String start = app.getPackageName() + (info.name.endsWith(".AudioCacheService")
                        ? ".AudioCache.action.START" : ".audio.action.START");
                // Both a bare intent and the START one are registered, since the screens bind
                // either way.
                for (Intent bind : new Intent[] { new Intent(), new Intent(start) }) {
                    Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                            bind.setComponent(component), component, binder);
                }
            }
        }
        ComponentName player = new ComponentName(app, AudioService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(player, get(AudioService.class).onBind(null));
    }

    private Service service(String name) throws Exception {
        if (!services.containsKey(name)) {
            // asSubclass fails at once if a manifest name is not a Service.
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
        }
        return services.get(name).get();
    }

    <T extends Service> T get(Class<T> type) throws Exception {
        return type.cast(service(type.getName()));
    }

    /** Hands each intent the app started to its service, until none is left. */
    void run() throws Exception {
        // onHandleIntent is protected, so it is reached by reflection; calling it here runs an
        // IntentService's work on the test thread instead of its worker thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Idling first lets work on the main looper post its service starts before the queue is
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService takes the intent off the shadow's queue, so each is handled once,
        // and intents started while handling join the same loop.
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                handle.invoke(service, intent);
            } else {
                // The start id grows with each intent handled by this instance: 1, 2, 3 and so on.
                service.onStartCommand(intent, 0, started.size());
            }
            // Idles after each intent so its results, and any starts they post, come before the
            // next one.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stops every service; the process ends. */
    void destroy() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        forget();
    }

    /** Drops what the process kept in static fields: the managers' playlists and the cache map. */
    private static void forget() {
        Audio463047_PlaylistManager.setCurrentPlaylist(null);
        Audio463050_PlaylistManager.setLoadedPlaylist(null);
        Audio463051_PlaylistManager.setCurrentPlaylist(null);
        Audio463054_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /**
     * Serves stubs/server on 127.0.0.1 as a user run does: on the port given, 8080 where the app's
     * URLs fix it, or 0 for a free one; root is the folder served. Requests wait while the gate is
     * closed; a path in missing is answered 404; requested lists the paths asked for.
     */
    static final class Server {
        final HttpServer http;
        volatile String root = "stubs/server";
        final Set<String> missing = ConcurrentHashMap.newKeySet();
        final List<String> requested = new CopyOnWriteArrayList<String>();
        volatile CountDownLatch gate = new CountDownLatch(0);

        Server(int port) throws Exception {
            HttpServer bound = null;
            // Retries every 100 ms for up to 10 s, since a fixed port may still be held by the
            // server of the previous test or run.
            for (long end = System.currentTimeMillis() + 10000; bound == null; ) {
                try {
                    bound = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                } catch (BindException e) {
                    if (System.currentTimeMillis() > end)
                        throw new IllegalStateException("127.0.0.1:" + port + " stayed busy for 10 s: stop what"
                                + " holds it (a server for a run, another test run) and run the tests again", e);
                    Thread.sleep(100);
                }
            }
            http = bound;
            // Each request is answered from root on the server's own threads, which is why the
            // fields the tests set are volatile or concurrent.
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                File file = new File(root, path);
                try {
                    // The path is recorded before the wait, so a test can see that a request
                    // arrived while the gate holds it.
                    requested.add(path);
                    // A latch with count 0 never blocks, so the default gate lets every request
                    // through.
                    gate.await();
                    if (file.isFile() && !missing.contains(path)) {
                        String type = URLConnection.guessContentTypeFromName(file.getName());
                        // Falls back to a generic binary type when the file name gives none.
                        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                        // The body is sent with the file's length; the 404 below passes -1, which
                        // sends no body.
                        exchange.sendResponseHeaders(200, file.length());
                        Files.copy(file.toPath(), exchange.getResponseBody());
                    } else {
                        exchange.sendResponseHeaders(404, -1);
                    }
                } catch (InterruptedException e) {
                    // An interrupted wait keeps the interrupt flag and closes the exchange
                    // unanswered.
                    Thread.currentThread().interrupt();
                } finally {
                    exchange.close();
                }
            });
            http.start();
        }

        String url(String path) {
            // Uses the bound port, so a server made with port 0 gives the port it really got.
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        void stop() {
            // Opening the gate first releases any request still waiting, before stop(0) ends the
            // server without delay.
            gate.countDown();
            http.stop(0);
        }
    }
}
