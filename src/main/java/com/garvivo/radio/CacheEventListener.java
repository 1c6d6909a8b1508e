package com.garvivo.radio;

/**
 * Relays the status changes of the service's cache: each goes out as a STATUS_CHANGE broadcast and
 * to the listener set on the service.
 */
public class CacheEventListener implements AudioCacheListener {
    final AudioCacheService service;

    public CacheEventListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String url, CacheStatus status) {
        service.sendStatusChange(url, status);
        if (service.listener != null)
            service.listener.onStatusChanged(url, status);
    }
}
