/*
 * Carries the url and file path of one delete through FileReadTask and applies the outcome to
 * AudioCacheService when the task finishes. On success the entry becomes unavailable with status
 * READY and a deleted broadcast goes out; otherwise an error message naming the path is broadcast.
 */
package com.torvevio.ayoubafricano2019;

/**
 * Resultat de l'effacement d'un son du cache par FileReadTask.
 */
public class FileReadCallback {

    final AudioCacheService service;
    final String url;
    final String filePath;

    public FileReadCallback(AudioCacheService service, String url, String filePath) {
        super();
        this.service = service;
        this.url = url;
        this.filePath = filePath;
    }

    void onComplete(boolean deleted) {
        if (deleted) {
            // Comme deleteCached pour un fichier disparu : indisponible, statut READY.
            service.setAvailable(url, false);
            service.setStatus(url, CacheStatus.READY);
            service.broadcastDeleted(url, filePath);
        } else {
            service.broadcastErrorMessage(url, "Unable to delete " + filePath);
        }
    }
}
