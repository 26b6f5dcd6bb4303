/*
 * On the disagree button, logs, dismisses the dialog and reports false to the EulaDialog's
 * callback; the stored hash is left unchanged.
 */
package app.ui.dialog;

import android.content.DialogInterface;

public class EulaDisagreeListener implements DialogInterface.OnClickListener {
    public final EulaDialog dialog;

    public EulaDisagreeListener(EulaDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        EulaDialog.log.info("User chose Disagree button! Killing app...");
        dialogInterface.dismiss();
        dialog.listener.onResult(false);
    }
}
