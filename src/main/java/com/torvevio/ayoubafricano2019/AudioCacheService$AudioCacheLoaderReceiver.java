package com.torvevio.ayoubafricano2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Charge externalement un cache sauvegarde.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    /**
     * Service fields are read and written directly without locking. Receivers registered this way
     * run on the main thread, like the service callbacks.
     */
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.torvevio.ayoubafricano2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String file = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FILENAME");
            // Only the result for the load in flight is accepted. Results for earlier or unrelated
            // loads are ignored.
            if (file != null && file.equals(service.loadingFile)) {
                service.loadedFile = file;
                // The whole cache is replaced by the loaded map, dropping the previous entries.
                // The listener is set on the received instance.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.torvevio.ayoubafricano2019.extra.AUDIO_CACHE");
                if (file.equals(service.pendingLoad))
                    service.pendingLoad = "";
                service.cache.setListener(new LoaderCacheListener(this));
                service.broadcastLoaded(file);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.torvevio.ayoubafricano2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.torvevio.ayoubafricano2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
