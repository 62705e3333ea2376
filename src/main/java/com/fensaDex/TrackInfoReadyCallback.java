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
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.clearTrackDialog();
		outer.trackInfoTitle = item.title;
		// Null data blanks artist, album and year instead of keeping earlier values.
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

/*
 * Callback for received track info
 */
final class TrackInfoReadyCallback605353 implements TrackInfoCallback {
    final Audio605353 owner;
    final AudioItem item;

    TrackInfoReadyCallback605353(Audio605353 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final MediaInfo info) {
        // The running fetch is cleared before the track fields change, and prepareTrackInfo runs
        // only once showingTrackInfo is true.
        owner.removeDialog(3);
        owner.clearTrackDialog();
        owner.trackTitle = item.title;
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }
}
