/*
 * Binder handed to bound clients, which take the AudioCacheService object from it, as
 * AudioCacheServiceTest does through onBind.
 */
package com.torvevio.ayoubafricano2019;

import android.os.Binder;

/**
 * Donne le service aux clients lies.
 */
public class ServiceBinder extends Binder {

    final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        super();
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
