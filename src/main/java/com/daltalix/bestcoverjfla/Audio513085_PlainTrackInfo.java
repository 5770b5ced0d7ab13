/*
 * Shows the owner's track-info dialog for one item from only the item's title and description,
 * leaving every other field blank.
 */
package com.daltalix.bestcoverjfla;

final class Audio513085_PlainTrackInfo implements Runnable {
    final Audio513099 owner;
    final AudioItem item;
    
       Audio513085_PlainTrackInfo(final Audio513099 owner , final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
        
        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.clearTrackInfo();
            // State is reset before the fields are filled, so nothing set below is cleared by it.
            owner.resetTrackInfoState();
            owner.trackInfoTitle = this.item.title;
            owner.trackInfoArtist = "";
           owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = this.item.description;
            // Views are refreshed from the fields set above before the flag is set and dialog 2 is
            // shown.
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
