package com.garvivo.radio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Android service that implements AudioCacheStore by forwarding to the map in cache. It hands
 * saving, loading and downloading to separate services and relays their results as AudioCache
 * broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Name of the file a save was started for. A second save of the same name is ignored until the
     * saver reports back and this is reset to "".
     */
    String savingFile;
    boolean saving;
    AudioCacheListener listener;
    boolean loading;
    /**
     * Same rule for loads: set by loadCache and reset when the loader reports LOADED, CANCELLED or
     * ERROR for this name.
     */
    String loadingFile;
    // Name of the cache file that is currently loaded
    String loadedFile = "";
    /**
     * File chosen in requestPlay while another file was loaded. It is loaded once the save of
     * loadedFile finishes, fails or is cancelled.
     */
    String pendingFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Replaced as a whole when a load completes and set to null in onDestroy. After that, the
     * pass-through methods return defaults.
     */
    AudioCacheStore cache = new AudioCacheMap();

    void broadcastDownloaded(String url, String localFileName, boolean autoplay) {
        Intent i = new Intent();
        i.setAction("com.garvivo.radio.AudioCache.broadcast.DOWNLOADED");
        // A receiver's filter must list every category on a broadcast, so listeners have to add
        // CATEGORY_DEFAULT.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvivo.radio.extra.FROM_URI", url);
        i.putExtra("com.garvivo.radio.extra.TO_PATH", localFileName);
        i.putExtra("com.garvivo.radio.extra.AUTOPLAY", autoplay);
        // Send the broadcast
        sendBroadcast(i);
    }

    // Broadcast an error for the given file
    void sendFileError(String fileUrl) {
        Intent i = new Intent();
        i.setAction("com.garvivo.radio.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvivo.radio.extra.FILE", fileUrl);
        sendBroadcast(i);
    }

    //
    // Send error
    //
    void sendError() {
        Intent i = new Intent();
        i.setAction("com.garvivo.radio.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is empty here, so this error cannot be tied to a file.
        i.putExtra("com.garvivo.radio.extra.FILE", "");
        sendBroadcast(i);
    }

    // Broadcast an error with a message for the given file
    void sendError(String url, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.garvivo.radio.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvivo.radio.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.garvivo.radio.extra.FILE", url);
        sendBroadcast(i);
    }

    // Saving cache
    void sendSaved(String fileName) {
        Intent i = new Intent();
        i.setAction("com.garvivo.radio.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvivo.radio.extra.FILENAME", fileName);
        sendBroadcast(i);
    }

    void sendCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.garvivo.radio.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvivo.radio.extra.FILENAME", fileName);
        sendBroadcast(i);
    }

    // Loading cache
    void sendLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.garvivo.radio.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvivo.radio.extra.FILENAME", fileName);
        sendBroadcast(i);
    }

    void sendDownloading(String url, String localFileName) {
        Intent i = new Intent();
        i.setAction("com.garvivo.radio.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvivo.radio.extra.FROM_URI", url);
        i.putExtra("com.garvivo.radio.extra.TO_PATH", localFileName);
        sendBroadcast(i);
    }

    void sendDeleted(String url, String localFileName) {
        Intent i = new Intent();
        i.setAction("com.garvivo.radio.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvivo.radio.extra.FROM_URI", url);
        i.putExtra("com.garvivo.radio.extra.TO_PATH", localFileName);
        sendBroadcast(i);
    }

    // Broadcast status change
    void sendStatusChange(String url, CacheStatus cacheStatus) {
        Intent i = new Intent();
        i.setAction("com.garvivo.radio.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so renaming a constant changes what
        // receivers get.
        i.putExtra("com.garvivo.radio.extra.STATUS", cacheStatus.name());
        i.putExtra("com.garvivo.radio.extra.FILE", url);
        sendBroadcast(i);
    }

    //
    // These are for saving the current state of all the files
    //
    private void saveCache(String fileName) {
        // Empty names and a repeat of the save in progress are dropped. The cache goes to
        // AudioCacheSaver as an extra, so it must be an AudioCacheMap.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
            Intent i = new Intent(this, com.garvivo.radio.AudioCacheSaver.class);
            i.putExtra("com.garvivo.radio.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            i.putExtra("com.garvivo.radio.extra.FILENAME", fileName);
            saving = true;
            savingFile = fileName;
            this.startService(i);
        }
    }

    //
    // These are for loading previous state of all the files
    //
    void loadCache(String fileName) {
        // Same guards as saveCache. Starting a load of the pending file consumes it.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFile)) {
            Intent i = new Intent(this, com.garvivo.radio.AudioCacheLoader.class);
            i.putExtra("com.garvivo.radio.extra.FILENAME", fileName);
            loading = true;
            loadingFile = fileName;
            this.startService(i);
            if (fileName.equals(pendingFile))
                pendingFile = "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from these receivers. The
        // flag exists only from TIRAMISU on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }


    //
    // Create AudioCacheService
    //
    @Override
    public void onCreate() {
        // Check if the previous Audio Cache was loaded properly
        // otherwise use the default
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();


        // Catch AudioCacheMap Events i.e. changes to the cache
        cache.setListener(new CacheEventListener(this));

        // Connect to the FileDownloader
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.garvivo.radio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvivo.radio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvivo.radio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvivo.radio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver =
                    new FileDownloaderReceiver(this);

            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        // Connect to the AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.garvivo.radio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvivo.radio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvivo.radio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver =
                    new AudioCacheSaverReceiver(this);

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // A newly registered receiver means no save result is awaited yet.
                saving = false;
                savingFile = "";
            }
        }

        // Connect to the AudioCacheLoader
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.garvivo.radio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvivo.radio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvivo.radio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver =
                    new AudioCacheLoaderReceiver(this);

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }


    //
    // Destroy AudioCacheService
    //
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the cache is nulled, so no result reaches them
        // afterwards. This includes the result of the final save below.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile lets the final saveCache pass its repeat check, even if a save
            // of the same file was still running.
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Save the current cache and remove the listener it has
        saveCache(loadedFile);
        // Clear the listener that's listening to the AudioCacheMap
        if (cache != null)
            cache.setListener(null);
        // Destroy the cache
        cache = null;
    }


    //
    // Start Command handles the actions
    //
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.garvivo.radio.AudioCache.action.START")) {

        } else if (action.equals("com.garvivo.radio.AudioCache.action.SAVE_CACHE")) {
            // Retrieve the audio cache file name to use
            String audioCacheFileName = intent.getStringExtra("com.garvivo.radio.extra.FILENAME");
            // Use default cache name if it's not available
            if (audioCacheFileName == null || audioCacheFileName.length() == 0)
                audioCacheFileName = "com.garvivo.radio_cache.dat";
            saveCache(audioCacheFileName);
        } else if (action.equals("com.garvivo.radio.AudioCache.action.LOAD_CACHE")) {
            // Retrieve the audio cache file name to use
            String audioCacheFileName = intent.getStringExtra("com.garvivo.radio.extra.FILENAME");
            // Use default cache name if it's not available
            if (audioCacheFileName == null || audioCacheFileName.length() == 0)
                audioCacheFileName = "com.garvivo.radio_cache.dat";
            loadCache(audioCacheFileName);
        } else if (action.equals("com.garvivo.radio.AudioCache.action.SET_ITEM")) {
            String what = intent.getStringExtra("com.garvivo.radio.extra.FROM_URI");
            String status = intent.getStringExtra("com.garvivo.radio.extra.STATUS");
            int day = intent.getIntExtra("com.garvivo.radio.extra.DAY", 0);
            if (what != null && status != null)
                setItemInfo(what, day, CacheStatus.valueOf(status));
        } else if (action.equals("com.garvivo.radio.AudioCache.action.DOWNLOAD")) {
            String what = intent.getStringExtra("com.garvivo.radio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garvivo.radio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garvivo.radio.extra.AUTOPLAY", false);
            download(what, overwrite, autoplay);
        } else if (action.equals("com.garvivo.radio.AudioCache.action.DELETE")) {
            String what = intent.getStringExtra("com.garvivo.radio.extra.FROM_URI");
            deleteItem(what);
        }

        // If the process is killed, the service is not restarted with a null intent. It starts
        // again only for new start requests.
        return START_NOT_STICKY;
    }


    // Queues a download of the given URL through FileDownloader.
    // Unless overwrite is set, a file that is already cached is reported
    // as already in cache instead of being downloaded again.
    public boolean download(String url, boolean overwrite, boolean autoplay) {
        // Returns false without a cache, a URL or, further down, a network. True means the file is
        // already cached or a download was requested.
        if (cache == null || url == null || url.length() <= 0)
            return false;

        if (!overwrite) {
            // An entry whose file is gone from disk falls through and is downloaded again.
            if (cache.hasFile(url)) {
                String path = cache.getPath(url);
                File f = new File(path);
                if (f.exists()) {
                    // Already have it, so update status
                    cache.setStatus(url, CacheStatus.READY);
                    Intent i = new Intent();
                    i.setAction("com.garvivo.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.garvivo.radio.extra.FROM_URI", url);
                    i.putExtra("com.garvivo.radio.extra.TO_PATH", path);
                    i.putExtra("com.garvivo.radio.extra.AUTOPLAY", autoplay);
                    sendBroadcast(i);
                    // This path needs no network.
                    return true;
                }
            }
        }

        // If the network is up, download the file, otherwise, just give up
        if (utils.isNetworkAvailable()) {
            // Nothing is marked when offline. QUEUED is set only once a download will be started.
            cache.setStatus(url, CacheStatus.QUEUED);

            File base = new File(cache.getAudioCacheDir());
            // mkdirs also returns false when the directory already exists; its result is not
            // checked.
            base.mkdirs();
            String subDirPathOnSDCard = cache.getLocalName(url);
            // The path is stored before being read back, so TO_PATH is whatever the store keeps
            // for the local name.
            cache.setPath(url, subDirPathOnSDCard);
            Intent i = new Intent(this, FileDownloader.class);
            i.putExtra("com.garvivo.radio.extra.FROM_URI", url);
            i.putExtra("com.garvivo.radio.extra.TO_PATH", cache.getPath(url));
            i.putExtra("com.garvivo.radio.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.garvivo.radio.extra.AUTOPLAY", autoplay);
            i.putExtra("com.garvivo.radio.extra.OVERWRITE", overwrite);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            // Passed so that a text/html response in place of audio can be refused by the
            // downloader.
            unacceptableMimeTypes.add("text/html");

            i.putStringArrayListExtra("com.garvivo.radio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(i);
            return true;
        }
        return false;
    }


    // Deletes the cached file of the given URL.
    // If the file exists, its deletion is handed to a background task;
    // otherwise the item is just marked as not saved and ready.
    public boolean deleteItem(String url) {
        // Returns false without an entry for the URL. A local file needs no network.
        if (cache == null || url == null || url.length() <= 0 || !cache.hasFile(url))
            return false;

        String path = cache.getPath(url);
        if (path != null && path.length() > 0) {
            File f = new File(path);
            // If the file actually exists
            // delete it
            if (f.exists()) {
                CacheDeleteCallback callback = new CacheDeleteCallback(this, url, path);
                ExistenceCheckTask existenceCheckTask = new ExistenceCheckTask(callback);
                // The check and deletion run in the background, so true only means they were
                // started.
                existenceCheckTask.execute(path);
            }
            // Otherwise, the file doesn't exist, just reset the item in the AudioCacheMap
            else {
                cache.setSaved(url, false);
                cache.setStatus(url, CacheStatus.READY);
            }
        }
        // An entry with an empty path also returns true and is left unchanged.
        return true;
    }

    /**
     * Switches the loaded cache file to url. A new load never starts before the save of the
     * current file has reported back.
     */
    public void requestPlay(String url) {
        if (url != null && url.length() > 0) {
            // If the current file loaded is null or empty, we load directly
            if (loadedFile == null || loadedFile.length() == 0)
                loadCache(url);
            // Otherwise, we need to save the loaded file first
            else if (!url.equals(loadedFile)) {
                // The user has selected a different file.
                // We save the currently loaded file first (i.e. loadedFile)
                // but we keep a reference to the newly selected file so that
                // it is loaded once saving has finished.
                pendingFile = url;
                // If a save of loadedFile is already running, this call is dropped as a repeat.
                // The result of that running save still loads pendingFile.
                saveCache(loadedFile);
            }
            // If there is no change, don't do anything
            else
                pendingFile = "";
        }
    }


    // Asks the FileDownloader to cancel the download of the given URL
    // if it is currently downloading.
    public void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheStatus status = cache.getStatus(url);
            // Only an item in DOWNLOADING is cancelled; a QUEUED one is left alone.
            if (status == CacheStatus.DOWNLOADING) {
                Context appContext = getApplicationContext();
                // Explicit component, so the CANCEL action goes straight to FileDownloader.
                Intent i = new Intent("com.garvivo.radio.FileDownloader.action.CANCEL", null, appContext, FileDownloader.class);
                i.putExtra("com.garvivo.radio.extra.FROM_URI", url);
                startService(i);
            }
        }
    }

    // Overrides for the AudioCacheStore interface below here
    @Override
    public CacheItem getItem(String url) {
        // Returns defaults instead of throwing once onDestroy has nulled the cache.
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }


    @Override
    public String getAudioCacheDir() {
        return cache != null ? cache.getAudioCacheDir() : "";
    }

    @Override
    public final void setListener(AudioCacheListener l) {
        // Kept on the service only and not passed to cache. The cache's listener is set in
        // onCreate and by the loader receiver.
        listener = l;
    }

    // Pass through
    @Override
    public void setProgress(String url, int progress) {
        if (cache != null)
            cache.setProgress(url, progress);
    }

    @Override
    public void setItemInfo(String url, int day, CacheStatus cacheStatus) {
        if (cache != null)
            cache.setItemInfo(url, day, cacheStatus);
    }

    @Override
    public void setStatus(String url, CacheStatus status) {
        if (cache != null)
            cache.setStatus(url, status);
    }

    @Override
    public void setPath(String url, String localName) {
        if (cache != null)
            cache.setPath(url, localName);
    }

    @Override
    public void setSaved(String url, boolean saved) {
        if (cache != null)
            cache.setSaved(url, saved);
    }

    @Override
    public boolean hasFile(String url) {
        return cache != null ? cache.hasFile(url) : false;
    }

    @Override
    public String getPath(String url) {
        return cache != null ? cache.getPath(url) : "";
    }

    @Override
    public String getFileName(String s) {
        return cache != null ? cache.getFileName(s) : "";
    }

    @Override
    public String getLocalName(String url) {
        return cache != null ? cache.getLocalName(url) : "";
    }

    @Override
    public boolean containsItem(String url) {
        return cache != null ? cache.containsItem(url) : false;
    }

    @Override
    public CacheStatus getStatus(String url) {
        return cache != null ? cache.getStatus(url) : CacheStatus.NONE;
    }
}
