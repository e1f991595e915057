/*
 * The service field always holds the most recently started AudioCacheService: send calls its
 * onStartCommand directly, and run then alternates idling the main looper and delivering the next
 * pending service intent until neither has work left. A receiver on the application appends
 * matching broadcasts in arrival order, and last reads that list from its newest end. await
 * repeats run so that work posted from other threads is also delivered.
 */
package com.torvevio.ayoubafricano2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the example: starts AudioCacheService, hands each service
 * intent that the code starts to the service it names, runs the main looper and records the
 * AudioCache broadcasts.
 */
class ServiceHost {

    static final String BROADCAST = "com.torvevio.ayoubafricano2019.AudioCache.broadcast.";
    static final String EXTRA = "com.torvevio.ayoubafricano2019.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Replaced by each start; older instances get no further intents from send or run.
     */
    AudioCacheService service;

    ServiceHost() {
        IntentFilter filter = new IntentFilter();
        // Only these nine actions are recorded; other broadcasts are ignored.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED",
                                           "LOADED", "CANCELLED", "ERROR", "STATUS_CHANGE"})
            filter.addAction(BROADCAST + action);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Kept in arrival order, which last and the tests' index comparisons rely on.
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Creates a new AudioCacheService and sends it START. */
    AudioCacheService start() {
        // create runs onCreate; START goes through send so its effects and broadcasts settle
        // before returning.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        send(action("START"));
        return service;
    }

    static Intent action(String name) {
        return new Intent("com.torvevio.ayoubafricano2019.AudioCache.action." + name);
    }

    void send(Intent intent) {
        // Flags 0 and start id 1 are fixed for every intent, and the returned mode is ignored.
        service.onStartCommand(intent, 0, 1);
        run();
    }

    /** Runs the started services and the main looper until nothing is left to do. */
    void run() {
        Intent intent;
        do {
            // Idling first lets posted work run, since it may start services or send broadcasts
            // before the queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService removes the intent, so each one is delivered once.
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) break;
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // AudioCacheService intents go to the existing instance to keep its state; any
                // other service is built fresh for each intent.
                if (type == AudioCacheService.class) service.onStartCommand(intent, 0, 1);
                else Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A component class that cannot be loaded is a test setup error, not something to
                // skip.
                throw new IllegalStateException(e);
            }
        } while (true);
    }

    /** Runs until done holds (work on other threads included), 10 s at most. */
    void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms until a 10000 ms deadline, running the host each time.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            run();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    Intent last(String action) {
        // Searches newest first, so it returns the latest matching broadcast, or null if there is
        // none.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(BROADCAST + action)) return broadcasts.get(i);
        return null;
    }
}
