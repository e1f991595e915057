/*
 * End-to-end run of the service against a live url given by -Durl. It prints each broadcast the
 * host recorded as one line: the action without the BROADCAST prefix, then each extra as key=value
 * without the EXTRA prefix. It then runs the two store link classes in a Robolectric activity and
 * prints the link each one started, or the latest toast when nothing was started.
 */
package com.torvevio.ayoubafricano2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Objects;

/**
 * The start: Robolectric hosts AudioCacheService as Android would, gets the intents that the
 * app's activities send, and prints each AudioCache broadcast; then the two store links run.
 * mvn -B test -Dtest=AudioCacheExample -Durl=http://127.0.0.1:8000/sound.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    ServiceHost host;
    int printed;

    void print() {
        // printed counts the broadcasts already written, so each call prints only those recorded
        // since the last call.
        for (; printed < host.broadcasts.size(); printed++) {
            Intent intent = host.broadcasts.get(printed);
            StringBuilder line = new StringBuilder(intent.getAction().substring(ServiceHost.BROADCAST.length()));
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet())
                line.append(' ').append(key.substring(ServiceHost.EXTRA.length())).append('=').append(extras.get(key));
            System.out.println(line);
        }
    }

    @Test
    public void run() throws Exception {
        final String url = Objects.requireNonNull(System.getProperty("url"), "give -Durl=<an audio URL>");
        host = new ServiceHost();
        final AudioCacheService service = host.start();

        host.send(ServiceHost.action("DOWNLOAD").putExtra(ServiceHost.EXTRA + "FROM_URI", url));
        // Waits until the download leaves QUEUED and DOWNLOADING, whichever end state it reaches.
        host.await(() -> service.getStatus(url) != CacheStatus.QUEUED && service.getStatus(url) != CacheStatus.DOWNLOADING);
        // Save and load run between the download and the delete, so their broadcasts appear in the
        // printed sequence.
        host.send(ServiceHost.action("SAVE_CACHE"));
        host.send(ServiceHost.action("LOAD_CACHE"));
        host.send(ServiceHost.action("DELETE").putExtra(ServiceHost.EXTRA + "FROM_URI", url));
        // Deletion finishes asynchronously, so printing waits until the url is no longer cached.
        host.await(() -> !service.isCached(url));
        print();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Market42135().runIntent(activity);
        System.out.println("Market42135: " + shadowOf(activity).getNextStartedActivity().getDataString());
        new Market42136().runIntent(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Market42136 may start no activity; in that case the text of the latest toast is printed
        // instead.
        System.out.println("Market42136: " + (started != null ? started.getDataString() : ShadowToast.getTextOfLatestToast()));
    }
}
