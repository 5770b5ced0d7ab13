/*
 * Forwards HTML fetch callbacks for one AudioItem to its Audio513099 owner: Shoutcast info is
 * shown for that item, and for status -3 or -1 the HTML is kept in owner.lastBadHtml.
 */
package com.daltalix.bestcoverjfla;

final class Audio513099_HtmlFetchListener implements HtmlFetchTask.Listener {

    final Audio513099 owner;
    final AudioItem item;

    Audio513099_HtmlFetchListener(Audio513099 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo sci) {
        owner.showTrackInfo(item, sci);
    }

    @Override
    public final void onStatus(String html, int status) {
        if (status == -3 || status == -1) {
            owner.lastBadHtml = html;
        }
    }
}
