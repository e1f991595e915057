/*
 * Started service that rebuilds an AudioCacheMap from the private file named by the FILENAME
 * extra, reading the bytes that AudioCacheSaver wrote. Every start sends exactly one broadcast,
 * LOADED or ERROR, that carries FILENAME, and then stops its own start id.
 */
package com.torvevio.ayoubafricano2019;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Relit le fichier prive FILENAME ecrit par AudioCacheSaver et diffuse LOADED avec FILENAME et
 * AUDIO_CACHE, ou ERROR avec FILENAME.
 */
public class AudioCacheLoader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FILENAME");
        Intent result   = new Intent("com.torvevio.ayoubafricano2019.AudioCacheLoader.broadcast.LOADED");
        Parcel parcel   = Parcel.obtain();
        try {
            byte[] bytes = Files.readAllBytes(getFileStreamPath(filename).toPath());
            parcel.unmarshall(bytes, 0, bytes.length);
            // Unmarshalling leaves the read position at the end, so it is rewound to 0 for CREATOR
            // to read the count and then the entries.
            parcel.setDataPosition(0);
            result.putExtra("com.torvevio.ayoubafricano2019.extra.AUDIO_CACHE",
                            AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            // A missing file, a read failure or malformed bytes (such as an unknown status name
            // rejected by valueOf) turn the same intent into ERROR, with no AUDIO_CACHE attached.
            result.setAction("com.torvevio.ayoubafricano2019.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.torvevio.ayoubafricano2019.extra.FILENAME", filename);
        sendBroadcast(result);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
