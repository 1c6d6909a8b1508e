package com.garvivo.radio;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the audio cache from the file of the app's own named in FILENAME and answers LOADED with
 * the cache in AUDIO_CACHE. A file that does not exist yet loads as an empty cache; a file that
 * holds no cache is ERROR; a service stopped before the read answers CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void broadcast(String result, String fileName, AudioCacheMap cache) {
        Intent i = new Intent();
        i.setAction("com.garvivo.radio.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvivo.radio.extra.FILENAME", fileName);
        if (cache != null)
            i.putExtra("com.garvivo.radio.extra.AUDIO_CACHE", cache);
        sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.garvivo.radio.extra.FILENAME");
        if (cancelled) {
            broadcast("CANCELLED", fileName, null);
            return;
        }
        if (fileName == null || fileName.length() == 0) {
            broadcast("ERROR", fileName, null);
            return;
        }
        AudioCacheMap cache;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(getFilesDir(), fileName)))) {
            cache = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            broadcast("ERROR", fileName, null);
            return;
        }
        broadcast("LOADED", fileName, cache);
    }
}
