/*
 * Fills the owner's track-info fields for one item from a metadata response, then shows dialog 2.
 */
package com.daltalix.bestcoverjfla;

final class Audio513078_TrackInfoListener implements TrackInfoListener {
        final Audio513099 owner;
        final AudioItem item;
        
        Audio513078_TrackInfoListener(final Audio513099 owner, final AudioItem item) {
           this.owner = owner;
            this.item = item;
        }
        
        @Override
        public final void onTrackInfo(final ExtAudioMetadata response) {
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.trackInfoTitle = this.item.title;
            // A null response still shows the dialog, with artist, album and year set blank
            // instead of keeping earlier values.
            if (response != null) {
                owner.trackInfoArtist = response.artist;
                owner.trackInfoAlbum = response.album;
                owner.trackInfoYear = response.year;
            }
            else {
                owner.trackInfoArtist = "";
               owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = this.item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            // Unlike the plain-info runnable, state is reset only after the fields are set and the
            // views updated.
            owner.resetTrackInfoState();
            owner.showDialog(2);
        }
    }
