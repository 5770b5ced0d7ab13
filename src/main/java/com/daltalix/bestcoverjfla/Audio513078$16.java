package com.daltalix.bestcoverjfla;

/**
 * Forwards fetch results for one audio item back to its owning activity.
 */
final class Audio513078$16 implements HtmlFetchTask.Listener {
     final Audio513099 owner;
     final AudioItem item;
    
      Audio513078$16( final Audio513099 owner , final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
        
        @Override
        public final void onShoutcastInfo(final ShoutcastInfo shoutcast) {
            owner.showTrackInfo(this.item, shoutcast);
        }
        
        @Override
        public final void onStatus(final String html, final int id) {
            // Only ids -3 and -1 keep the fetched HTML; any other id is ignored.
            switch (id) {
                case -3:
                case -1: {
                    owner.lastBadHtml = html;
                    break;
                }
            }
        }
}
