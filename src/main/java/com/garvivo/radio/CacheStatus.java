package com.garvivo.radio;

/**
 * Status of one item of the audio cache. STATUS_CHANGE broadcasts carry the constant's name.
 */
public enum CacheStatus {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
}
