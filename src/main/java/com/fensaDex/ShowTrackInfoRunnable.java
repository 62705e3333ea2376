package com.fensaDex;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio605352 outer;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio605352 audio605352, AudioItem audioitem) {
		outer = audio605352;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Unlike TrackInfoReadyCallback, this restarts the player before setting the fields.
		outer.removeDialog(3);
		outer.stopMediaPlayer();
		outer.startMediaPlayer();
		outer.trackInfoTitle = item.title;
		// No metadata is available here, so artist, album and year are always blanked.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.saveSettings();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
