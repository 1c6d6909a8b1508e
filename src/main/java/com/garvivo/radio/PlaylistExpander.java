package com.garvivo.radio;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Builds an expanded playlist: a new playlist with the given id and name, the fields copied in
 * through the with... calls, and one track per entry of the four string arrays. build checks for a
 * cancel before each track it adds and returns null once cancelled.
 */
public class PlaylistExpander {
    private final Playlist playlist;
    private final List<Playlist.Track> copiedTracks = new ArrayList<>();
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] types = new String[0];
    private volatile CancelState state = CancelState.PENDING;

    public PlaylistExpander(String id, String name) {
        playlist = new Playlist(id, name);
    }

    public PlaylistExpander withLocation(String location) {
        playlist.location = location;
        return this;
    }

    public PlaylistExpander withInfo(String info) {
        playlist.info = info;
        return this;
    }

    public PlaylistExpander withSettings(String settings) {
        playlist.settings = settings;
        return this;
    }

    public PlaylistExpander withTimestamp(long timestamp) {
        playlist.timestamp = timestamp;
        return this;
    }

    public PlaylistExpander withDescription(String description) {
        playlist.description = description;
        return this;
    }

    public PlaylistExpander withCategory(String category) {
        playlist.category = category;
        return this;
    }

    public PlaylistExpander withLink(String link) {
        playlist.link = link;
        return this;
    }

    public PlaylistExpander withVersion(String version) {
        playlist.version = version;
        return this;
    }

    public PlaylistExpander setImageUrl(String imageUrl) {
        playlist.imageUrl = imageUrl;
        return this;
    }

    public PlaylistExpander setLanguage(String language) {
        playlist.language = language;
        return this;
    }

    public PlaylistExpander setGenre(String genre) {
        playlist.genre = genre;
        return this;
    }

    /** Sets the current index. */
    public PlaylistExpander with(int currentIndex) {
        playlist.currentIndex = currentIndex;
        return this;
    }

    /** Sets the position within the current track. */
    public PlaylistExpander with(long position) {
        playlist.position = position;
        return this;
    }

    /** Sets the repeat mode. */
    public PlaylistExpander with(String repeatMode) {
        playlist.repeatMode = repeatMode;
        return this;
    }

    /** Sets the creation date. */
    public PlaylistExpander with(Date created) {
        playlist.created = created;
        return this;
    }

    /** Sets the modification time. */
    public PlaylistExpander with(Calendar modified) {
        playlist.modified = modified;
        return this;
    }

    /** Sets the options. */
    public PlaylistExpander with(Map<String, String> options) {
        playlist.options.clear();
        if (options != null)
            playlist.options.putAll(options);
        return this;
    }

    /** Keeps the given tracks ahead of the ones made from the arrays. */
    public PlaylistExpander withTracks(List<Playlist.Track> tracks) {
        copiedTracks.clear();
        if (tracks != null)
            copiedTracks.addAll(tracks);
        return this;
    }

    /** Parallel arrays: entry i of each makes track i. */
    public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    public Playlist build() {
        if (state == CancelState.PENDING)
            state = CancelState.RUNNING;
        playlist.tracks.clear();
        playlist.tracks.addAll(copiedTracks);
        int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
        for (int i = 0; i < count; i++) {
            if (isCancelled())
                return null;
            playlist.tracks.add(new Playlist.Track(files[i], titles[i], descriptions[i], types[i]));
        }
        if (isCancelled())
            return null;
        state = CancelState.FINISHED;
        return playlist;
    }

    public void cancel() {
        state = CancelState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == CancelState.CANCELLED;
    }

    public boolean isPending() {
        return state == CancelState.PENDING;
    }

    public boolean isRunning() {
        return state == CancelState.RUNNING;
    }
}
