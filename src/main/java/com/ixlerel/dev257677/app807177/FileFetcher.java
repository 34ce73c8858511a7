/*
 * Downloads a URL into a file through a listener that learns the total size, hears progress and
 * can cancel. Status 200 and an acceptable MIME type are checked before the file is created. The
 * body is then copied in 8 KiB reads, and onProgress is called whenever the byte count reaches the
 * next chunk mark. A cancel or an exception during the copy deletes the partial file, and the
 * connection is disconnected on every exit.
 */
package com.ixlerel.dev257677.app807177;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public class FileFetcher {

    public interface DownloadListener {
        /**
         * @return true to cancel the download.
         */
        boolean onProgress(long bytes);

        int getChunkSize();

        void setTotalBytes(long bytes);
    }

    /**
     * Fetches the url into toFile. A failed, rejected or cancelled download leaves no file behind.
     */
    public static void fetch(String url, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty("Accept", acceptHeader);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null) {
                // Parameters and case are dropped: "Audio/MPEG; charset=x" is checked as
                // "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // This is -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextProgress = listener.getChunkSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Example: with chunk size 100000 and full 8192-byte reads, the first report
                    // comes at 106496 bytes and the next mark moves to 206496.
                    if (bytes >= nextProgress) {
                        if (listener.onProgress(bytes)) {
                            // complete is still false here, so the finally block deletes the file.
                            return;
                        }
                        nextProgress = bytes + listener.getChunkSize();
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
