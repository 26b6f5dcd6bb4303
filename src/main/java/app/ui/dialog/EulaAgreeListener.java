/*
 * On the agree button, stores the current EULA hash under "acceptedEulaMD5" in the EulaDialog's
 * preferences and reports acceptance. Because showEula compares against that key, later non-forced
 * shows are skipped until the hash changes.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import com.evrifen.naw.view.android.NawApplication;

public class EulaAgreeListener implements DialogInterface.OnClickListener {
    public final EulaDialog dialog;

    public EulaAgreeListener(EulaDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        EulaDialog.log.info("User chose Agree button! Saving...");
        String eulaHash = NawApplication.getEulaHash(dialog.context);
        dialog.prefs.prefs.edit().putString("acceptedEulaMD5", eulaHash).apply();
        dialog.listener.onResult(true);
    }
}
