/*
 * Passes metadata fetch results for one item to the activity: a successful fetch shows the track
 * info with the stream metadata, and two kinds of fetch error store the failing URI in
 * lastBadHtml.
 */
package com.fensaDex;

final class TrackInfoItemCallback implements MetadataFetchTask.ItemCallback {
	final Audio605352 outer;
	final AudioItem item;

	TrackInfoItemCallback(Audio605352 audio605352, AudioItem audioitem) {
		outer = audio605352;
		item = audioitem;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata stream) {
		outer.showTrackInfo(item, stream);
	}

	@Override
	public final void onFetchError(String badUri, int code) {
		// Only ERROR_HTTP_STATUS and ERROR_NOT_A_STATUS_PAGE record the URI; other errors are
		// ignored.
		if (code == MetadataFetchTask.ERROR_HTTP_STATUS || code == MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE)
			outer.lastBadHtml = badUri;
	}
}
