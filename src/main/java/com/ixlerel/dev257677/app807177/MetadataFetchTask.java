package com.ixlerel.dev257677.app807177;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the statistics of a live stream's server from its Shoutcast page http://host:port/7.html, whose body is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
final class MetadataFetchTask extends TrackInfoTask<String, PlaylistResult> {

    /** The uri is no http url or its server answered with something other than a statistics page. */
    static final int ERROR_NOT_A_STATISTICS_PAGE = -1;
    /** The page could not be read; trying again later may work. */
    private static final int ERROR_NETWORK = -2;
    /** The server has no statistics page (it answered with an HTTP error). */
    static final int ERROR_NO_STATISTICS_PAGE = -3;

    /**
     * Receives the statistics: onError, on the worker thread, when they could not be had; then always onResult, on
     * the main thread, with PlaylistResult.empty() when there are none.
     */
    interface PlaylistListener {

        void onResult(PlaylistResult result);

        void onError(String uri, int code);
    }

    private final PlaylistListener listener;

    MetadataFetchTask(PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistResult doInBackground(String... uris) {
        String uri = uris[0];
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Shoutcast serves the page, instead of the stream, to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onError(uri, ERROR_NO_STATISTICS_PAGE);
                    return PlaylistResult.empty();
                }
                PlaylistResult result = parse(read(connection.getInputStream()));
                if (result == null) {
                    listener.onError(uri, ERROR_NOT_A_STATISTICS_PAGE);
                    return PlaylistResult.empty();
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            listener.onError(uri, ERROR_NOT_A_STATISTICS_PAGE);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onError(uri, ERROR_NETWORK);
        }
        return PlaylistResult.empty();
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        listener.onResult(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The statistics in the page's text, or null when the text is not seven comma-separated fields led by six numbers.
     */
    private static PlaylistResult parse(String html) {
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new PlaylistResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
