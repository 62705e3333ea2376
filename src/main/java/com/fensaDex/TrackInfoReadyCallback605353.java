package com.fensaDex;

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
