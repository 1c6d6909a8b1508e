/*
 * Holds data only: PlaylistExpander, in the same package, writes the package-private fields
 * directly, and the getters hand them out. Being Serializable, the whole object graph, tracks,
 * options, dates and all, is written and read together. getTracks and getOptions return the live
 * collections, so a caller's changes alter the playlist itself.
 */
package com.garvivo.radio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist with its tracks and the fields the playlist managers carry over when they expand it.
 * The fields are filled by PlaylistExpander; the playlist is written to and read from files as a
 * serialized object.
 */
public class Playlist implements Serializable {
    /**
     * Kept fixed so files written earlier still read back while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * One entry of a playlist, made from one entry of each of the four string arrays.
     */
    public static class Track implements Serializable {
        /**
         * Same rule as the playlist's own serialVersionUID; a Track is serialized inside the
         * tracks list.
         */
        private static final long serialVersionUID = 1L;

        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private final String id;
    private final String name;
    /**
     * The list object never changes, but PlaylistExpander.build clears it and refills it on each
     * call.
     */
    final List<Track> tracks = new ArrayList<>();

    String location;
    String info;
    String settings;
    /**
     * Stays 0 when withTimestamp is never called.
     */
    long timestamp;

    String description;
    String category;
    String link;
    String version;

    int currentIndex;
    long position;
    String repeatMode;

    String imageUrl;
    String language;
    String genre;

    Date created;
    Calendar modified;
    /**
     * Starts empty and is never replaced; PlaylistExpander.with(Map) clears it, so a null map
     * there leaves it empty rather than null.
     */
    HashMap<String, String> options = new HashMap<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public String getLocation() {
        return location;
    }

    public String getInfo() {
        return info;
    }

    public String getSettings() {
        return settings;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getLink() {
        return link;
    }

    public String getVersion() {
        return version;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public long getPosition() {
        return position;
    }

    public String getRepeatMode() {
        return repeatMode;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLanguage() {
        return language;
    }

    public String getGenre() {
        return genre;
    }

    public Date getCreated() {
        return created;
    }

    public Calendar getModified() {
        return modified;
    }

    /**
     * The live HashMap, typed as Map; putting into it changes the playlist.
     */
    public Map<String, String> getOptions() {
        return options;
    }
}
