// Stand-in for outside code: android.support.v7.app.c is AppCompat's AlertDialog, shrunk and renamed by
// the app's release build. AppCompat cannot load here (it needs android.arch.*, which no registry serves),
// so this rebuilds the part Audio513099 calls over the framework's android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    /** The shrunk AlertDialog.Builder. Each setter returns the builder, as the call chains need. */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Makes the dialog cancelable: Back or a touch outside closes it through the cancel listener. */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** The dialog's content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** The positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public a b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** Creates the dialog; the caller shows it (or hands it to Activity.showDialog). */
        public Dialog b() {
            return builder.create();
        }
    }
}
