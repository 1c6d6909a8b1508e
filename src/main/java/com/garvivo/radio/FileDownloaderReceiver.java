/*
 * Keeps cache item statuses in step with FileDownloader by handling its DOWNLOADING, DOWNLOADED,
 * CANCELLED and ERROR broadcasts. Each case acts only for a non-empty FROM_URI that service.cache
 * already contains; other URLs are ignored. DOWNLOADING, DOWNLOADED and ERROR are then passed on
 * as AudioCache broadcasts. The first test is a separate if rather than part of the else-if chain,
 * but the action strings differ, so at most one branch runs.
 */
package com.garvivo.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.garvivo.radio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            // If we have already added this to the cache list, change the status to DOWNLOADING
            String url = intent.getStringExtra("com.garvivo.radio.extra.FROM_URI");
            if (url != null && url.length() > 0) {
                // service.cache is used without a null check; onDestroy unregisters this receiver
                // before it sets cache to null.
                if (service.cache.containsItem(url)) {
                    String subDirPathOnSDCard = intent.getStringExtra("com.garvivo.radio.extra.TO_PATH");
                    service.cache.setStatus(url, CacheStatus.DOWNLOADING);
                    service.sendDownloading(url, subDirPathOnSDCard);
                }
            }
        }

        if ("com.garvivo.radio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            // If we have already added this to the cache list, change the status to DOWNLOADED
            String url = intent.getStringExtra("com.garvivo.radio.extra.FROM_URI");
            if (url != null && url.length() > 0) {
                if (service.cache.containsItem(url)) {
                    String subDirPathOnSDCard = intent.getStringExtra("com.garvivo.radio.extra.TO_PATH");
                    // Mark the file as saved
                    service.cache.setSaved(url, true);
                    service.cache.setStatus(url, CacheStatus.DOWNLOADED);
                    // The autoplay flag comes back from the downloader, since download put it into
                    // the request, and is passed on unchanged.
                    boolean autoplay = intent.getBooleanExtra("com.garvivo.radio.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(url, subDirPathOnSDCard, autoplay);
                }
            }
        } else if ("com.garvivo.radio.FileDownloader.broadcast.CANCELLED".equals(action)) {

            // Only the CacheStatus is set to CANCELLED; no broadcast is sent
            String url = intent.getStringExtra("com.garvivo.radio.extra.FROM_URI");
            if (url != null && url.length() > 0) {
                if (service.cache.containsItem(url))
                    service.cache.setStatus(url, CacheStatus.CANCELLED);
            }

        } else if ("com.garvivo.radio.FileDownloader.broadcast.ERROR".equals(action)) {
            String url =
                    intent.getStringExtra("com.garvivo.radio.extra.FROM_URI");
            if (url != null && url.length() > 0) {
                if (service.cache.containsItem(url)) {
                    service.cache.setStatus(url, CacheStatus.ERROR);

                    // With a message, for example "HTTP 404", sendError(url, message) names the
                    // URL; with a null or empty message the no-argument form sends an empty FILE
                    // extra instead.
                    String errorMessage =
                            intent.getStringExtra("com.garvivo.radio.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        service.sendError(url, errorMessage);
                    else
                        service.sendError();
                }
            }
        }
    }
}
