package com.garvivo.radio;

/**
 * The audio cache: one item per URL. AudioCacheMap holds the items; AudioCacheService passes the
 * calls on to the map it holds.
 */
public interface AudioCacheStore {
    CacheItem getItem(String url);

    String getAudioCacheDir();

    void setListener(AudioCacheListener l);

    void setProgress(String url, int progress);

    void setItemInfo(String url, int day, CacheStatus cacheStatus);

    void setStatus(String url, CacheStatus status);

    void setPath(String url, String localName);

    void setSaved(String url, boolean saved);

    boolean hasFile(String url);

    String getPath(String url);

    String getFileName(String s);

    String getLocalName(String url);

    boolean containsItem(String url);

    CacheStatus getStatus(String url);
}
