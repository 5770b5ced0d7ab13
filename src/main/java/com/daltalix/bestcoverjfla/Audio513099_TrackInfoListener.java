/*
 * Fills the owner's track-info fields from a metadata response for one AudioItem, then removes
 * dialog 3, refreshes the views and shows dialog 2.
 */
package com.daltalix.bestcoverjfla;

final class Audio513099_TrackInfoListener implements TrackInfoListener {

    final Audio513099 owner;
    final AudioItem item;

    Audio513099_TrackInfoListener(Audio513099 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ExtAudioMetadata response) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null response still shows the dialog, with artist, album and year set to empty strings
        // instead of null.
        if (response != null) {
            owner.trackInfoArtist = response.artist;
            owner.trackInfoAlbum = response.album;
            owner.trackInfoYear = response.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // The state is reset only after the fields are filled and the showing flag is set, just
        // before dialog 2 is shown.
        owner.resetTrackInfoState();
        owner.showDialog(2);
    }
}
