package com.fensaDex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page (http://HOST:PORT/7.html for a stream at http://HOST:PORT/...)
 * and parses it into a StreamMetadata. On the UI thread the callback then gets
 * onMetadataFetched with the result; a failure first calls onFetchError with the stream URI and
 * an error code, then onMetadataFetched with StreamMetadata.empty(), so the item's own data is
 * shown.
 */
class MetadataFetchTask extends TrackInfoTask<String> {
    /** The server answered, but not with a status page. */
    static final int ERROR_NOT_A_STATUS_PAGE = -1;
    /** The network failed (no connection, reset, unknown host). */
    static final int ERROR_NETWORK = -2;
    /** The server answered with an HTTP error status (no status page there). */
    static final int ERROR_HTTP_STATUS = -3;

    interface ItemCallback {
        void onMetadataFetched(StreamMetadata m);

        /** badUri is the stream's URI; codes -1 and -3 mean its server has no usable status page. */
        void onFetchError(String badUri, int code);
    }

    private final ItemCallback callback;
    private String streamUri;

    MetadataFetchTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... uris) {
        streamUri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
            try {
                // Such servers answer other clients with the stream instead of the page.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ERROR_HTTP_STATUS;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0 && page.size() < 65536) {
                    page.write(buffer, 0, n);
                }
                StreamMetadata metadata = StreamMetadata.parse(page.toString("UTF-8"));
                return metadata != null ? metadata : ERROR_NOT_A_STATUS_PAGE;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ERROR_NETWORK;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof StreamMetadata) {
            callback.onMetadataFetched((StreamMetadata) result);
        } else {
            callback.onFetchError(streamUri, (Integer) result);
            callback.onMetadataFetched(StreamMetadata.empty());
        }
    }
}
