/*
 * Callback that receives a url and its new CacheStatus each time AudioCacheMap.setStatus runs.
 */
package com.torvevio.ayoubafricano2019;

/**
 * Ecouteur des changements de statut du cache.
 */
public interface AudioCacheListener {

    void onStatusChange(String url, CacheStatus status);
}
