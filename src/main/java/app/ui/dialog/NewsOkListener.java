/*
 * Closes the dialog on OK and tells the owner's listener, saving nothing itself.
 */
package app.ui.dialog;

import android.content.DialogInterface;

public class NewsOkListener implements DialogInterface.OnClickListener {

    public final NewsDialog owner;

    public NewsOkListener(NewsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        owner.listener.onDialogClosed();
    }
}
