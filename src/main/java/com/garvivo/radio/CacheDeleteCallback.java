package com.garvivo.radio;

/**
 * Told on the main thread how the background delete of an item's file ended. Once the file is
 * gone, the item is no longer saved and is READY again, and DELETED is sent; a file that could not
 * be deleted is sent as an error for its URL.
 */
public class CacheDeleteCallback {
    private final AudioCacheService service;
    private final String url;
    private final String path;

    public CacheDeleteCallback(AudioCacheService service, String url, String path) {
        this.service = service;
        this.url = url;
        this.path = path;
    }

    void onChecked(boolean gone) {
        if (gone) {
            service.setSaved(url, false);
            service.setStatus(url, CacheStatus.READY);
            service.sendDeleted(url, path);
        } else {
            service.sendFileError(url);
        }
    }
}
