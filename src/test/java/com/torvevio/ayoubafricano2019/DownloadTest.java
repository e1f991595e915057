/*
 * Robolectric tests of downloads through AudioCacheService against a local HTTP server on a free
 * port. The server answers by path suffix: .mp3 with five bytes as audio/mpeg, .html with the same
 * bytes as text/html, .slow with one byte at a time, and anything else with 404. The tests cover a
 * full download followed by a repeat request, a refused type, a failed fetch, the offline case and
 * cancellation.
 */
package com.torvevio.ayoubafricano2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    static final byte[] SOUND = {1, 2, 3, 4, 5};

    HttpServer server;
    String base;
    ServiceHost host = new ServiceHost();
    AudioCacheService service;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".mp3")) reply(exchange, "audio/mpeg", SOUND);
            else if (path.endsWith(".html")) reply(exchange, "text/html", SOUND);
            else if (path.endsWith(".slow")) slow(exchange);
            else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        service = host.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length equals the body length, so the client reads exactly five bytes.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Sends one byte each 50 ms, 10 s at most, until the client goes away. */
    static void slow(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // With HttpServer, length 0 means a chunked body of unknown size, so the client reads
        // until the stream ends or it stops reading.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < 200; i++) {
                out.write(i);
                out.flush();
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // the client cancelled
        }
        exchange.close();
    }

    Intent download(String url) {
        return ServiceHost.action("DOWNLOAD").putExtra(ServiceHost.EXTRA + "FROM_URI", url)
                                             .putExtra(ServiceHost.EXTRA + "AUTOPLAY", true);
    }

    @Test
    public void downloadActionCachesTheServedFile() throws Exception {
        String url = base + "a.mp3";
        host.send(download(url));
        host.await(() -> host.last("DOWNLOADED") != null);

        Intent downloading = host.last("DOWNLOADING");
        Intent downloaded = host.last("DOWNLOADED");
        // DOWNLOADING must be recorded before DOWNLOADED, and both must name the same TO_PATH.
        assertTrue(host.broadcasts.indexOf(downloading) < host.broadcasts.indexOf(downloaded));
        assertEquals(url, downloading.getStringExtra(ServiceHost.EXTRA + "FROM_URI"));
        String path = downloaded.getStringExtra(ServiceHost.EXTRA + "TO_PATH");
        assertEquals(path, downloading.getStringExtra(ServiceHost.EXTRA + "TO_PATH"));
        assertEquals(url, downloaded.getStringExtra(ServiceHost.EXTRA + "FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(ServiceHost.EXTRA + "AUTOPLAY", false));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url));

        // A repeat request for a cached url does not fetch again. It answers ALREADY_IN_CACHE with
        // the stored path and moves the status to READY.
        host.send(download(url));
        assertEquals(path, host.last("ALREADY_IN_CACHE").getStringExtra(ServiceHost.EXTRA + "TO_PATH"));
        assertEquals(CacheStatus.READY, service.getStatus(url));
    }

    @Test
    public void refusedTypeAndFailedFetchEndInError() throws Exception {
        // page.html is refused for its text/html type and missing fails with 404. Both must end
        // with status ERROR and no file.
        for (final String url : new String[] {base + "page.html", base + "missing"}) {
            // Clearing the broadcasts makes host.last("ERROR") refer to this url's run only.
            host.broadcasts.clear();
            // The call returns true while online even though the fetch fails later, because the
            // failure arrives asynchronously.
            assertTrue(service.download(url, false, false));
            host.await(() -> host.last("ERROR") != null);
            assertEquals(CacheStatus.ERROR, service.getStatus(url));
            // The service's ERROR broadcast names the url in FILE, whereas the downloader's own
            // broadcasts use FROM_URI.
            assertEquals(url, host.last("ERROR").getStringExtra(ServiceHost.EXTRA + "FILE"));
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void offlineQueuesNothing() {
        // Removing the active network makes NetworkUtils.isConnected return false.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, download returns false, the entry stays NONE and no service is started.
        assertFalse(service.download(base + "a.mp3", false, false));
        assertEquals(CacheStatus.NONE, service.getStatus(base + "a.mp3"));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void cancelDownloadStopsItAndRemovesThePartialFile() throws Exception {
        final String url = base + "sound.slow";
        host.send(download(url));
        // Waits until bytes have reached the file, so the cancel hits a download inside the copy
        // loop with a partial file on disk.
        host.await(() -> service.getStatus(url) == CacheStatus.DOWNLOADING && new File(service.getFilePath(url)).length() > 0);
        service.cancelDownload(url);
        host.await(() -> service.getStatus(url) == CacheStatus.CANCELLED);
        // The partial file must be deleted, and DOWNLOADED must never have been sent.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertNull(host.last("DOWNLOADED"));
    }
}
