package com.garvivo.radio;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes a playlist with its save time to a file of the app's own and reads both back. The file
 * holds the save time in milliseconds followed by the serialized playlist.
 */
public class PlaylistFileStore {
    /** Set to CANCELLED by the managers from the main thread to stop a running load. */
    volatile CancelState state = CancelState.PENDING;
    /** Save time of the file opened last, in milliseconds since the epoch. */
    long timestamp;
    private Playlist playlist;

    public PlaylistFileStore() {
    }

    public PlaylistFileStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the save time and the playlist of the named file. A missing file throws
     * FileNotFoundException; a file that holds no playlist leaves the store failed; a cancel stops
     * the read before the playlist is taken.
     */
    public void open(Context context, String filename) throws IOException {
        if (isCancelled())
            return;
        state = CancelState.RUNNING;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), filename)))) {
            timestamp = in.readLong();
            if (isCancelled())
                return;
            Object read = in.readObject();
            if (isCancelled())
                return;
            if (read instanceof Playlist) {
                playlist = (Playlist) read;
                state = CancelState.FINISHED;
            } else {
                state = CancelState.FAILED;
            }
        } catch (ClassNotFoundException e) {
            state = CancelState.FAILED;
        } catch (IOException e) {
            state = CancelState.FAILED;
            throw e;
        }
    }

    /** The playlist that open read, or the one this store was made with. */
    public Playlist readPlaylist(Context context) {
        return playlist;
    }

    /** Writes the playlist with the current time as its save time. */
    public void save(Context context, String filename) throws IOException {
        state = CancelState.RUNNING;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), filename)))) {
            out.writeLong(System.currentTimeMillis());
            out.writeObject(playlist);
            state = CancelState.FINISHED;
        } catch (IOException e) {
            state = CancelState.FAILED;
            throw e;
        }
    }

    public boolean isCancelled() {
        return state == CancelState.CANCELLED;
    }

    public boolean isFailed() {
        return state == CancelState.FAILED;
    }

    public boolean isPending() {
        return state == CancelState.PENDING;
    }

    public boolean isRunning() {
        return state == CancelState.RUNNING;
    }
}
