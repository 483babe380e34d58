package com.velvonex.core;

import android.app.Application;
import android.content.Context;

/**
 * The SDK's Application: keeps the application context for code that has no other context.
 * getContext() is null when the app uses another Application class.
 */
public class UnionApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
