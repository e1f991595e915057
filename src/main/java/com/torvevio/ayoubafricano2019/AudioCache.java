/*
 * Contract for a sound cache keyed by url: it looks up a url's file path, status and availability,
 * sets download progress and state, registers one status listener and names the cache directory.
 * AudioCacheMap is the in-memory implementation.
 */
package com.torvevio.ayoubafricano2019;

/**
 * Cache de sons, indexe par url.
 */
public interface AudioCache {

    CacheItem getItem(String url);

    String createTempPath(String url);

    String getFileName(String url);

    String getFilePath(String url);

    boolean contains(String url);

    boolean isCached(String url);

    CacheStatus getStatus(String url);

    void setProgress(String key, int progress);

    void setAvailable(String url, boolean available);

    void setProgressAndStatus(String key, int progress, CacheStatus status);

    void setStatus(String url, CacheStatus status);

    void setFilePath(String url, String filepath);

    void setListener(AudioCacheListener l);

    String getCacheDirectory();
}
