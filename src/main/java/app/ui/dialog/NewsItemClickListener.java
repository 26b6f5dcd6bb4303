/*
 * Stores the tapped news edition in the owner's settings, without closing the dialog or notifying
 * the listener.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import java.util.List;

public class NewsItemClickListener implements DialogInterface.OnClickListener {

    public final List options;
    public final NewsDialog owner;
    public final String defaultValue;

    public NewsItemClickListener(NewsDialog owner, List options, String value) {
        this.owner = owner;
        this.options = options;
        this.defaultValue = value;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Any index outside options, such as a button code like -1 or one past the end, stores
        // defaultValue instead; options must hold Strings because the chosen item is cast.
        if (i >= 0 && i < options.size()) {
            NewsDialog.LOG.debug("ONCLICK User select #" + i + "=[" + options.get(i) + "]");
            owner.settings.setNewsEdition((String) options.get(i));
        } else {
            NewsDialog.LOG.debug("ONCLICK User select outside the range " + i);
            owner.settings.setNewsEdition(defaultValue);
        }
    }
}
