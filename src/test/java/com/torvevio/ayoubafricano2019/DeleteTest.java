/*
 * Robolectric tests of removing a cached sound: the DELETE action with the file present,
 * deleteCached when the file has already gone, and deleteCached for a url that was never cached.
 */
package com.torvevio.ayoubafricano2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    static final String URL = "http://127.0.0.1/sounds/a.mp3";

    ServiceHost host = new ServiceHost();
    AudioCacheService service = host.start();

    /**
     * Registers URL as an available, DOWNLOADED entry at a fresh temp path. It creates the file
     * only when present is true; the entry is set either way.
     */
    File cached(boolean present) throws Exception {
        File file = new File(service.createTempPath(URL));
        if (present) {
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        service.setFilePath(URL, file.getPath());
        service.setAvailable(URL, true);
        service.setStatus(URL, CacheStatus.DOWNLOADED);
        return file;
    }

    @Test
    public void deleteActionRemovesTheFile() throws Exception {
        File file = cached(true);
        host.send(ServiceHost.action("DELETE").putExtra(ServiceHost.EXTRA + "FROM_URI", URL));
        // Deletion runs asynchronously, so the test waits for the DELETED broadcast before
        // checking the file and the entry.
        host.await(() -> host.last("DELETED") != null);

        Intent deleted = host.last("DELETED");
        assertEquals(URL, deleted.getStringExtra(ServiceHost.EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(ServiceHost.EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(URL));
        // After deletion the entry stays in the cache, unavailable, with status READY.
        assertEquals(CacheStatus.READY, service.getStatus(URL));
    }

    @Test
    public void goneFileAndUnknownUrl() throws Exception {
        cached(false);
        // A file that is already gone still returns true and ends in the same state, but sends no
        // DELETED broadcast.
        assertTrue(service.deleteCached(URL));
        host.run();
        assertFalse(service.isCached(URL));
        assertEquals(CacheStatus.READY, service.getStatus(URL));
        assertNull(host.last("DELETED"));

        // An unknown url returns false and must not create an entry.
        assertFalse(service.deleteCached("http://127.0.0.1/unknown.mp3"));
        assertFalse(service.contains("http://127.0.0.1/unknown.mp3"));
    }
}
