/*
 * Cache listener that turns each status change into a service broadcast and then forwards it to
 * the listener stored on the service.
 */
package com.torvevio.ayoubafricano2019;

/**
 * Diffuse chaque changement de statut du cache par le service et le transmet a son ecouteur.
 */
public class ServiceCacheListener implements AudioCacheListener {

    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onStatusChange(String url, CacheStatus status) {
        // The broadcast is sent before the client listener runs. A null service listener only
        // skips the forwarding.
        service.broadcastStatusChange(url, status);
        if (service.listener != null) service.listener.onStatusChange(url, status);
    }
}
