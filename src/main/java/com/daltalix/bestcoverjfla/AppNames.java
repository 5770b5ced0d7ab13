package com.daltalix.bestcoverjfla;

import android.content.Context;

/**
 * The application's own name, used where a shared text has nothing better to say.
 */
final class AppNames {

    /**
     * Only static helpers; never instantiated.
     */
    private AppNames() {
    }

    /**
     * The string resource id of the application label, or 0 when the manifest gives the label as
     * plain text.
     */
    static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label text for resId as given by getLabelResId.
     */
    static String getLabel(Context context, int resId) {
        // 0 when the manifest gives the label as plain text, which the package manager knows.
        return resId != 0 ? context.getString(resId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
