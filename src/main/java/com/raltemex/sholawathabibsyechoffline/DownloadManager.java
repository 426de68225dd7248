/*
 * Streams one HTTP response into a file. The status code and then the content type are checked
 * before the file or its directories are touched, and the expected size goes to the callback. The
 * body is then copied in 8 KiB reads, with a report each time another chunk's worth has arrived. A
 * stop request returns at once and leaves the bytes written so far in the file. The connection is
 * disconnected on every exit: normal, thrown or stopped.
 */
package com.raltemex.sholawathabibsyechoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URI to a file over HTTP, reporting progress to a callback that may stop the transfer.
 */
public class DownloadManager {

    public interface ProgressCallback {
        /**
         * Number of bytes to transfer between two onProgress calls.
         */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the transfer
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * An answer other than 2xx, or one whose content type is listed as unacceptable, is an
     * IOException that says why. The total comes from Content-Length (0 when unknown).
     */
    public static void download(String uri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // This sends the request, so the Accept header has to be set above.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("HTTP " + responseCode + " for " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "text/html; charset=utf-8" is compared as "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                    }
                }
            }
            // A missing Content-Length reads as -1 and becomes 0 here.
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            if (callback != null) {
                callback.setTotalBytes(totalBytes);
            }

            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // Without a callback the threshold is never reached, so the loop never calls it.
                long nextReport = callback != null ? callback.getChunkSize() : Long.MAX_VALUE;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progressBytes += read;
                    if (progressBytes >= nextReport) {
                        if (callback.onProgress(progressBytes)) {
                            return;
                        }
                        // Example: with chunk size 65536 and reads that bring the count to 65540,
                        // the next report comes at 131076 or later.
                        nextReport = progressBytes + callback.getChunkSize();
                    }
                }
                // A final report with the full count always follows, even right after a chunk
                // report with the same count; its stop answer is ignored.
                if (callback != null) {
                    callback.onProgress(progressBytes);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
