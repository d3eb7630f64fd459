/*
 * Keeps the application context in a static field from onCreate on, so getAppContext returns null
 * before the application's onCreate has run.
 */
package com.mivorio.dev758665.app890630;

import android.app.Application;
import android.content.Context;

public class MivorioApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
