/*
 * Started service that fetches a url over HTTP on its own thread and writes the body to TO_PATH.
 * It reports each state by a broadcast named FileDownloader.broadcast.<state> that carries
 * FROM_URI. A start with the CANCEL action only raises the flag of the running download for that
 * url, and the copy loop checks that flag between reads. The shared running map links the two: a
 * download registers its flag before its thread starts and removes it when done.
 */
package com.torvevio.ayoubafricano2019;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Telecharge FROM_URI vers TO_PATH dans un thread et diffuse DOWNLOADING, puis DOWNLOADED, ERROR
 * ou CANCELLED. L'action CANCEL arrete le telechargement en cours de FROM_URI.
 */
public class FileDownloader extends Service {

    /**
     * Telechargements en cours par url ; l'annulation leve leur drapeau.
     */
    static final Map<String, AtomicBoolean> running = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String uri = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI");
        if ("com.torvevio.ayoubafricano2019.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            AtomicBoolean cancelled = running.get(uri);
            // A cancel for a url that is not in running has no effect.
            if (cancelled != null) cancelled.set(true);
        } else if (uri != null) {
            final AtomicBoolean cancelled = new AtomicBoolean();
            // A second download of the same url replaces the map entry, so a later CANCEL reaches
            // only the newest flag.
            running.put(uri, cancelled);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent, uri, cancelled);
                    // The two-argument remove deletes the entry only while it still holds this
                    // download's flag, so a finished older download cannot unregister a newer one
                    // for the same url.
                    running.remove(uri, cancelled);
                    // stopSelf(startId) stops the service only if no later start has arrived, so
                    // downloads running side by side keep it alive.
                    stopSelf(startId);
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    private void download(Intent intent, String uri, AtomicBoolean cancelled) {
        String path = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.TO_PATH");
        File   file = new File(path);
        // An existing target is an error unless OVERWRITE is true. The check runs before
        // DOWNLOADING is sent, so this ERROR is the only broadcast.
        if (file.exists() && !intent.getBooleanExtra("com.torvevio.ayoubafricano2019.extra.OVERWRITE", false)) {
            sendError(uri, "File already exists: " + path);
            return;
        }
        // DOWNLOADING goes out before connecting, so it also precedes any ERROR caused by the
        // network or the HTTP status.
        sendBroadcast(report("DOWNLOADING", uri).putExtra("com.torvevio.ayoubafricano2019.extra.TO_PATH", path));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.ACCEPT_HEADER"));
            try {
                // Any status other than 200, such as a 404, becomes an IOException so that it
                // takes the same cleanup and ERROR path.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                ArrayList<String> unacceptables =
                        intent.getStringArrayListExtra("com.torvevio.ayoubafricano2019.extra.UNACCEPTABLE_MIME_TYPES");
                // Each listed entry is a prefix tested against the lowercased Content-Type, so
                // text/html rejects text/html; charset=utf-8. Only the header is lowercased, so
                // entries must be lower case. A missing header or list skips the check.
                if (type != null && unacceptables != null) {
                    for (String unacceptable : unacceptables)
                        if (type.toLowerCase().startsWith(unacceptable))
                            throw new IOException("Unacceptable type: " + type);
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // The flag is tested before each read, so after a cancel at most one more 8 KB
                    // buffer is written; the loop then ends as if the stream had ended.
                    for (int n; !cancelled.get() && (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            // A cancelled copy leaves a partial file, which is deleted before CANCELLED is sent.
            // DOWNLOADED carries TO_PATH and echoes AUTOPLAY from the request.
            if (cancelled.get()) {
                file.delete();
                sendBroadcast(report("CANCELLED", uri));
            } else {
                sendBroadcast(report("DOWNLOADED", uri)
                        .putExtra("com.torvevio.ayoubafricano2019.extra.TO_PATH", path)
                        .putExtra("com.torvevio.ayoubafricano2019.extra.AUTOPLAY",
                                  intent.getBooleanExtra("com.torvevio.ayoubafricano2019.extra.AUTOPLAY", false)));
            }
        } catch (IOException e) {
            // The target may already be open or partly written, so it is deleted. The message is
            // the exception's toString; for a 404 it starts with java.io.IOException: HTTP 404.
            file.delete();
            sendError(uri, e.toString());
        }
    }

    private void sendError(String uri, String message) {
        sendBroadcast(report("ERROR", uri).putExtra("com.torvevio.ayoubafricano2019.extra.ERROR_MESSAGE", message));
    }

    private static Intent report(String what, String uri) {
        // The action suffix is the state name, for example ERROR. Every report gets
        // CATEGORY_DEFAULT and FROM_URI.
        Intent intent = new Intent("com.torvevio.ayoubafricano2019.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI", uri);
        return intent;
    }
}
