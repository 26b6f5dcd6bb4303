package app.ui.dialog;

import android.content.DialogInterface;

import com.evrifen.naw.view.android.NawApplication;

/**
 * This {@link DialogInterface.OnClickListener} is changing the number of the seen changelog to the
 * current number and notifies the changelog's callback.
 */
public class ChangelogClickListener implements DialogInterface.OnClickListener {

    public final ChangelogDialog changelogDialog;

    public ChangelogClickListener(ChangelogDialog changelogDialog) {
        this.changelogDialog = changelogDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Records the current version code as seen, so show(false) does not repeat these sections,
        // then notifies the callback.
        dialog.dismiss();
        changelogDialog.prefs.setSeenChangeLog(NawApplication.getVersionCode());
        changelogDialog.callback.onDismiss();
    }
}
