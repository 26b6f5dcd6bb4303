/*
 * On cancel, dismisses the EULA dialog and reports false without storing a hash, so the next
 * non-forced show asks again.
 */
package app.ui.dialog;

import android.content.DialogInterface;

public class EulaCancelListener implements DialogInterface.OnCancelListener {
    public final EulaDialog dialog;

    public EulaCancelListener(EulaDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        EulaDialog.log.info("Dialog was cancelled! Killing app...");
        dialogInterface.dismiss();
        dialog.listener.onResult(false);
    }
}
