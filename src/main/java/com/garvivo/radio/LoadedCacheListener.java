package com.garvivo.radio;

/**
 * The CacheEventListener that the loader receiver sets on a cache it has just loaded.
 */
public class LoadedCacheListener extends CacheEventListener {
    public LoadedCacheListener(AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
