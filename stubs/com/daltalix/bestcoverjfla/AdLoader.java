// Stand-in for outside code: AdLoader drove the app's ad network, whose SDK is not rebuilt here.
// This plain version shows no ad and makes no network call: it hides the layout kept for the ad.
package com.daltalix.bestcoverjfla;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public final class AdLoader {

    // The last screen's ad layout, so reload() acts on it without holding the screen alive.
    private static WeakReference<LinearLayout> lastLayout = new WeakReference<>(null);

    private AdLoader() {
    }

    /** With no ad to show, the ad layout takes no room on the screen. */
    public static void load(Activity activity, LinearLayout adLayout) {
        lastLayout = new WeakReference<>(adLayout);
        adLayout.removeAllViews();
        adLayout.setVisibility(View.GONE);
    }

    /** A reload fetches nothing either: the last ad layout stays empty and hidden. */
    public static void reload() {
        final LinearLayout adLayout = lastLayout.get();
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }
}
