package com.garvivo.radio;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Starts the app as its host does (see the README): each line of the file named by -Dintents, or
 * the lines of -Dintent split at ';', is an intent to a service of the app,
 *
 *   SERVICE ACTION [KEY=VALUE ...]
 *
 * with SERVICE the class name (AudioCacheService, Radio115573_PlaylistManager, ...), ACTION the
 * whole action and KEY an extra's whole key, or its last part after "extra.". VALUE is a string;
 * true and false are booleans, an integer is an int (a long where the key ends in MILLISECS) and
 * @array/NAME the id of a string array of the app. The line "SERVICE hold ID NAME" gives a
 * playlist manager a playlist to hold, as the app does through its static setter. Each broadcast
 * that the app sends is printed with its extras. The device's external storage, where the audio
 * cache keeps its files, is the folder named by -Dstorage (target/storage by default), so the
 * downloads stay after the run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        List<String> lines = new ArrayList<>();
        if (System.getProperty("intents") != null)
            lines.addAll(Files.readAllLines(Paths.get(System.getProperty("intents"))));
        if (System.getProperty("intent") != null)
            lines.addAll(Arrays.asList(System.getProperty("intent").split(";")));
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage", "target/storage")).toAbsolutePath());
        Host host = new Host();
        for (String line : lines) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2 || words[0].startsWith("#"))
                continue;
            System.out.println("> " + line.trim());
            Class<?> service = Class.forName("com.garvivo.radio." + words[0]);
            if (words[1].equals("hold")) {
                hold(service, new Playlist(words[2], words.length > 3 ? words[3] : words[2]));
                continue;
            }
            Intent intent = new Intent(words[1]).setClass(host.app, service);
            for (String extra : Arrays.copyOfRange(words, 2, words.length))
                put(host, intent, extra);
            host.start(intent);
            for (Intent broadcast : host.newBroadcasts())
                System.out.println("  " + describe(broadcast));
        }
    }

    private static void hold(Class<?> service, Playlist playlist) throws Exception {
        for (java.lang.reflect.Method m : service.getDeclaredMethods())
            if (m.getName().matches("set(Loaded|Current)Playlist")) {
                m.setAccessible(true);
                m.invoke(null, playlist);
            }
    }

    private static void put(Host host, Intent intent, String extra) {
        int eq = extra.indexOf('=');
        String key = extra.substring(0, eq);
        String value = extra.substring(eq + 1);
        if (!key.contains("."))
            key = (intent.getComponent().getShortClassName().contains("PlaylistManager")
                    ? "com.garvivo.radio.PlaylistManager.extra." : "com.garvivo.radio.extra.") + key;
        if (value.equals("true") || value.equals("false"))
            intent.putExtra(key, Boolean.parseBoolean(value));
        else if (value.startsWith("@array/"))
            intent.putExtra(key, host.app.getResources().getIdentifier(value.substring(7), "array", host.app.getPackageName()));
        else if (value.matches("-?\\d+") && key.endsWith("MILLISECS"))
            intent.putExtra(key, Long.parseLong(value));
        else if (value.matches("-?\\d+"))
            intent.putExtra(key, Integer.parseInt(value));
        else
            intent.putExtra(key, value);
    }

    private static String describe(Intent broadcast) {
        StringBuilder text = new StringBuilder(broadcast.getAction());
        if (broadcast.getExtras() != null)
            for (String key : new TreeSet<>(broadcast.getExtras().keySet()))
                text.append("\n      ").append(key).append(" = ").append(broadcast.getExtras().get(key));
        return text.toString();
    }
}
