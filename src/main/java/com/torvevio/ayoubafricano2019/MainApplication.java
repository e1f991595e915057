/*
 * Stores the application context in a static field at startup, so classes that have no context of
 * their own can reach it.
 */
package com.torvevio.ayoubafricano2019;

import android.app.Application;
import android.content.Context;

/**
 * Garde le contexte de l'application pour les classes statiques qui n'en ont pas.
 */
public class MainApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Null until onCreate has run.
     */
    static Context getContext() {
        return context;
    }
}
