/*
 * Turns the loader's LOADED, CANCELLED and ERROR broadcasts into updates of the owning
 * AudioCacheService's shared fields and its own AudioCache broadcasts. A result counts only when
 * its FILENAME extra equals service.loadingFile, so a result for any other file name is ignored.
 * Each accepted result clears loading and loadingFile.
 */
package com.garvivo.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.garvivo.radio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String loadedFileName =
                    intent.getStringExtra("com.garvivo.radio.extra.FILENAME");
            // A null extra, or a name other than the one loadCache last requested, falls through
            // without touching any state.
            if (loadedFileName != null && loadedFileName.equals(service.loadingFile)) {
                service.loadedFile = loadedFileName;

                // The whole cache object is replaced by the parcelled map, so everything the
                // service held before is dropped.
                service.cache =
                        (AudioCacheMap) intent.getParcelableExtra("com.garvivo.radio.extra.AUDIO_CACHE");

                // If we had been waiting for this file to be loaded, clear the
                // pendingFile reference.
                if (loadedFileName.equals(service.pendingFile))
                    service.pendingFile = "";
                // The new map gets a LoadedCacheListener tied to this receiver, not the
                // CacheEventListener that onCreate attached to the old map.
                service.cache.setListener(new LoadedCacheListener(this));
                service.sendLoaded(loadedFileName);
                service.loading = false;
                // Resetting to "" lets loadCache accept the same name again, since it rejects a
                // name equal to loadingFile.
                service.loadingFile = "";

                // The pending file is not loaded here.
            }

        } else if ("com.garvivo.radio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename =
                    intent.getStringExtra("com.garvivo.radio.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.sendCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.garvivo.radio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename =
                    intent.getStringExtra("com.garvivo.radio.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.sendError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
