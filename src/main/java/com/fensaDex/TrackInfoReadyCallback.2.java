package com.fensaDex;

/*
 * Callback for received track info
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio605353 owner;
    final AudioItem item;

    TrackInfoReadyCallback(Audio605353 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final MediaInfo info) {
        // The update is cancelled before the track fields change, and set up again only once
        // showingTrackInfo is true.
        owner.removeDialog(3);
        owner.cancelUpdate();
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
        owner.updateNotification();
        owner.showingTrackInfo = true;
        owner.setupUpdate();
        owner.showDialog(2);
    }
}
