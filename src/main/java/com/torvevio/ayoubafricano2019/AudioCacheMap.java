/*
 * Keeps cache entries in memory, one CacheItem per url. Reads go through getItem, which hands back
 * a fresh blank item for an unknown url without storing it. Every setter goes through item(),
 * which creates the entry on its first write. Only setStatus notifies the listener. writeToParcel
 * and CREATOR serialize the entries in insertion order so that AudioCacheSaver and
 * AudioCacheLoader can store and restore them. The listener is not serialized.
 */
package com.torvevio.ayoubafricano2019;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AudioCache en memoire, indexe par url. Il voyage en Parcel vers le saver et depuis le loader ;
 * l'ecouteur n'en fait pas partie.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so writeToParcel writes entries in the order their urls
     * were first set.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<>();
    AudioCacheListener listener;

    public AudioCacheMap() {
        super();
    }

    /**
     * @return l'element de l'url, cree s'il manque.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An unknown url gets a new blank item (empty filePath, NONE, progress 0, not available)
        // that is not stored, so reads never add entries and contains stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String createTempPath(String url) {
        String name = getFileName(url);
        File file = new File(getCacheDirectory(), name);
        // Prefixes a counter until the name is free. If a.mp3 exists, it tries 1_a.mp3, then
        // 2_a.mp3, and returns the first that does not exist; the path is not reserved.
        for (int i = 1; file.exists(); i++) file = new File(getCacheDirectory(), i + "_" + name);
        return file.getPath();
    }

    @Override
    public String getFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return name != null ? name : "";
    }

    @Override
    public String getFilePath(String url) {
        return getItem(url).filePath;
    }

    @Override
    public boolean contains(String url) {
        return items.containsKey(url);
    }

    @Override
    public boolean isCached(String url) {
        return getItem(url).available;
    }

    @Override
    public CacheStatus getStatus(String url) {
        return getItem(url).status;
    }

    @Override
    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    @Override
    public void setAvailable(String url, boolean available) {
        item(url).available = available;
    }

    @Override
    public void setProgressAndStatus(String key, int progress, CacheStatus status) {
        item(key).progress = progress;
        // Progress is written first and the status goes through setStatus, so the listener is
        // still notified.
        setStatus(key, status);
    }

    @Override
    public void setStatus(String url, CacheStatus status) {
        item(url).status = status;
        // The listener runs on the caller's thread after the item has been updated.
        if (listener != null) listener.onStatusChange(url, status);
    }

    @Override
    public void setFilePath(String url, String filepath) {
        item(url).filePath = filepath;
    }

    @Override
    public void setListener(AudioCacheListener l) {
        listener = l;
    }

    @Override
    public String getCacheDirectory() {
        // Resolved from the application context on every call, so MainApplication.onCreate must
        // already have run.
        return new File(MainApplication.getContext().getCacheDir(), "sounds").getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: a leading count, then for each entry its url, filePath, status name, progress,
        // and available as 1 or 0. CREATOR must read the same fields in the same order.
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            dest.writeString(item.url);
            dest.writeString(item.filePath);
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.available ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads as many entries as the leading count gives. A repeated url overwrites the
            // earlier entry through item().
            for (int n = source.readInt(); n > 0; n--) {
                CacheItem item = map.item(source.readString());
                item.filePath = source.readString();
                // Status is stored by enum name, so renaming a CacheStatus constant makes caches
                // saved earlier throw here.
                item.status = CacheStatus.valueOf(source.readString());
                item.progress = source.readInt();
                item.available = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
