/*
 * Closes the dialog on OK and tells the owner's listener, storing no theme itself.
 */
package app.ui.dialog;

import android.content.DialogInterface;

public class ThemeOkListener implements DialogInterface.OnClickListener {

    public final ThemeDialog owner;

    public ThemeOkListener(ThemeDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        owner.listener.onDialogClosed();
    }
}
