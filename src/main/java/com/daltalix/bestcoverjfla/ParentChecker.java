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
        // The activity must be an AndromoActivity; any other screen throws ClassCastException
        // here.
        return "material".equals(navigationStyle) && findParentClassName((AndromoActivity) activity) != null;
    }

    /**
     * The first parent screen the activity names that is not the activity itself, or null.
     */
    static String findParentClassName(AndromoActivity activity) {
        final String self = activity.getClass().getName();
        // A screen that lists itself is skipped, not taken as its own parent.
        for (String parent : activity.getParentClassNamesArray()) {
            if (!parent.equals(self)) {
                return parent;
            }
        }
        return null;
    }
}
