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
		// Only types -3 and -1 record the string; other error types are ignored.
		if (type == -3 || type == -1)
			outer.lastBadHtml = s;
	}
}
