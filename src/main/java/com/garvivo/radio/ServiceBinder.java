package com.garvivo.radio;

import android.os.Binder;

/**
 * Returned by AudioCacheService.onBind: hands a client in the same process the service.
 */
public class ServiceBinder extends Binder {
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
