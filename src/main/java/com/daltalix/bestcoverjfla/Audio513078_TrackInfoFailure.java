/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.daltalix.bestcoverjfla;

import android.widget.Toast;

final class Audio513078_TrackInfoFailure implements Runnable {
    final Audio513099 owner;
    
     Audio513078_TrackInfoFailure( final Audio513099 owner) {
            this.owner = owner;
        }
        
        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
