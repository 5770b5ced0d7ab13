/*
 * Shows track info built only from the item's own title and description, with the other fields
 * blank, by removing dialog 3, refreshing the owner's views and showing dialog 2.
 */
package com.daltalix.bestcoverjfla;

final class Audio513099_PlainTrackInfo implements Runnable {

    final Audio513099 owner;
    final AudioItem item;

    Audio513099_PlainTrackInfo(Audio513099 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // The state is reset before the fields are set, which is the opposite order from
        // Audio513099_TrackInfoListener.
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        // Blank strings rather than nulls are stored, so the views are refreshed with empty text.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
