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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the manifest's services under Robolectric as a device would: a service that binds hands its
 * binder to the binds the screens make (with its START action, or by its component alone), and
 * AudioService's to any other bind; each intent the app starts is handed to its service.
 */
final class DeviceServices {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services =
            new LinkedHashMap<String, ServiceController<? extends Service>>();
    /** The intents handed to the services so far, in order. */
    final List<Intent> started = new ArrayList<Intent>();

    DeviceServices() throws Exception {
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            ComponentName component = new ComponentName(app, info.name);
            IBinder binder = service(info.name).onBind(new Intent().setComponent(component));
            if (binder != null) {
                String start = app.getPackageName() + (info.name.endsWith(".AudioCacheService")
                        ? ".AudioCache.action.START" : ".audio.action.START");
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
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
        }
        return services.get(name).get();
    }

    <T extends Service> T get(Class<T> type) throws Exception {
        return type.cast(service(type.getName()));
    }

    /** Hands each intent the app started to its service, until none is left. */
    void run() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, started.size());
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stops every service and drops the cache map they share, as at a new start of the app. */
    void destroy() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        AudioCacheService.putCache("audio_cache.dat", null);
    }
}
