/*
 * Writes a cache on the IntentService worker thread, one intent at a time, and answers with a
 * broadcast whose FILENAME lets AudioCacheSaverReceiver match the save it started. Stopping the
 * service sets the flag that turns a not-yet-started write into CANCELLED.
 */
package com.garvivo.radio;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the audio cache in AUDIO_CACHE to the file of the app's own named in FILENAME, and
 * answers SAVED, CANCELLED when the service was stopped before the write, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set on the main thread by onDestroy and read on the worker thread, hence volatile; it is
     * checked only before the write, so a write already begun runs to its end.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void broadcast(String result, String fileName) {
        Intent i = new Intent();
        i.setAction("com.garvivo.radio.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvivo.radio.extra.FILENAME", fileName);
        sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.garvivo.radio.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.garvivo.radio.extra.AUDIO_CACHE");
        if (cancelled) {
            broadcast("CANCELLED", fileName);
            return;
        }
        // Each answer carries FILENAME, even null, and the receiver compares it with savingFile.
        if (fileName == null || fileName.length() == 0 || cache == null) {
            broadcast("ERROR", fileName);
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(), fileName)))) {
            // Only the HashMap of items is written, the type AudioCacheLoader casts back.
            out.writeObject(cache.items);
            broadcast("SAVED", fileName);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", fileName);
        }
    }
}
