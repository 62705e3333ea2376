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
	public final void onFetchError(String s, int type) {
		// Only ERROR_HTTP_STATUS and ERROR_NOT_A_STATUS_PAGE record the string; other errors are
		// ignored.
		if (type == MetadataFetchTask.ERROR_HTTP_STATUS || type == MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE)
			outer.lastBadHtml = s;
	}
}
