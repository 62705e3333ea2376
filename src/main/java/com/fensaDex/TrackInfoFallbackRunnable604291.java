/*
 * Fills the owner's track info from the item alone, with blank artist, album, year and shoutcast,
 * then shows dialog 2 after removing dialog 3. Unlike the ready callback, it calls
 * prepareTrackInfo before the fields are set.
 */
package com.fensaDex;

final class TrackInfoFallbackRunnable604291 implements Runnable {
    final Audio604291 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable604291(Audio604291 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackDialog();
        this.owner.prepareTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
