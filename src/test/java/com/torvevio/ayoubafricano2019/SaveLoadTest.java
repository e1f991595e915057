/*
 * Exercises saving and loading AudioCacheService's cache list through ServiceHost, sending action
 * intents and checking the broadcasts that come back. put marks a URL as downloaded with a per-URL
 * path. The tests cover the default file name and a round trip into a new service, a missing file,
 * and the rule that the currently loaded file is saved again before another load and on destroy.
 */
package com.torvevio.ayoubafricano2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

    static final String A = "http://127.0.0.1/a.mp3";
    static final String B = "http://127.0.0.1/b.mp3";
    static final String C = "http://127.0.0.1/c.mp3";

    ServiceHost host = new ServiceHost();
    /**
     * Each test starts with a started service; host.start replaces host.service, so later sends go
     * to the newest instance.
     */
    AudioCacheService service = host.start();

    void put(String url) {
        // The path only needs to differ per URL and compare equal after a reload.
        service.setFilePath(url, "/sounds/" + url.hashCode());
        service.setAvailable(url, true);
        service.setStatus(url, CacheStatus.DOWNLOADED);
    }

    static Intent file(String action, String filename) {
        return ServiceHost.action(action).putExtra(ServiceHost.EXTRA + "FILENAME", filename);
    }

    @Test
    public void savedListLoadsIntoANewService() {
        put(A);
        put(B);
        // An ERROR entry checks that status survives the round trip, not only DOWNLOADED.
        service.setStatus(B, CacheStatus.ERROR);
        // No FILENAME extra, so the SAVED broadcast reports the default name and the file lands in
        // the app's private files.
        host.send(ServiceHost.action("SAVE_CACHE"));
        assertEquals("com.torvevio.ayoubafricano2019_cache.dat",
                     host.last("SAVED").getStringExtra(ServiceHost.EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("com.torvevio.ayoubafricano2019_cache.dat").exists());

        // From here host.send reaches loaded, not service.
        AudioCacheService loaded = host.start();
        host.send(file("LOAD_CACHE", "com.torvevio.ayoubafricano2019_cache.dat"));
        assertNotNull(host.last("LOADED"));
        assertTrue(loaded.isCached(A));
        assertEquals(service.getFilePath(A), loaded.getFilePath(A));
        assertEquals(CacheStatus.DOWNLOADED, loaded.getStatus(A));
        assertEquals(service.getFilePath(B), loaded.getFilePath(B));
        assertEquals(CacheStatus.ERROR, loaded.getStatus(B));
    }

    @Test
    public void missingFileGivesErrorAndKeepsTheCache() {
        put(A);
        host.send(file("LOAD_CACHE", "missing.dat"));
        assertNotNull(host.last("ERROR"));
        assertTrue(service.isCached(A));
    }

    @Test
    public void requestLoadSavesTheLoadedFileThenLoads() {
        put(A);
        host.send(file("SAVE_CACHE", "a.dat"));
        put(B);
        host.send(file("SAVE_CACHE", "b.dat"));
        // a.dat, holding only A, becomes the loaded file; C is then added in memory only.
        host.send(file("LOAD_CACHE", "a.dat"));
        put(C);
        // Cleared so last and indexOf only see what requestLoad causes.
        host.broadcasts.clear();

        service.requestLoad("b.dat");
        // requestLoad is a direct call, so run must deliver any service intents it starts.
        host.run();
        Intent saved = host.last("SAVED");
        Intent loaded = host.last("LOADED");
        // The current state, A and C, goes back to a.dat before b.dat, holding A and B, replaces
        // it; hence C is gone.
        assertEquals("a.dat", saved.getStringExtra(ServiceHost.EXTRA + "FILENAME"));
        assertEquals("b.dat", loaded.getStringExtra(ServiceHost.EXTRA + "FILENAME"));
        assertTrue(host.broadcasts.indexOf(saved) < host.broadcasts.indexOf(loaded));
        assertTrue(service.isCached(B));
        assertFalse(service.contains(C));
    }

    @Test
    public void destroySavesTheLoadedFile() {
        // Saves an empty cache so a.dat becomes the loaded file.
        host.send(file("SAVE_CACHE", "a.dat"));
        host.send(file("LOAD_CACHE", "a.dat"));
        put(C);
        service.onDestroy();
        host.run();

        AudioCacheService next = host.start();
        host.send(file("LOAD_CACHE", "a.dat"));
        // C can only be in a.dat if onDestroy wrote the loaded file.
        assertTrue(next.isCached(C));
    }
}
