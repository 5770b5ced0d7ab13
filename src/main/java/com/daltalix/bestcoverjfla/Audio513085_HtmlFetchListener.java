/*
 * Hands a fetch task's Shoutcast info for one item to the owner for display, and stores the
 * fetched HTML on the owner for two statuses.
 */
package com.daltalix.bestcoverjfla;

final class Audio513085_HtmlFetchListener implements HtmlFetchTask.Listener {
    final Audio513099 owner;
    final AudioItem item;
    
    Audio513085_HtmlFetchListener( final Audio513099 owner , final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
        
        @Override
        public final void onShoutcastInfo(final ShoutcastInfo shoutcast) {
        	// The item stored at construction goes with the info, so the owner shows it for the
        	// track that started the fetch.
        	owner.showTrackInfo(this.item, shoutcast);
        }
        
        @Override
        public final void onStatus(final String html, final int status) {
            // Only statuses -3 and -1 keep the fetched HTML; any other status is ignored.
            switch (status) {
                case -3:
                case -1: {
                    // Each such status overwrites lastBadHtml, so only the latest HTML is kept.
                    owner.lastBadHtml = html;
                    break;
                }
            }
        }
}
