package com.aldevo.ringtones;

/**
 * A store of cached audio items, keyed by the url they were downloaded from.
 */
public interface AudioCacheStore {

    /**
     * Told each time the status of an item changes.
     */
    interface StatusListener {
        /**
         * url is the key the item is stored under
         */
        void onStatusChanged(String url, CacheItem.Status status);
    }

    /**
     * getFilePath joins this directory with an item's file name
     */
    String getCacheDirectory();

    CacheItem getCacheItem(String url);

    boolean containsItem(String url);

    boolean isDownloaded(String url);

    void setItemFlag(String url, boolean downloaded);

    void setItemProgress(String url, int progress);

    CacheItem.Status getItemStatus(String url);

    void setItemStatus(String url, CacheItem.Status status);

    void setItemStatusAndProgress(String url, int progress, CacheItem.Status status);

    void setItemPath(String url, String path);

    String getFilePath(String url);

    String getItemFileName(String url);

    /**
     * gives a name only, to be used inside getCacheDirectory
     */
    String generateFileName(String url);

    void setStatusListener(StatusListener l);
}
