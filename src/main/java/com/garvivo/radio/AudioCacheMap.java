package com.garvivo.radio;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache: one CacheItem per URL, in a folder on external storage. It tells its listener
 * of each status change and travels in intents as a Parcelable; its listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /** Stands for a cache that was never loaded; AudioCacheService replaces it with a new map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /** The items by URL; parcels and the saver's files carry this map alone. */
    final HashMap<String, CacheItem> items = new HashMap<>();
    private AudioCacheListener listener;

    public AudioCacheMap() {
    }

    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items.putAll(items);
    }

    // The item of url, added when it is not there yet
    private CacheItem addItem(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getAudioCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.garvivo.radio/cache").getPath();
    }

    @Override
    public void setListener(AudioCacheListener l) {
        listener = l;
    }

    @Override
    public void setProgress(String url, int progress) {
        CacheItem item = items.get(url);
        if (item != null)
            item.progress = progress;
    }

    @Override
    public void setItemInfo(String url, int day, CacheStatus cacheStatus) {
        addItem(url).day = day;
        setStatus(url, cacheStatus);
    }

    @Override
    public void setStatus(String url, CacheStatus status) {
        CacheItem item = addItem(url);
        if (item.status != status) {
            item.status = status;
            if (listener != null)
                listener.onStatusChanged(url, status);
        }
    }

    @Override
    public void setPath(String url, String localName) {
        addItem(url).path = localName;
    }

    @Override
    public void setSaved(String url, boolean saved) {
        CacheItem item = items.get(url);
        if (item != null)
            item.saved = saved;
    }

    /** True when the item of url has its file saved. */
    @Override
    public boolean hasFile(String url) {
        return getItem(url).saved;
    }

    @Override
    public String getPath(String url) {
        return getItem(url).path;
    }

    @Override
    public String getFileName(String s) {
        return URLUtil.guessFileName(s, null, null);
    }

    @Override
    public String getLocalName(String url) {
        return new File(getAudioCacheDir(), getFileName(url)).getPath();
    }

    @Override
    public boolean containsItem(String url) {
        return items.containsKey(url);
    }

    @Override
    public CacheStatus getStatus(String url) {
        return getItem(url).status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(items);
    }
}
