package com.garvivo.radio;

import java.io.Serializable;

/**
 * One entry of the audio cache: where its file is, its status, whether the file is saved, the
 * download progress and the day it belongs to.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    String path = "";
    CacheStatus status = CacheStatus.NONE;
    boolean saved;
    int progress;
    int day;

    /** A new item that is in no cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
