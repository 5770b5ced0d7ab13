/*
 * Removes dialog 3 on the owner and shows a long toast saying that track info could not be
 * obtained.
 */
package com.daltalix.bestcoverjfla;

import android.widget.Toast;

final class Audio513099_TrackInfoFailure implements Runnable {

    final Audio513099 owner;

    Audio513099_TrackInfoFailure(Audio513099 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
