package com.fensaDex;

/**
 * Metadata fetch callback. ERROR_HTTP_STATUS and ERROR_NOT_A_STATUS_PAGE keep the stream URI;
 * all other codes are dropped.
 */
final class TrackInfoItemCallback604291 implements MetadataFetchTask.ItemCallback {
    final Audio604291 owner;
    final AudioItem item;

    TrackInfoItemCallback604291(Audio604291 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata metadata) {
        owner.fetchTrackInfo(this.item, metadata);
    }

    @Override
    public final void onFetchError(String badUri, int code) {
        if ((code == MetadataFetchTask.ERROR_HTTP_STATUS) || (code == MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE)) {
            this.owner.lastBadHtml = badUri;
        }
    }
}
