package com.garvivo.radio;

import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP helpers of FileDownloader, on java.net.HttpURLConnection.
 */
public class HttpUtils {
    /**
     * Connects to url and returns the connection once the answer's headers are in. An HTTP error
     * answer is an IOException.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URLConnection c = new URL(url).openConnection();
        if (!(c instanceof HttpURLConnection))
            throw new IOException("Not an HTTP URL: " + url);
        HttpURLConnection connection = (HttpURLConnection) c;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        int code = connection.getResponseCode();
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /** True when the answer's media type is one of types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        String mediaType = contentType.split(";")[0].trim();
        for (String type : types)
            if (mediaType.equalsIgnoreCase(type))
                return true;
        return false;
    }

    /**
     * Copies the answer's body into file, telling listener of the progress. A cancel through the
     * listener, or a failed copy, deletes the partial file.
     */
    public static void saveToFile(HttpURLConnection connection, File file, DownloadProgressListener listener) throws IOException {
        long total = connection.getContentLengthLong();
        long done = 0;
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            int n;
            while ((listener == null || !listener.cancelled) && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null)
                    listener.onProgress(done, total);
            }
            complete = listener == null || !listener.cancelled;
        } finally {
            connection.disconnect();
            if (!complete)
                file.delete();
        }
    }
}
