package com.fensaDex;

/*
 * Callback for received metadata
 */
final class TrackMetadataCallback implements MetadataFetchTask.ItemCallback {
    final Audio605353 owner;
    final AudioItem item;

    TrackMetadataCallback(Audio605353 owner, AudioItem item) { 
        this.owner = owner; 
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(final StreamMetadata metadata) {
        owner.loadTrackInfo(item, metadata);
    }

    @Override
    public final void onFetchError(final String badUri, final int errId) {
        // Only ERROR_HTTP_STATUS and ERROR_NOT_A_STATUS_PAGE record the URI. All other errors
        // are ignored.
        if (errId == MetadataFetchTask.ERROR_HTTP_STATUS || errId == MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE) {
            owner.lastBadHtml = badUri;
        }
    }
}
