/*
 * Copies one HTTP(S) resource into a file. It opens the connection, rejects error codes and
 * unwanted content types, then streams the body into the file through a buffer. After each chunk
 * it reports the running byte count to a ProgressCallback, which can stop the copy. A stopped
 * copy's file is deleted, and the connection is disconnected however the method ends.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a resource over HTTP(S) into a file.
 */
final class Downloads {
    /**
     * Call order per download: setTotalBytes once, then getBufferSize once to size the buffer,
     * then onProgress after each chunk written.
     */
    interface ProgressCallback {
        int getBufferSize();
        void setTotalBytes(long totalBytes);
        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private Downloads() {
    }

    /**
     * Downloads uri into file. An HTTP error, or a reply whose type is one of
     * unacceptableMimeTypes, is an IOException; a download that the callback stops leaves no file.
     */
    static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Asking for the code sends the request. Any code from 400 up throws before the file
            // is opened, so no file is created.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Drops parameters before the lookup, so "audio/mpeg; charset=x" becomes
                // "audio/mpeg". The match is an exact, case-sensitive contains.
                String mimeType = type.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // getContentLengthLong gives -1 when the server sends no length, so the callback must
            // accept an unknown total.
            callback.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[callback.getBufferSize()];
            long progress = 0;
            boolean stopped = false;
            // Going through the absolute path gives a parent even for a bare file name, whose own
            // getParentFile is null.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // Ends when read returns -1 or a stop was asked. A buffer size of 0 makes read
                // return 0, so the loop ends at once with an empty file.
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // The count is cumulative: with an 8192-byte buffer and a 20000-byte body,
                    // reads of full size report 8192, 16384, then 20000. The chunk is written
                    // before the stop is seen.
                    stopped = callback.onProgress(progress);
                }
            }
            // Runs after try-with-resources has closed both streams.
            if (stopped) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
