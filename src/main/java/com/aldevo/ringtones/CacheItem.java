package com.aldevo.ringtones;

/**
 * One cached url: the name of its file in the cache directory, whether it has been downloaded,
 * its download progress and its status.
 */
public class CacheItem {

    /**
     * AudioCacheMap saves these by name, so renaming or removing one makes files saved earlier
     * fail to load
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * empty means the item has no file yet
     */
    public String fileName = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
