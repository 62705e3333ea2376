/*
 * Callback that fills the activity's track info fields from the item and the fetched MediaInfo,
 * then removes dialog 3 and shows dialog 2.
 */
package com.fensaDex;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio605352 outer;
	final AudioItem item;

	TrackInfoReadyCallback(Audio605352 audio605352, AudioItem audioitem) {
		outer = audio605352;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(MediaInfo data) {
		outer.removeDialog(3);
		outer.clearTrackDialog();
		outer.trackInfoTitle = item.title;
		// A null MediaInfo still shows the dialog, with artist, album and year left as empty
		// strings.
		if (data != null) {
			outer.trackInfoArtist = data.artist;
			outer.trackInfoAlbum = data.album;
			outer.trackInfoYear = data.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// All fields are set before refreshTrackInfo() and showDialog(2), so both see the new values.
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfo();
		outer.showDialog(2);
	}
}
