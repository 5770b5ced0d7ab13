package com.daltalix.bestcoverjfla;

import android.app.Activity;

/**
 * Decides whether a screen offers Up navigation in its toolbar.
 */
final class ParentChecker {

    /**
     * In the "material" navigation style Up leads only to a parent screen, so a screen that lists
     * no parent besides itself (a launcher screen) shows no Up arrow.
     */
    boolean check(Activity activity, String navigationStyle) {
        return "material".equals(navigationStyle) && findParentClassName(activity) != null;
    }

    /**
     * The first parent screen the activity names that is not the activity itself, or null.
     */
    static String findParentClassName(Activity activity) {
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        final String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
        if (parents == null) {
            return null;
        }
        final String self = activity.getClass().getName();
        for (String parent : parents) {
            if (parent != null && parent.length() > 0 && !parent.equals(self)) {
                return parent;
            }
        }
        return null;
    }
}
