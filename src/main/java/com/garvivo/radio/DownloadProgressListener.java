package com.garvivo.radio;

/**
 * Follows one download of FileDownloader: reports its progress as PROGRESS broadcasts, and stops
 * the copy once cancelled is set.
 */
public class DownloadProgressListener {
    private final FileDownloader downloader;
    private final String url;
    volatile boolean cancelled;

    public DownloadProgressListener(FileDownloader downloader, String url) {
        this.downloader = downloader;
        this.url = url;
    }

    void onProgress(long progressBytes, long totalBytes) {
        downloader.broadcastProgress(url, progressBytes, totalBytes);
    }
}
