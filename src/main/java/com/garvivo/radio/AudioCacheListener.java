package com.garvivo.radio;

/**
 * Told by the audio cache each time an item's status changes.
 */
public interface AudioCacheListener {
    void onStatusChanged(String url, CacheStatus status);
}
