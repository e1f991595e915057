/*
 * Mutable record for one url. A new item has an empty filePath, status NONE and progress 0, and is
 * not available.
 */
package com.torvevio.ayoubafricano2019;

/**
 * Un son du cache.
 */
public class CacheItem {

    final String url;
    String       filePath;
    CacheStatus  status;
    int          progress;
    boolean      available;

    public CacheItem(String url) {
        this.url = url;
        filePath = "";
        status = CacheStatus.NONE;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
