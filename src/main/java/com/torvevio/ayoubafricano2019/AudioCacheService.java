/*
 * Keeps an AudioCache of downloaded sounds, an AudioCacheMap unless a completed load replaces it,
 * answers the AudioCache calls by delegating to it, and hands long work to three other services
 * started with intents: FileDownloader fetches files, AudioCacheSaver writes the map to a file and
 * AudioCacheLoader reads one back. Their results come back as broadcasts to three nested receivers
 * registered in onCreate. Those receivers update the map and the service's bookkeeping fields,
 * then rebroadcast AudioCache actions for the rest of the app. savingFile and loadingFile name the
 * one save and the one load in flight, so results for any other file are ignored. loadedFile and
 * pendingLoad chain a save of the current file before a new file is loaded, and onDestroy
 * unregisters the receivers and issues a final save of loadedFile before dropping the map.
 */
package com.torvevio.ayoubafricano2019;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * <p/>
 * Ce service est une implementation d'AudioCache.
 * Il peut être utilisé pour telecharger, supprimer et effacer des sons
 * dans un répertoire spécifique. Il peut enregistrer et charger sa liste de sons
 * à partir d'un fichier externe.
 *
 * @see AudioCacheMap
 * @see AudioCacheSaver
 * @see AudioCacheLoader
 * @see FileDownloader
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Backing cache that every AudioCache method delegates to; it is null after onDestroy, which
     * is why each delegating method checks it, and it is replaced wholesale when a load completes.
     */
    AudioCache cache;
    AudioCacheListener listener;


    /**
     * Receiver for AudioCacheSaver results, registered in onCreate and unregistered in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, "" when none; saveCache skips a request for this same name, and
     * the saver receiver only acts on results carrying it.
     */
    String   savingFile;
    /**
     * Set true when a save is started and false when its result arrives or the receiver is torn
     * down.
     */
    boolean  saving;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Same role as savingFile for AudioCacheLoader: loadCache skips a second request for this
     * name, and loader results for other names are ignored.
     */
    String   loadingFile;
    boolean  loading;

    /**
     * Name of the file whose contents fill the cache, "" until a LOADED result arrives;
     * requestLoad compares against it and onDestroy saves back to it.
     */
    String loadedFile;
    /**
     * File waiting to be loaded once the save of loadedFile ends, "" when none; the saver receiver
     * consumes it on SAVED, CANCELLED or ERROR.
     */
    String pendingLoad;

    /**
     * Receiver for FileDownloader progress and results.
     */
    private FileDownloaderReceiver downloaderReceiver;
    final private Handler handler;


    /**
     * Fields get their defaults here, before onCreate; the empty strings matter because
     * requestLoad and onDestroy test loadedFile by length and equals.
     */
    public AudioCacheService() {
        super();
        handler = new Handler();
        loadedFile = "";
        pendingLoad = "";
        cache = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service instance is built for each bind call.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind rather than onBind when clients bind again
        // after all of them have unbound.
        return true;
    }


    /**
     * On initialise le cache, le recepteur
     * de telechargement et de chargement / sauvegarde.
     */
    @Override
    public void onCreate() {

        // A null cache, or the AudioCacheMap.EMPTY constant, is replaced by a fresh map, so the
        // listener set next and later writes go to a new map rather than the constant.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();

        // The listener is attached here; a completed load swaps the cache and attaches a
        // LoaderCacheListener instead.
        cache.setListener(new ServiceCacheListener(this));

        // on lie et initialise le télécharger recepteur.
        if (downloaderReceiver == null) {
            // Downloader results arrive as four actions under the default category; the null check
            // on the field means a receiver already present is not registered again.
            IntentFilter downloadFilter =
                    new IntentFilter("com.torvevio.ayoubafricano2019.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.torvevio.ayoubafricano2019.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.torvevio.ayoubafricano2019.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.torvevio.ayoubafricano2019.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) registerReceiver(downloaderReceiver, downloadFilter);
        }

        // on lie et initialise les receiver de sauvegarde / chargement.
        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter("com.torvevio.ayoubafricano2019.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.torvevio.ayoubafricano2019.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.torvevio.ayoubafricano2019.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, saverFilter);
                // Save bookkeeping is reset when the receiver is registered, so no stale
                // savingFile blocks the first saveCache call.
                saving = false;
                savingFile = "";
            }
        }

        // on lie et initialise le loaderReceiver.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                    new IntentFilter("com.torvevio.ayoubafricano2019.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.torvevio.ayoubafricano2019.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.torvevio.ayoubafricano2019.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFile = "";
            }
        }

    }//fin onCreate


    /**
     * On desenregistre et suprrime le receiver.
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so its SAVED result is not handled
        // here and no pending load is started from it.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFile before saveCache matters: if a save of loadedFile were still in
            // flight, the guard in saveCache would otherwise skip this final one.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // on sauvegarde le cache chargé.
        saveCache(loadedFile);

        if (cache != null) {
            // The listener is detached before the reference is dropped; from here every delegating
            // method returns its fallback, such as "" or CacheStatus.NONE.
            cache.setListener(null);
        }
        cache = null;
    }


    /**
     * Point d'entré pour les autres activites.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START and SET_ITEM do nothing beyond starting the service; the other actions read their
        // arguments from the shared extra keys.
        String action = intent.getAction();

        // Rien à faire au démarrage.
        if (action.equals("com.torvevio.ayoubafricano2019.AudioCache.action.START")) {

        }

        // Demande au saver d'enregistrer notre cache.
        else if (action.equals("com.torvevio.ayoubafricano2019.AudioCache.action.SAVE_CACHE")) {
            // An absent or empty FILENAME falls back to the default cache file name, so SAVE_CACHE
            // and LOAD_CACHE without extras both use the same file.
            String saveFile = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FILENAME");
            if (saveFile == null || saveFile.length() == 0)
                saveFile = "com.torvevio.ayoubafricano2019_cache.dat";
            saveCache(saveFile);
        }


        // Demande le chargement de notre cache.
        else if (action.equals("com.torvevio.ayoubafricano2019.AudioCache.action.LOAD_CACHE")) {
            String loadFile = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FILENAME");
            if (loadFile == null || loadFile.length() == 0)
                loadFile = "com.torvevio.ayoubafricano2019_cache.dat";
            loadCache(loadFile);
        }


        // Non géré.
        else if (action.equals("com.torvevio.ayoubafricano2019.AudioCache.action.SET_ITEM")) {
        }

        // On telecharge le fichier.
        else if (action.equals("com.torvevio.ayoubafricano2019.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false when absent; the boolean result of download
            // is dropped here, and outcomes are reported by broadcast.
            download(intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI"),
                     intent.getBooleanExtra("com.torvevio.ayoubafricano2019.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.torvevio.ayoubafricano2019.extra.AUTOPLAY", false));
        }

        // On efface le fichier cache.
        else if (action.equals("com.torvevio.ayoubafricano2019.AudioCache.action.DELETE")) {
            // The returned flag is dropped here.
            deleteCached(intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, Android does not restart the service to
        // redeliver these intents.
        return START_NOT_STICKY;
    }


    /**
     * Sauvegarde le cache sur un fichier externe.
     *
     * @param filename Fichier cible
     */
    private void saveCache(final String filename) {

        // Requires a non-empty name and a live cache, and skips a name already being saved. The
        // cache is cast to AudioCacheMap to go into the intent, so it must be that class. Example:
        // while "a.dat" is saving, saveCache("a.dat") is ignored. saveCache("b.dat") starts and
        // overwrites savingFile, after which a SAVED result for "a.dat" no longer matches and the
        // receiver ignores it.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            intent.putExtra("com.torvevio.ayoubafricano2019.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.torvevio.ayoubafricano2019.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }


    /**
     * Charge externalement un cache sauvegarde.
     *
     * @param filename fichier externe
     */
    final void loadCache(String filename) {
        // Same guard shape as saveCache, checked against loadingFile. The cache must be non-null
        // even though it is not sent, so no load starts after onDestroy. Starting the load of the
        // pending file consumes pendingLoad here; when the guard skips, pendingLoad is left as it
        // was.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.torvevio.ayoubafricano2019.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingLoad))
                pendingLoad = "";
        }
    }


    /**
     * Demande de chargement d'un fichier.
     * <p/>
     * Si un autre fichier est chargé, le cache est sauvegarde et
     * le fichier demandé est mis en attente de chargement.
     *
     * @param filename fichier à charger.
     */
    public final void requestLoad(final String filename) {
        // There are three cases. If nothing is loaded yet, the file loads directly. If a different
        // file is loaded, the new one is queued in pendingLoad and the current one is saved first;
        // the saver receiver starts the load however that save ends. If the file is the one
        // already loaded, any pending request is cleared. Example: with loadedFile "a.dat",
        // requestLoad("b.dat") sets pendingLoad to "b.dat" and saves "a.dat"; on SAVED for
        // "a.dat", loadCache("b.dat") runs. If "a.dat" was already saving, saveCache skips, and
        // the result of that in-flight save triggers the load. Empty or null names are ignored.
        if (filename != null && filename.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(filename);
            } else {
                if (!filename.equals(loadedFile)) {
                    pendingLoad = filename;
                    saveCache(loadedFile);
                } else pendingLoad = "";

            }
        }
    }


    /**
     * Broadcast erreur fichier.
     *
     * @param filename nom de fichier correspondant à l'erreur, indetermine
     *                 si vide ou nul
     */
    final void broadcastFileError(String filename) {
        // Unlike broadcastError, FILE carries the given name, so listeners can tell which file
        // failed only when it is non-empty.
        Intent intent = new Intent();
        intent.setAction("com.torvevio.ayoubafricano2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.ayoubafricano2019.extra.FILE", filename);
        sendBroadcast(intent);
    }


    /**
     * Broadcast annulation sauvegarde / chargement.
     *
     * @param filename Nom de fichier
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.ayoubafricano2019.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.ayoubafricano2019.extra.FILENAME", filename);
        sendBroadcast(intent);
    }


    /**
     * Sent by the loader receiver once the new map is in place.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.ayoubafricano2019.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.ayoubafricano2019.extra.FILENAME", filename);
        sendBroadcast(intent);
    }


    /**
     * Sent by the saver receiver before any pending load is started.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.ayoubafricano2019.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.ayoubafricano2019.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Each delegating accessor falls back when cache is null, returning CacheItem.empty(), "",
     * false or CacheStatus.NONE; each setter then does nothing.
     */
    @Override
    public final CacheItem getItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public final String createTempPath(String url) {
        return cache != null ? cache.createTempPath(url) : "";
    }

    @Override
    public final String getFileName(String url) {
        return cache != null ? cache.getFileName(url) : "";
    }

    @Override
    public final String getFilePath(String url) {
        return cache != null ? cache.getFilePath(url) : "";
    }


    @Override
    public final boolean contains(String url) {
        return cache != null && cache.contains(url);
    }


    @Override
    public final boolean isCached(String url) {
        return cache != null && cache.isCached(url);
    }


    @Override
    public final CacheStatus getStatus(String url) {
        return cache != null ? cache.getStatus(url) : CacheStatus.NONE;
    }

    @Override
    public final void setProgress(String key, int progress) {
        if(cache != null) cache.setProgress(key, progress);
    }


    @Override
    public final void setAvailable(String url, boolean available) {
        if(cache != null) cache.setAvailable(url, available);
    }


    @Override
    public final void setProgressAndStatus(String key, int progress, CacheStatus status) {
        if(cache != null) cache.setProgressAndStatus(key, progress, status);
    }


    @Override
    public final void setStatus(String url, CacheStatus status) {
        if(cache != null) cache.setStatus(url, status);
    }


    @Override
    public final void setFilePath(String url, String filepath) {
        if(cache != null) cache.setFilePath(url, filepath);
    }


    /**
     * Definit l'ecouteur du cache.
     */
    @Override
    public final void setListener(AudioCacheListener l) {
        // Stored only in this service's field; the cache keeps the listener attached in onCreate
        // or by the loader receiver.
        listener = l;
    }


    /**
     * Telechargement d'un fichier au format Uri
     * dans le cache.
     *
     * @param url  uri du fichier à telecharger
     * @param overwrite booleen de reecriture de fichier.
     * @param play booleen autoplay
     * @return true si le telechargement demarre ou si le fichier est deja dans le cache,
     * false sinon.
     */
    public final boolean download(String url, boolean overwrite, boolean play) {
        // Returns true in two cases. The first is a cached entry, not overwritten, whose file
        // exists; it is marked READY and ALREADY_IN_CACHE is broadcast. The second is a download
        // handed to FileDownloader. It returns false for a null cache, an empty url or no
        // connectivity. A cached entry whose file is gone from disk falls through to a fresh
        // download.
        boolean isDownloading = false;
        if (cache != null && url != null && url.length() > 0) {

            // On verifie si le son n'a pas déjà été téléchargé.
            if (!overwrite && cache.isCached(url)) {
                // Reached only when overwrite is false and the entry is cached; whether the file
                // exists on disk decides, not the cache flag alone.
                String path = cache.getFilePath(url);
                File   f    = new File(path);
                if (f.exists()) {
                    cache.setStatus(url, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.torvevio.ayoubafricano2019.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI", url);
                    intent.putExtra("com.torvevio.ayoubafricano2019.extra.TO_PATH", path);
                    intent.putExtra("com.torvevio.ayoubafricano2019.extra.AUTOPLAY", play);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // On verifie qu'il y a de la connectivité.
            if (NetworkUtils.isConnected()) {
                // QUEUED is set before the downloader starts; the downloader's DOWNLOADING
                // broadcast moves the entry on, and cancelDownload depends on that status.
                cache.setStatus(url, CacheStatus.QUEUED);
                isDownloading = true;
                // The result of mkdirs is ignored. The directory is created before the temp path
                // is made and written back to the entry, and TO_PATH is then read back from the
                // entry.
                File path = new File(cache.getCacheDirectory());
                path.mkdirs();
                String tempPath = cache.createTempPath(url);
                cache.setFilePath(url, tempPath);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI", url);
                intent.putExtra("com.torvevio.ayoubafricano2019.extra.TO_PATH", cache.getFilePath(url));
                intent.putExtra("com.torvevio.ayoubafricano2019.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.torvevio.ayoubafricano2019.extra.AUTOPLAY", play);
                intent.putExtra("com.torvevio.ayoubafricano2019.extra.OVERWRITE", false);
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("com.torvevio.ayoubafricano2019.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                startService(intent);

            }
        }
        return isDownloading;
    }

    /**
     * Annulation de telechargement d'un fichier.
     *
     * @param url Uri
     */
    public final void cancelDownload(String url) {
        // Only an entry in DOWNLOADING gets a CANCEL intent; one still QUEUED, whose downloader
        // has not yet reported DOWNLOADING, is left alone.
        if (cache != null && url != null && url.length() > 0) {
            CacheStatus status = cache.getStatus(url);
            if (status == CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.torvevio.ayoubafricano2019.FileDownloader.action.CANCEL");
                intent.setClass(this, FileDownloader.class);
                intent.putExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI", url);
                this.startService(intent);
            }
        }
    }


    /**
     * Effacement d'un fichier cache programmé dans une tache
     * asynchrone.
     *
     * @param url uri
     * @return true si l'effacement a été pris en charge.
     */
    public final boolean deleteCached(String url) {
        // Returns false for a null cache, an empty url, no connectivity or an entry not cached;
        // otherwise it returns true, even when the stored path is empty and nothing else happens.
        boolean isDeleted = false;
        if (cache != null && url != null && url.length() > 0) {
            if (NetworkUtils.isConnected()) {
                if (cache.isCached(url)) {
                    isDeleted = true;
                    String filePath = cache.getFilePath(url);
                    if (filePath != null && filePath.length() > 0) {
                        File f = new File(filePath);
                        if (f.exists()) {
                            // utilise une tache asynchrone pour effacer le fichier.
                            FileReadTask fileReadTask = new FileReadTask(new FileReadCallback(this, url, filePath));
                            fileReadTask.execute(filePath);
                        } else {
                            // le fichier n'existe plus :
                            // on reset donc le statut du son.
                            cache.setAvailable(url, false);
                            cache.setStatus(url, CacheStatus.READY);
                        }
                    }
                }
            }
        }
        return isDeleted;
    }


    /**
     * Broadcast Downloaded.
     *
     * @param uri     url
     * @param path    chemin
     * @param autoplay booleen
     */
    final void broadcastDownloaded(String uri, String path, boolean autoplay) {
        // The DOWNLOADED, DOWNLOADING and DELETED broadcasts carry the url in FROM_URI and the
        // path in TO_PATH, the same keys the downloader receiver reads from incoming intents.
        Intent intent = new Intent();
        intent.setAction("com.torvevio.ayoubafricano2019.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI", uri);
        intent.putExtra("com.torvevio.ayoubafricano2019.extra.TO_PATH", path);
        intent.putExtra("com.torvevio.ayoubafricano2019.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);

    }


    /**
     * Broadcast Cache Downloading.
     *
     * @param uri  uri
     * @param path chemin
     */
    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.ayoubafricano2019.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI", uri);
        intent.putExtra("com.torvevio.ayoubafricano2019.extra.TO_PATH", path);
        sendBroadcast(intent);
    }


    /**
     * On envoie une notification concernant la suppression correspondante du son sauvegarde.
     *
     * @param url uri du son
     * @param path chemin complet du fichier son
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.ayoubafricano2019.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI", url);
        intent.putExtra("com.torvevio.ayoubafricano2019.extra.TO_PATH", path);
        sendBroadcast(intent);
    }


    /**
     * Broadcast Error.
     */
    final void broadcastError() {
        // FILE is set to an empty string, so listeners cannot tell which file failed; the loader
        // receiver, the saver receiver and the downloader receiver send this one when they have no
        // message to pass on.
        Intent intent = new Intent();
        intent.setAction("com.torvevio.ayoubafricano2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.ayoubafricano2019.extra.FILE", "");
        sendBroadcast(intent);
    }

 /**
     * Broadcast Error.
     *
     * @param uri   uri
     * @param error erreur
     */
    final void broadcastErrorMessage(String uri, String error) {
        // Shares the ERROR action with broadcastError but adds ERROR_MESSAGE, and FILE holds the
        // url rather than a file name.
        Intent intent = new Intent();
        intent.setAction("com.torvevio.ayoubafricano2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.ayoubafricano2019.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.torvevio.ayoubafricano2019.extra.FILE", uri);
        sendBroadcast(intent);
    }


    /**
     * Broadcast d'un changement de statut.
     *
     * @param uri    uri
     * @param status statut
     */
    final void broadcastStatusChange(String uri, CacheStatus status) {
        // status must be non-null because its name() is sent; listeners get the enum name as a
        // String in STATUS.
        Intent intent = new Intent();
        intent.setAction("com.torvevio.ayoubafricano2019.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.ayoubafricano2019.extra.STATUS", status.name());
        intent.putExtra("com.torvevio.ayoubafricano2019.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Retourne le répertoire du cache.
     * @return le répertoire du cache
     */
    @Override
    public final String getCacheDirectory() {
        // Returns "" after onDestroy; download builds its directory from this value.
        return cache != null ? cache.getCacheDirectory() : "";
    }


    /**
     * Charge externalement un cache sauvegarde.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Back-reference through which the receiver reads and writes the service's package-private
         * fields directly.
         */
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }


        /**
         * Results are matched against loadingFile, so a late result for an earlier request is
         * ignored. On LOADED, the parcelled map replaces the service's cache wholesale and gets a
         * LoaderCacheListener built from this receiver, and loadedFile becomes the file. CANCELLED
         * and ERROR leave the cache and loadedFile untouched and only clear the load bookkeeping.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvevio.ayoubafricano2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FILENAME");
                if (file != null && file.equals(service.loadingFile)) {
                    service.loadedFile = file;
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.torvevio.ayoubafricano2019.extra.AUDIO_CACHE");
                    if (file.equals(service.pendingLoad))
                        service.pendingLoad = "";
                    service.cache.setListener(new LoaderCacheListener(this));
                    service.broadcastLoaded(file);
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else if ("com.torvevio.ayoubafricano2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFile)) {
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else if ("com.torvevio.ayoubafricano2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFile)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }
    }


    /**
     * Sauvegarde le cache sur un fichier externe de backup.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        /**
         * Every outcome of the tracked save, whether SAVED, CANCELLED or ERROR, starts the pending
         * load, so a failed save of the old file still switches to the requested one. pendingLoad
         * is cleared after loadCache runs, which covers the case where the guard in loadCache
         * skipped the request.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvevio.ayoubafricano2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FILENAME");
                if (file != null && file.equals(service.savingFile)) {
                    service.broadcastSaved(file);
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
                        service.loadCache(service.pendingLoad);
                        service.pendingLoad = "";
                    }
                }
            } else if ("com.torvevio.ayoubafricano2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile)) {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
                        service.loadCache(service.pendingLoad);
                        service.pendingLoad = "";
                    }
                }
            } else if ("com.torvevio.ayoubafricano2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
                        service.loadCache(service.pendingLoad);
                        service.pendingLoad = "";
                    }
                }
            }
        }
    }


    /**
     * Recepteur d'un téléchargement Service.
     * <p/>
     * Ce recepteur reçoit les requetes de statuts du FileDownloader.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        /**
         * All four actions act only on URIs already present in the cache, so results for entries
         * this cache does not hold are dropped. The cache is used without a null check; onDestroy
         * unregisters this receiver before nulling it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvevio.ayoubafricano2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                    String path = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.TO_PATH");
                    service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(uri, path);
                }

            } else if ("com.torvevio.ayoubafricano2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                    String path     = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.TO_PATH");
                    // Available is set before the DOWNLOADED status, and the AUTOPLAY flag read
                    // from the downloader's broadcast is passed on to listeners.
                    service.cache.setAvailable(uri, true);
                    service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.torvevio.ayoubafricano2019.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(uri, path, autoplay);
                }

            } else if ("com.torvevio.ayoubafricano2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                    // A cancel only updates the status; no AudioCache broadcast is sent for it.
                    service.cache.setStatus(uri, CacheStatus.CANCELLED);
                }

            } else if ("com.torvevio.ayoubafricano2019.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                    service.cache.setStatus(uri, CacheStatus.ERROR);
                    String error = intent.getStringExtra("com.torvevio.ayoubafricano2019.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is sent with the URI in FILE. Otherwise the generic
                    // error broadcast, with an empty FILE, is sent.
                    if (error != null && error.length() > 0) service.broadcastErrorMessage(uri, error);
                    else                                     service.broadcastError();
                }
            }
        }
    }
}
