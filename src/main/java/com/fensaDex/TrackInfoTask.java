package com.fensaDex;

import android.os.AsyncTask;

/**
 * The common type of the track-info fetches (MetadataFetchTask, AssetInfoTask,
 * RemoteMetadataTask), which the screens keep so they can cancel the running one. The result is
 * handed to the task's callback on the UI thread.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
