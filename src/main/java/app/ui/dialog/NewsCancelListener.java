package app.ui.dialog;

import android.content.DialogInterface;

/**
 * On cancel, stores the edition captured at creation, then closes and tells owner.listener, the
 * NewsDialog.NewsDialogListener.
 */
public class NewsCancelListener implements DialogInterface.OnCancelListener {

    public final NewsDialog owner;
    public final String newsValue;

    public NewsCancelListener(NewsDialog owner, String value) {
        this.owner = owner;
        this.newsValue = value;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        NewsDialog.LOG.debug("CANCELED, setting news to [" + newsValue + "]");
        owner.settings.setNewsEdition(newsValue);
        dialogInterface.dismiss();
        owner.listener.onDialogClosed();
    }
}
