/*
 * Copies fetched MediaInfo into the owner's track info fields and shows dialog 2 after removing
 * dialog 3. The title and description come from the item. Artist, album and year come from info,
 * or are blank when info is null, and shoutcast is always blank. refreshTrackInfo runs before
 * showingTrackInfo is set, and prepareTrackInfo runs after.
 */
package com.fensaDex;

final class TrackInfoReadyCallback604291 implements TrackInfoCallback {
    final Audio604291 owner;
    final AudioItem item;

    TrackInfoReadyCallback604291(Audio604291 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(MediaInfo info) {
        this.owner.removeDialog(3);
        this.owner.clearTrackDialog();
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfo();
        this.owner.showDialog(2);
    }
}
