/*
 * Keeps one CacheItem per url, in insertion order. Each getter on an unknown url answers from a
 * fresh CacheItem that is not stored, while each setter first stores an item through item().
 * Status changes made through setItemStatus reach the single StatusListener, if one is set.
 * writeToParcel and the Parcel constructor must use the same fields in the same order, since
 * AudioCacheSaver stores exactly these bytes and AudioCacheLoader rebuilds the map from them.
 */
package com.aldevo.ringtones;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map of url to CacheItem. A setter on an unknown url creates its item; a
 * getter on an unknown url gives a neutral value. It travels in intents as a Parcelable, without
 * its status listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * A LinkedHashMap, so writeToParcel writes urls in the order they were first set, and a map
     * read back keeps that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /**
     * Not written to the parcel, so a map built by CREATOR has no listener until one is set.
     */
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    private AudioCacheMap(Parcel in) {
        int count = in.readInt();
        for (int n = 0; n < count; n++) {
            CacheItem item = new CacheItem();
            String url = in.readString();
            item.fileName = in.readString();
            item.downloaded = in.readInt() != 0;
            item.progress = in.readInt();
            // The status is stored by its enum name, so a saved name that is not a Status constant
            // makes valueOf throw IllegalArgumentException, which AudioCacheLoader turns into
            // ERROR.
            item.status = CacheItem.Status.valueOf(in.readString());
            items.put(url, item);
        }
    }

    /**
     * Returns the url's item, adding one with default values if it is absent; only setters call
     * it, so getters never add entries.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public String getCacheDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getPath();
    }

    @Override
    public CacheItem getCacheItem(String url) {
        CacheItem item = items.get(url);
        // The fallback is a new object on each call, so changing its fields changes nothing in the
        // map.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public boolean containsItem(String url) {
        return items.containsKey(url);
    }

    @Override
    public boolean isDownloaded(String url) {
        return getCacheItem(url).downloaded;
    }

    @Override
    public void setItemFlag(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    @Override
    public void setItemProgress(String url, int progress) {
        item(url).progress = progress;
    }

    @Override
    public CacheItem.Status getItemStatus(String url) {
        return getCacheItem(url).status;
    }

    @Override
    public void setItemStatus(String url, CacheItem.Status status) {
        CacheItem item = item(url);
        // Only a real change is stored and reported; setting the status an item already has calls
        // no listener.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    @Override
    public void setItemStatusAndProgress(String url, int progress, CacheItem.Status status) {
        // Progress is set before the status, so a listener that reacts to the status already sees
        // the new progress.
        setItemProgress(url, progress);
        setItemStatus(url, status);
    }

    @Override
    public void setItemPath(String url, String path) {
        item(url).fileName = path;
    }

    @Override
    public String getFilePath(String url) {
        String fileName = getItemFileName(url);
        // An empty name gives an empty path rather than the cache directory itself; the name u.mp3
        // gives the Ringtones directory path followed by /u.mp3.
        return (fileName.length() > 0) ? new File(getCacheDirectory(), fileName).getPath() : "";
    }

    @Override
    public String getItemFileName(String url) {
        return getCacheItem(url).fileName;
    }

    @Override
    public String generateFileName(String url) {
        // A url ending in /a/tone.mp3 gives tone.mp3; a url with no path segment gives the hex
        // form of its hashCode instead.
        String segment = Uri.parse(url).getLastPathSegment();
        return (segment != null) ? segment : Integer.toHexString(url.hashCode());
    }

    @Override
    public void setStatusListener(StatusListener l) {
        statusListener = l;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.fileName);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
            out.writeString(item.status.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
