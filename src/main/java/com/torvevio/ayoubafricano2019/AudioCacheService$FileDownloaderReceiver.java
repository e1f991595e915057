package com.torvevio.ayoubafricano2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Recepteur d'un téléchargement Service.
 * <p/>
 * Ce recepteur reçoit les requetes de statuts du FileDownloader.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    /**
     * Broadcasts for URIs missing from the current cache are ignored, for instance after a load
     * has replaced the cache.
     */
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.torvevio.ayoubafricano2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                String path = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.TO_PATH");
                // Status moves from QUEUED to DOWNLOADING here, then to DOWNLOADED, CANCELLED or
                // ERROR.
                service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(uri, path);
            }

        } else if ("com.torvevio.ayoubafricano2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String uri = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                String path     = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.TO_PATH");
                // Availability changes only on success. Cancelled and failed entries keep their
                // previous availability.
                service.cache.setAvailable(uri, true);
                service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.torvevio.ayoubafricano2019.extra.AUTOPLAY", false);
                service.broadcastDownloaded(uri, path, autoplay);
            }

        } else if ("com.torvevio.ayoubafricano2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                // A cancel updates the status but sends no broadcast of its own.
                service.cache.setStatus(uri, CacheStatus.CANCELLED);
            }

        } else if ("com.torvevio.ayoubafricano2019.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                service.cache.setStatus(uri, CacheStatus.ERROR);
                String error = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.ERROR_MESSAGE");
                // A non-empty ERROR_MESSAGE is sent with the URI in FILE. Otherwise the generic
                // error broadcast, with an empty FILE, is sent.
                if (error != null && error.length() > 0) service.broadcastErrorMessage(uri, error);
                else                                     service.broadcastError();
            }
        }
    }
}
