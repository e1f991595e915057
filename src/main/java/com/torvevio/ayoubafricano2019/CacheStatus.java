/*
 * States a cache entry can hold; AudioCacheMap writes their names into a Parcel, so the names are
 * part of the saved format.
 */
package com.torvevio.ayoubafricano2019;

/**
 * Statut d'un son du cache.
 */
public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
