/*
 * Robolectric tests of AudioCacheService used as a cache. One test sets entries through the binder
 * and checks the stored values, the listener and the STATUS_CHANGE broadcast. The other checks how
 * createTempPath names files when a file already exists.
 */
package com.torvevio.ayoubafricano2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String URL = "http://127.0.0.1/sounds/a.mp3";

    @Test
    public void boundClientSetsAndReadsEntriesAndHearsStatusChanges() {
        ServiceHost host = new ServiceHost();
        host.start();
        // Taking the service through onBind follows the path a bound client uses.
        AudioCacheService service = ((ServiceBinder) host.service.onBind(new Intent())).getService();
        // Before any setter, the url is absent and its status reads as the NONE default.
        assertFalse(service.contains(URL));
        assertEquals(CacheStatus.NONE, service.getStatus(URL));

        final List<CacheStatus> heard = new ArrayList<>();
        service.setListener(new AudioCacheListener() {
            @Override
            public void onStatusChange(String url, CacheStatus status) {
                heard.add(status);
            }
        });
        service.setFilePath(URL, "/sounds/a.mp3");
        service.setAvailable(URL, true);
        service.setProgressAndStatus(URL, 50, CacheStatus.DOWNLOADING);
        host.run();

        assertEquals("/sounds/a.mp3", service.getFilePath(URL));
        assertTrue(service.isCached(URL));
        assertEquals(50, service.getItem(URL).progress);
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus(URL));
        // Only setProgressAndStatus changes the status, so the listener hears exactly one
        // DOWNLOADING; setFilePath and setAvailable notify no one.
        assertEquals(List.of(CacheStatus.DOWNLOADING), heard);
        Intent change = host.last("STATUS_CHANGE");
        // STATUS_CHANGE names the url in FILE and gives the status by its enum name in STATUS.
        assertEquals(URL, change.getStringExtra(ServiceHost.EXTRA + "FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(ServiceHost.EXTRA + "STATUS"));
    }

    @Test
    public void tempPathKeepsTheFileNameAndAvoidsExistingFiles() throws Exception {
        AudioCacheService service = new ServiceHost().start();
        String first = service.createTempPath(URL);
        // The first path is the url's last segment, a.mp3, directly inside the cache directory.
        assertEquals(new File(service.getCacheDirectory(), "a.mp3").getPath(), first);
        // The directory may not exist yet; it is created so that the first file can be made and
        // force a different second path.
        new File(service.getCacheDirectory()).mkdirs();
        assertTrue(new File(first).createNewFile());
        String second = service.createTempPath(URL);
        assertNotEquals(first, second);
        // The second path still ends in a.mp3, as a numbered prefix such as 1_a.mp3 would, and no
        // file exists there yet.
        assertTrue(second.endsWith("a.mp3"));
        assertFalse(new File(second).exists());
    }
}
