/*
 * OK button of the forced EULA dialog: dismisses it and reports true without storing the EULA
 * hash.
 */
package app.ui.dialog;

import android.content.DialogInterface;

public class EulaOkListener implements DialogInterface.OnClickListener {
    public final EulaDialog dialog;

    public EulaOkListener(EulaDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        dialog.listener.onResult(true);
    }
}
