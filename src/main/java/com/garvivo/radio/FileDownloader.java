/*
 * Downloads URLs to files one request at a time on a worker thread, and reports each stage by
 * broadcasts that carry the source URL. Each intent passes first through onStartCommand on the
 * main thread. A CANCEL for the running URL, or with no URL, flags the running download and stops
 * the service, while a CANCEL for another URL is stored in cancelledUris so that URL's queued
 * download is skipped. onHandleIntent reads the extras, calls download, and sends DOWNLOADED or
 * CANCELLED; download holds a Wi-Fi lock while it saves through a DownloadProgressListener and
 * broadcasts DOWNLOADING first and ERROR on an I/O failure.
 */
package com.garvivo.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {
    /**
     * The worker thread writes this and onStartCommand reads it on the main thread, hence
     * volatile; it is the URL that a CANCEL is matched against.
     */
    private volatile String currentUri;
    /**
     * Nothing here resets it, so any download that finishes after it is set in this service
     * instance is reported as CANCELLED, not DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Replaced at each download so that a cancel can flag the transfer in progress through its
     * cancelled field.
     */
    DownloadProgressListener listener;
    // URLs of CANCELs that came while another download ran; their queued downloads are dropped.
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());


    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, the existing file untouched when overwrite is false, or null for a
     * null argument or after an IOException has been broadcast as ERROR.
     */
    private File download(String strUrl, String filename, String acceptHeader, Collection unacceptableMimeTypes, boolean overwrite /*if false, it will check if the file exists, and if it does, it will not take action. Default true.*/) {
        if (strUrl == null || filename == null) return null;
        File f = new File(filename);
        if (f.isDirectory()) {
            // When the path is a directory, the file name is guessed from the URL; the
            // IllegalArgumentException is not an IOException, so it leaves this method uncaught.
            String guessedFilename = URLUtil.guessFileName(strUrl, null, null);
            if (guessedFilename != null)
                f = new File(f, guessedFilename);
            else
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }

        // An existing file is returned with no lock, no connection and no broadcast.
        if (!overwrite && f.exists()) return f;
        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            String path = f.getAbsolutePath();

            //send downloading broadcast
            Intent callbackIntent = new Intent();
            callbackIntent.setAction("com.garvivo.radio.FileDownloader.broadcast.DOWNLOADING");
            callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
            callbackIntent.putExtra("com.garvivo.radio.extra.FROM_URI", strUrl);
            callbackIntent.putExtra("com.garvivo.radio.extra.TO_PATH", path);
            // DOWNLOADING goes out before the connection opens, so receivers learn the target path
            // even if the request then fails.
            sendBroadcast(callbackIntent);
            listener = new DownloadProgressListener(this, strUrl);
            HttpURLConnection connection = HttpUtils.openConnection(strUrl, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so the catch below turns a rejected
                // content type into an ERROR broadcast with that message.
                if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                HttpUtils.saveToFile(connection, f, listener);
            }
            return f;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(strUrl, e.getMessage());
            return null;
        } finally {
            // Runs on success and on failure alike, so the lock never outlives the download.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    private void broadcastCancelled(String strUrl) {
        Intent callbackIntent = new Intent();
        callbackIntent.setAction("com.garvivo.radio.FileDownloader.broadcast.CANCELLED");
        callbackIntent.putExtra("com.garvivo.radio.extra.FROM_URI", strUrl);
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(callbackIntent);
    }

    private void broadcastError(String strUrl, String error) {
        Intent callbackIntent = new Intent();
        callbackIntent.setAction("com.garvivo.radio.FileDownloader.broadcast.ERROR");
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        callbackIntent.putExtra("com.garvivo.radio.extra.FROM_URI", strUrl);
        callbackIntent.putExtra("com.garvivo.radio.extra.ERROR_MESSAGE", error);
        sendBroadcast(callbackIntent);
    }

    /**
     * Sends the byte counts as long extras under the same FROM_URI key that the other broadcasts
     * use.
     */
    final void broadcastProgress(String strUrl, long progressBytes, long totalBytes) {
        Intent callbackIntent = new Intent();
        callbackIntent.setAction("com.garvivo.radio.FileDownloader.broadcast.PROGRESS");
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        callbackIntent.putExtra("com.garvivo.radio.extra.FROM_URI", strUrl);
        callbackIntent.putExtra("com.garvivo.radio.extra.PROGRESS_BYTES", progressBytes);
        callbackIntent.putExtra("com.garvivo.radio.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(callbackIntent);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener so that a download still running when the
        // service is destroyed stops and is reported as cancelled.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was acted on in onStartCommand. Queued behind the downloads that it drops, it
        // ends here.
        if ("com.garvivo.radio.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A download for this URL queued ahead of the CANCEL has already consumed the entry;
            // removing it again clears an entry that no download used, so a later request for the
            // URL is not skipped.
            cancelledUris.remove(intent.getStringExtra("com.garvivo.radio.extra.FROM_URI"));
            return;
        }
        currentUri = intent.getStringExtra("com.garvivo.radio.extra.FROM_URI");
        String filename = intent.getStringExtra("com.garvivo.radio.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.garvivo.radio.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.garvivo.radio.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.garvivo.radio.extra.OVERWRITE", true);
        if (currentUri == null || filename == null) {
            // currentUri may be null here, so the ERROR can carry a null FROM_URI.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }
        // remove is true only if a CANCEL for this URL came in; consuming the entry means one
        // cancel drops one queued download.
        if (cancelledUris.remove(currentUri)) {
            broadcastCancelled(currentUri);
            return;
        }
        final File f = download(currentUri, filename, acceptHeader, unacceptableMimeTypes, overwrite);
        // Checked before f, so a download stopped midway counts as cancelled even if a file came
        // back; a null f without a cancel needs nothing more, since download already sent the
        // ERROR.
        if (cancelled) {
            broadcastCancelled(currentUri);
        } else if (f != null) {
            // AUTOPLAY, default false, is only passed through to receivers.
            final boolean autoplay = intent.getBooleanExtra("com.garvivo.radio.extra.AUTOPLAY", false);
            final String strUrl = currentUri;
            final String path = f.getAbsolutePath();

            Intent callbackIntent = new Intent();
            callbackIntent.setAction("com.garvivo.radio.FileDownloader.broadcast.DOWNLOADED");
            callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
            callbackIntent.putExtra("com.garvivo.radio.extra.FROM_URI", strUrl);
            callbackIntent.putExtra("com.garvivo.radio.extra.TO_PATH", path);
            callbackIntent.putExtra("com.garvivo.radio.extra.AUTOPLAY", autoplay);
            sendBroadcast(callbackIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.garvivo.radio.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.garvivo.radio.extra.FROM_URI");
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri))) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    // Carries currentUri rather than the cancel's URL, so a cancel without a URL
                    // still names the running download.
                    broadcastCancelled(currentUri);
                    stopSelf();
                } else
                    cancelledUris.add(uri);
            }
        }
        // Every intent, CANCEL included, is passed on so that IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
