/*
 * Ends a save started by saveCache once the saver reports SAVED, CANCELLED or ERROR for the file
 * in service.savingFile, and sends the matching AudioCache broadcast. In all three cases it then
 * starts the load that requestPlay queued in pendingFile, so a switch to another file always waits
 * for the current one to finish saving.
 */
package com.garvivo.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.garvivo.radio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename =
                    intent.getStringExtra("com.garvivo.radio.extra.FILENAME");
            // A null name, or one other than savingFile, is ignored.
            if (filename != null && filename.equals(service.savingFile)) {
                service.sendSaved(filename);
                service.saving = false;
                // Clearing savingFile lets saveCache accept the same name again, since it rejects
                // a name equal to savingFile.
                service.savingFile = "";
                // Try loading the selected file
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    // loadCache clears pendingFile only if it accepts the request; the next line
                    // clears it anyway, so a refused load (for example, that name is already
                    // loading) is not retried.
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.garvivo.radio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename =
                    intent.getStringExtra("com.garvivo.radio.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                // Uses the same CANCELLED action as a cancelled load, so listeners can tell the
                // two apart only by the file name.
                service.sendCancelled(filename);
                service.saving = false;
                service.savingFile = "";
                // Try loading the selected file
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.garvivo.radio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename =
                    intent.getStringExtra("com.garvivo.radio.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                // The no-argument sendError puts an empty FILE extra, so the failed file name is
                // not passed on.
                service.sendError();
                service.saving = false;
                service.savingFile = "";
                // Try loading the selected file
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}
