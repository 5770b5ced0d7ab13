// Stand-in for outside code: android.support.v4.view.g is the support library's MenuItemCompat, shrunk and
// renamed by the app's release build; the served support-compat 28.0.0 has it only under its real name.
// This keeps the two calls Audio513099 makes. The menu gives the refresh item an action layout holding a
// ProgressBar (showAsAction collapseActionView), so expanding that action view shows the spinner.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Shows the item's action view: the refresh item's progress spinner. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Takes the action view away again, back to the plain refresh icon. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
