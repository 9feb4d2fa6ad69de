/*
 * Runs a background Android service that keeps an audio download cache keyed by URL and drives
 * other services through intents: FileDownloader fetches files, AudioCacheSaver writes the cache
 * to a named file and AudioCacheLoader reads one back. Commands arrive through onStartCommand or
 * through direct calls from bound clients. Results come back as broadcasts caught by three inner
 * receivers registered in onCreate; these update item status in the cache and rebroadcast this
 * service's own actions. Status changes inside the cache flow through a listener into a
 * STATUS_CHANGE broadcast and on to any listener a client has set. Switching cache files first
 * saves the current file and loads the new one only after the saver reports back, with the
 * pending, saving and loading filenames as shared state.
 */
package com.aldevo.ringtones;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by delegating each store method except setStatusListener to the cache
 * field, and returns empty defaults or does nothing once that field is null.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    //broadcast actions
    public static final String BROADCAST_DOWNLOADING_ACTION = "com.aldevo.ringtones.AudioCache.broadcast.DOWNLOADING";
    /**
     * Carries EXTRA_FROM_URI, EXTRA_TO_PATH and EXTRA_AUTOPLAY, copied from the downloader's own
     * DOWNLOADED broadcast.
     */
    public static final String BROADCAST_DOWNLOADED_ACTION = "com.aldevo.ringtones.AudioCache.broadcast.DOWNLOADED";
    /**
     * Carries the new status as the enum constant's name in EXTRA_STATUS, so receivers must turn
     * it back with valueOf, and the URL in EXTRA_FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE_ACTION = "com.aldevo.ringtones.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED_ACTION = "com.aldevo.ringtones.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED_ACTION = "com.aldevo.ringtones.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED_ACTION = "com.aldevo.ringtones.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED_ACTION = "com.aldevo.ringtones.AudioCache.broadcast.DELETED";
    /**
     * Always carries EXTRA_FILE, which may be an empty string, and carries EXTRA_ERROR_MESSAGE
     * only when a message is known.
     */
    public static final String BROADCAST_ERROR_ACTION = "com.aldevo.ringtones.AudioCache.broadcast.ERROR";

    //broadcast action that indicates file download has not occurred because the file is already
    //in the cache
    public static final String BROADCAST_ALREADY_IN_CACHE_ACTION =
            "com.aldevo.ringtones.AudioCache.broadcast.ALREADY_IN_CACHE";

    //actions
    public static final String ACTION_DOWNLOAD =
            "com.aldevo.ringtones.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
            "com.aldevo.ringtones.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM =
            "com.aldevo.ringtones.AudioCache.action.SET_ITEM";
    public static final String ACTION_START =
            "com.aldevo.ringtones.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE =
            "com.aldevo.ringtones.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE =
            "com.aldevo.ringtones.AudioCache.action.LOAD_CACHE";

    //in intents
    public static final String EXTRA_FROM_URI = "com.aldevo.ringtones.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.aldevo.ringtones.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.aldevo.ringtones.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = "com.aldevo.ringtones.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.aldevo.ringtones.extra.AUTOPLAY";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.aldevo.ringtones.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Holds the AudioCacheMap as a parcelable, both when it is sent to the saver and when it comes
     * back from the loader.
     */
    public static final String EXTRA_AUDIO_CACHE = "com.aldevo.ringtones.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.aldevo.ringtones.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.aldevo.ringtones.extra.STATUS";
    public static final String EXTRA_FILE = "com.aldevo.ringtones.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.aldevo.ringtones.extra.ERROR_MESSAGE";

    //default cache filename
    public static final String DEFAULT_CACHE_FILENAME = "com.aldevo.ringtones_cache.dat";

    /**
     * Replaced by the loader receiver with the unparcelled map and set to null in onDestroy, which
     * is why every pass-through method checks it.
     */
    private AudioCacheStore cache;

    /**
     * Name of the last cache file that loaded successfully; it is set only on a LOADED broadcast,
     * and an empty value means no file has been loaded, so switchCacheFile loads directly instead
     * of saving first.
     */
    private String cacheFilename = "";
    /**
     * File to load once the running save finishes; set by switchCacheFile and consumed by the
     * saver receiver.
     */
    private String pendingFilename = "";
    /**
     * Name of the load in flight, used both to drop a duplicate request for the same file and to
     * match the loader's reply; reset to an empty string when the reply arrives.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, with the same duplicate-dropping and reply-matching role as
     * loadingFilename.
     */
    private String savingFilename;
    private boolean isLoading;
    private boolean isSaving;

    private StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private final Handler handler = new Handler();

    /**
     * The map made here is normally the one kept, because onCreate replaces the cache only when it
     * is null or AudioCacheMap.EMPTY.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    @Override
    public void onCreate() {

        //create a fresh cache if there is none or it is the empty instance
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        //setting the status listener on cache to propagate the status changes
        cache.setStatusListener( new StatusListener() {
            @Override
            public final void onStatusChanged(String from, CacheItem.Status status) {

                broadcastStatusChange(from, status);

                //also propagate to the status listener of this
                if (statusListener != null){
                    statusListener.onStatusChanged(from, status);
                }
            }
        });

        //register FileDownloader broadcast receiver
        if (downloaderReceiver == null) {

            // Listens for the downloader's four outcomes, which FileDownloaderReceiver maps onto
            // item statuses.
            IntentFilter filter = new IntentFilter("com.aldevo.ringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.aldevo.ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.aldevo.ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.aldevo.ringtones.FileDownloader.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets intents that carry that category pass the filter's
            // category test, matching how this service tags its own broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            //register receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        //register AudioCacheSaver broadcast receiver
        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.aldevo.ringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.aldevo.ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.aldevo.ringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                isSaving = false;
                savingFilename = "";
            }
        }

        //register AudioCacheLoader broadcast receiver
        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.aldevo.ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.aldevo.ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.aldevo.ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                isLoading = false;
                loadingFilename = "";
            }
        }

    }

    /**
     * On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED so it does not
     * accept broadcasts from other apps; earlier versions have no such flag, so the plain overload
     * is used.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Each broadcast helper builds a fresh intent tagged with CATEGORY_DEFAULT and sends it
     * app-wide through sendBroadcast.
     */
    final void broadcastDownloading(String from, String to) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADING_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, from);
        i.putExtra(EXTRA_TO_PATH, to);
        sendBroadcast(i);
    }

    final void broadcastDownloaded(String from, String to, boolean autoPlay) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, from);
        i.putExtra(EXTRA_TO_PATH, to);
        i.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(i);
    }

    /**
     * The status goes out as its name string rather than as a serialized enum.
     */
    final void broadcastStatusChange(String from, CacheItem.Status status) {
        Intent i = new Intent();
        i.setAction(BROADCAST_STATUS_CHANGE_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILE, from);
        sendBroadcast(i);
    }

    final void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_SAVED_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_LOADED_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DELETED_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(i);
    }

    /**
     * Puts an empty EXTRA_FILE so receivers reading that extra get an empty string instead of
     * null.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, "");
        sendBroadcast(i);
    }

    final void broadcastErrorFile(String file) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, file);
        sendBroadcast(i);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        i.putExtra(EXTRA_FILE, file);
        sendBroadcast(i);
    }

    /**
     * Only the save, load, download and delete actions do work here; start and set-item fall
     * through to the return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        //start the service
        if( action.equals(ACTION_START) ){

        }

        //save the cache
        else if( action.equals(ACTION_SAVE_CACHE) ){

            // A missing or empty filename falls back to DEFAULT_CACHE_FILENAME, so a bare save or
            // load intent always targets the default file.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename == null || filename.length() == 0){
                filename = DEFAULT_CACHE_FILENAME;
            }

            saveCache(filename);
        }

        //load the cache
        else if( action.equals(ACTION_LOAD_CACHE) ){

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename == null || filename.length() == 0){
                filename = DEFAULT_CACHE_FILENAME;
            }

            loadCache(filename);
        }

        //set an item in the cache
        else if( action.equals(ACTION_SET_ITEM) ){

        }

        //download a file
        else if( action.equals(ACTION_DOWNLOAD) ){

            // Both booleans default to false, so a plain download intent reuses a cached file and
            // does not auto-play.
            final String url = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

            downloadAudio(url, overwrite, autoPlay);
        }

        //delete a file
        else if( action.equals(ACTION_DELETE) ){

            final String url = intent.getStringExtra(EXTRA_FROM_URI);

            deleteCachedFile(url);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // intents are still pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheSaver with the whole map; the outcome arrives later at
     * AudioCacheSaverReceiver, which clears savingFilename and may start a pending load.
     */
    private void saveCache(String filename) {
        //save the file in background, and prevent this from being started more than once
        //the saver then broadcasts success or failure
        if (filename != null && filename.length() > 0 && cache != null) {
            // Repeating a request for the file already being saved is ignored until the saver
            // replies and clears savingFilename.
            if (!filename.equals(savingFilename)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                // The cast holds because the cache is only ever assigned an AudioCacheMap, either
                // in the constructor or onCreate or from the loader's parcel.
                i.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
                i.putExtra(EXTRA_FILENAME, filename);
                isSaving = true;
                savingFilename = filename;
                startService(i);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the named file; AudioCacheLoaderReceiver later swaps in the
     * loaded map only if its reply names loadingFilename.
     */
    final void loadCache(String filename) {
        //load the file in background, and prevent this from being started more than once
        //the loader then broadcasts success or failure
        if (filename != null && filename.length() > 0 && cache != null) {

            //only start loading the file if we aren't already loading the same file
            if (!filename.equals(loadingFilename)) {

                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra(EXTRA_FILENAME, filename);
                isLoading = true;
                loadingFilename = filename;
                startService(i);

                // Loading the pending file directly satisfies the pending switch, so it is cleared
                // to stop the saver receiver from starting the same load again.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * For example, with cacheFilename "a.dat", switching to "b.dat" sets pending to "b.dat" and
     * saves "a.dat"; when the saver replies, the receiver loads "b.dat", and the LOADED reply
     * makes "b.dat" the current file. Switching to the current name only cancels any pending
     * switch.
     */
    public final void switchCacheFile(String newFilename) {
        if (newFilename != null && newFilename.length() > 0) {

            if ( cacheFilename == null || cacheFilename.length() == 0) {
                loadCache(newFilename);
            } else if ( !newFilename.equals(cacheFilename) ){
                pendingFilename = newFilename;
                saveCache(cacheFilename);
            } else {
                pendingFilename = "";
            }
        }
    }

    /**
     * Returns true when the file is already cached on disk or a download was started, and false
     * for a null cache, an empty URL or no network.
     */
    public final boolean downloadAudio(String url, boolean overwrite, boolean autoPlay) {

        if (cache == null || url == null || url.length() == 0) {
            return false;
        }

        //if the item is already in the cache and we're not overwriting it
        if (!overwrite && cache.isDownloaded(url)) {

            //should the actual file exist, otherwise let the user download it
            String toPath = cache.getFilePath(url);
            // An item flagged as downloaded whose file is gone falls through to a fresh download
            // instead of reporting the file as cached.
            File f = new File(toPath);
            if (f.exists()) {

                // Resetting the status to READY fires the status listener, so clients also see a
                // STATUS_CHANGE for the cached hit.
                cache.setItemStatus(url, CacheItem.Status.READY);

                Intent i = new Intent();
                i.setAction(BROADCAST_ALREADY_IN_CACHE_ACTION);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FROM_URI, url);
                i.putExtra(EXTRA_TO_PATH, toPath);
                i.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(i);

                return true;
            }
        }

        //only queue the download when the check passes
        if (NetworkChecker.isAvailable()) {

            //set to a queued state
            cache.setItemStatus(url, CacheItem.Status.QUEUED);

            //needs to make sure the directory is there
            File f = new File(cache.getCacheDirectory());
            // The downloader writes into this directory, so it is created first.
            f.mkdirs();

            // The generated name is stored on the item before the path is read, so the path sent
            // to the downloader is the one the cache reports for the URL afterwards.
            String fileName = cache.generateFileName(url);
            cache.setItemPath(url, fileName);

            //start a download service for the url
            Intent i = new Intent(this, FileDownloader.class);
            i.putExtra(EXTRA_FROM_URI, url);
            i.putExtra(EXTRA_TO_PATH, cache.getFilePath(url));
            // Asks the server for audio and lists text/html for the downloader to reject, so an
            // HTML error page is not saved as a ringtone.
            i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            i.putExtra(EXTRA_AUTOPLAY, autoPlay);
            i.putExtra(EXTRA_OVERWRITE, false);

            //mime types the downloader should reject
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                    unacceptable);
            startService(i);

            // Success here only means the download service was started; progress and the result
            // come back through FileDownloaderReceiver.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends a cancel to FileDownloader only when the item's status is DOWNLOADING; the CANCELLED
     * reply then sets the status to CANCELLED.
     */
    public final void cancelDownload(String url) {

        if (cache != null && url != null && url.length() > 0) {
            CacheItem.Status status = cache.getItemStatus(url);
            if (status != CacheItem.Status.QUEUED) {
                if (status == CacheItem.Status.DOWNLOADING) {
                    Intent i = new Intent("com.aldevo.ringtones.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    i.putExtra(EXTRA_FROM_URI, url);
                    startService(i);
                }
            }
        }
    }

    /**
     * Returns false when the url is not marked downloaded or when the cache is null. An empty
     * stored path counts as success and nothing is done.
     */
    public final boolean deleteCachedFile(final String url) {

        if (cache == null || url == null || url.length() == 0) {
            return false;
        }

        //delete the file only if the cache already contains the url
        if (cache.isDownloaded(url)) {

            //get the path of the cached file to delete
            final String path = cache.getFilePath(url);
            if (path == null || path.length() == 0) {
                return true;
            }

            //return early if the file doesn't exist
            File file = new File(path);
            // A file already gone is treated as deleted: the item is made downloadable again
            // without running the delete task or sending DELETED.
            if (!file.exists()) {

                //must reset downloaded flag to allow re-download
                cache.setItemFlag(url, false);
                cache.setItemStatus(url, CacheItem.Status.READY);
                return true;
            }

            // Deletion runs in DeleteFileTask and reports through this callback, so the true
            // returned below only means the delete was started.
            DeleteFileTask fileDeleter = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {

                @Override
                public final void onDeleteFinished(boolean deleted) {

                    //if file deleted set downloaded flag and status, otherwise send error
                    if (deleted) {

                        //must reset downloaded flag to allow re-download
                        cache.setItemFlag(url, false);
                        // Clearing the flag together with the READY status lets a later
                        // downloadAudio fetch the file again instead of taking the cached path.
                        cache.setItemStatus(url, CacheItem.Status.READY);
                        broadcastDeleted(url, path);

                    } else {
                        // The error text is the unable_to_delete_file string formatted with the
                        // path.
                        broadcastErrorMessage(url,
                                getString(R.string.unable_to_delete_file, path));
                    }

                }
            });

            fileDeleter.execute(path);
            return true;

        } else {
            return false;
        }
    }


    //audio cache store pass through methods

    @Override
    public final String getCacheDirectory() {
        // Each pass-through returns an empty or false default when the cache is null, as it is
        // after onDestroy.
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem getCacheItem(String url) {
        return (cache != null) ? cache.getCacheItem(url) : CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String url) {
        return (cache != null) ? cache.containsItem(url) : false;
    }

    @Override
    public final boolean isDownloaded(String url) {
        return (cache != null) ? cache.isDownloaded(url) : false;
    }

    @Override
    public final void setItemFlag(String url, boolean downloaded) {
        if (cache != null) {
            cache.setItemFlag(url, downloaded);
        }
    }

    @Override
    public final void setItemProgress(String url, int progress) {
        if (cache != null) {
            cache.setItemProgress(url, progress);
        }
    }

    @Override
    public final CacheItem.Status getItemStatus(String url) {
        return (cache != null) ? cache.getItemStatus(url) : CacheItem.Status.NONE;
    }

    @Override
    public final void setItemStatus(String url, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(url, status);
        }
    }

    @Override
    public final void setItemStatusAndProgress(String url, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatusAndProgress(url, progress, status);
        }
    }

    @Override
    public final void setItemPath(String url, String path) {
        if (cache != null) {
            cache.setItemPath(url, path);
        }
    }

    @Override
    public final String getFilePath(String url) {
        return (cache != null) ? cache.getFilePath(url) : "";
    }

    @Override
    public final String getItemFileName(String url) {
        return (cache != null) ? cache.getItemFileName(url) : "";
    }

    @Override
    public final String generateFileName(String url) {
        return (cache != null) ? cache.generateFileName(url) : "";
    }

    @Override
    public final void setStatusListener(StatusListener l) {
        // Stores the listener on the service rather than on the cache; the cache's own listener,
        // set in onCreate and again after a load, forwards every change to it.
        statusListener = l;
    }

    /**
     * Unregisters the three receivers, saves the current cache file and drops the cache; the save
     * must come before cache is nulled, because saveCache skips a null cache and sends the map to
     * the saver.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            // Clearing savingFilename here keeps the duplicate guard in saveCache from skipping
            // the final save of the current file.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFilename = "";
        }

        //save the cache
        saveCache( cacheFilename );

        //detach the status listener from the cache
        if (cache != null) {

            // Detaching the listener stops further status events from this cache reaching the
            // broadcasts and the client listener.
            cache.setStatusListener(null);
        }

        // From here on every pass-through method returns its empty default.
        cache = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a ServiceBinder built around this instance and use it to reach the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Turns downloader replies into item statuses and this service's own broadcasts; replies for
     * URLs not in the current cache, for example after another cache file was loaded, are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.aldevo.ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && cache.containsItem(url)) {

                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setItemStatus(url, CacheItem.Status.DOWNLOADING);
                    broadcastDownloading(url, toPath);
                }
            }

            // The downloaded flag is set before the DOWNLOADED status, so the status listener
            // already sees the item as downloaded.
            if ("com.aldevo.ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && cache.containsItem(url)) {

                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setItemFlag(url, true);
                    cache.setItemStatus(url, CacheItem.Status.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    broadcastDownloaded(url, toPath, autoPlay);
                }

            } else if ("com.aldevo.ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && cache.containsItem(url)) {

                    // Cancellation only changes the status; the stored file path and flag are left
                    // as they were.
                    cache.setItemStatus(url, CacheItem.Status.CANCELLED);
                }
            } else if ("com.aldevo.ringtones.FileDownloader.broadcast.ERROR".equals(action)) {

                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && cache.containsItem(url)) {

                    cache.setItemStatus(url, CacheItem.Status.ERROR);
                    
                    // Forwards the downloader's message when one is given; otherwise it sends a
                    // generic error whose EXTRA_FILE is empty instead of the URL.
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(url, errorMessage);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    };


    /**
     * Accepts a reply only when its filename equals loadingFilename, so replies for a superseded
     * or already finished load are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.aldevo.ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {

                    //set the cache filename and cache object in this object
                    cacheFilename = filename;
                    // Replaces the whole cache with the map the loader sent back; cacheFilename
                    // changes only here, so later saves target the loaded file.
                    cache = (AudioCacheMap) intent.
                            getParcelableExtra(EXTRA_AUDIO_CACHE);

                    // A pending switch to this same file is now complete.
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    //attach the status listener to the newly loaded cache so status changes
                    //keep being broadcast
                    cache.setStatusListener(new StatusListener() {

                        @Override
                        public final void onStatusChanged(String from, CacheItem.Status status) {

                            broadcastStatusChange(from, status);

                            //also propagate to the status listener of this
                            if (statusListener != null){
                                statusListener.onStatusChanged(from, status);
                            }
                        }
                    });

                    broadcastLoaded(filename);

                    // Clearing loadingFilename lets the same file be loaded again later.
                    isLoading = false;
                    loadingFilename = "";
                }
            } else if ("com.aldevo.ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    // A cancelled or failed load leaves the current cache and cacheFilename
                    // untouched.
                    broadcastCancelled(filename);

                    isLoading = false;
                    loadingFilename = "";
                }
            } else if ("com.aldevo.ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    isLoading = false;
                    loadingFilename = "";
                }
            }
        }
    };

    /**
     * Accepts a reply only when its filename equals savingFilename, then clears the saving state
     * and, if a switch is pending, starts that load whether the save succeeded, was cancelled or
     * failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.aldevo.ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastSaved(filename);

                    isSaving = false;
                    savingFilename = "";

                    //also here if pending contains a filename then load it
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadCache already clears pendingFilename when it starts this load; the
                        // next line also clears it when loadCache started nothing, such as when
                        // the same file is already loading.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.aldevo.ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save is reported with the general CANCELLED action, which also
                    // serves cancelled loads.
                    broadcastCancelled(filename);

                    isSaving = false;
                    savingFilename = "";

                    //also here if pending contains a filename then load it
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.aldevo.ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // The error broadcast carries an empty file, so listeners cannot tell which
                    // save failed from the intent alone.
                    broadcastError();

                    isSaving = false;
                    savingFilename = "";

                    //also here if pending contains a filename then load it
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
}
