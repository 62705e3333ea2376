package com.fensaDex;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a file's tags with MediaMetadataRetriever from the data source the subclass gives it;
 * the callback gets them on the UI thread, or null when none can be read.
 */
abstract class FileInfoTask<P> extends TrackInfoTask<P> {
    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

    @SafeVarargs
    @Override
    protected final Object doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            return MediaInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((MediaInfo) result);
    }
}
