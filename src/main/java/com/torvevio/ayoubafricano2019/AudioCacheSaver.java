/*
 * Started service that writes the AUDIO_CACHE extra to the app-private file FILENAME in the Parcel
 * layout of AudioCacheMap.writeToParcel. It then broadcasts one SAVED or ERROR intent carrying
 * FILENAME and stops its start id.
 */
package com.torvevio.ayoubafricano2019;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Ecrit le cache AUDIO_CACHE (ses octets de Parcel) dans le fichier prive FILENAME, puis diffuse
 * SAVED ou ERROR avec FILENAME.
 */
public class AudioCacheSaver extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String        filename = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FILENAME");
        AudioCacheMap cache    = intent.getParcelableExtra("com.torvevio.ayoubafricano2019.extra.AUDIO_CACHE");
        Intent        result   = new Intent("com.torvevio.ayoubafricano2019.AudioCacheSaver.broadcast.SAVED");
        Parcel        parcel   = Parcel.obtain();
        // MODE_PRIVATE replaces any earlier content of the file, so the file holds only the latest
        // saved cache.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException e) {
            // Only IOException is caught, so a failure to open or write the file becomes ERROR.
            // The parcel is recycled on both paths.
            result.setAction("com.torvevio.ayoubafricano2019.AudioCacheSaver.broadcast.ERROR");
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
