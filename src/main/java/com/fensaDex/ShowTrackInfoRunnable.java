/*
 * Runnable that shows the track info dialog for one item using only its title and description,
 * with the artist, album, year and shoutcast fields set to empty strings, so it needs no fetched
 * metadata.
 */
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
		// Unlike TrackInfoReadyCallback, this prepares the dialog before setting the fields.
		outer.removeDialog(3);
		outer.clearTrackDialog();
		outer.prepareTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
