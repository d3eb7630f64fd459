package com.mivorio.dev758665.app890630;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app under Robolectric, its host here, and prints what the screen shows: the
 * manifest's launcher activity, or the declared activity named by -Dactivity=ClassName. The
 * manifest's services run as a device would run them: bound ones hand out their binder, and each
 * intent the screen starts is handed to its service until none is left.
 * Run: mvn -q test -Dtest=AppHost [-Dactivity=SettingsActivity]
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private final Map<String, Service> services = new HashMap<String, Service>();

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (ServiceInfo info : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            ComponentName component = new ComponentName(context, info.name);
            IBinder binder = service(info.name).onBind(new Intent().setComponent(component));
            if (binder != null) {
                // The screens bind with the service's START action, or with its component alone.
                String start = context.getPackageName() + (info.name.endsWith(".AudioCacheService")
                        ? ".AudioCache.action.START" : ".audio.action.START");
                for (Intent bind : new Intent[] { new Intent(), new Intent(start) }) {
                    Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                            bind.setComponent(component), component, binder);
                }
            }
        }
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        } else {
            if (!name.contains(".")) {
                name = context.getPackageName() + "." + name;
            }
            intent = new Intent().setClassName(context, name);
        }
        Activity activity = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        runStartedServices();
        System.out.println("== " + name + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private Service service(String name) throws Exception {
        if (!services.containsKey(name)) {
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
        }
        return services.get(name);
    }

    private void runStartedServices() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // Lets background loads (loaders, tasks) finish and post their results.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
