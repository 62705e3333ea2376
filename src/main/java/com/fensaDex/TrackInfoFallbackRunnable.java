package com.fensaDex;

/*
 * Runnable for fall back track info
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio605353 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio605353 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike TrackInfoReadyCallback605353, this runnable calls prepareTrackInfo before the track
        // fields are filled in.
        owner.removeDialog(3);
        owner.clearTrackDialog();
        owner.prepareTrackInfo();
        owner.trackTitle = item.title;
        // No MediaInfo is available here, so only the item's title and description are shown.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
