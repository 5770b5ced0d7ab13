package com.daltalix.bestcoverjfla;

import android.content.Context;
import android.content.res.Resources;

/**
 * The application's own name, used where a shared text has nothing better to say.
 */
final class AppNames {

    private AppNames() {
    }

    /**
     * The string resource id of the application label, or 0 when the manifest gives the label as
     * plain text.
     */
    static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int resId) {
        if (resId != 0 && resId != -1) {
            try {
                return context.getString(resId);
            } catch (Resources.NotFoundException e) {
                // Falls through to the label the package manager knows.
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
