/*
 * Same listener as ServiceCacheListener, bound to the AudioCacheService held by the given load
 * receiver; it adds no behaviour of its own.
 */
package com.torvevio.ayoubafricano2019;

/**
 * Ecouteur d'un cache charge : le meme travail que ServiceCacheListener, pour le service du
 * recepteur de chargement.
 */
public class LoaderCacheListener extends ServiceCacheListener {

    public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
