/*
 * Shows the EULA in a themed web view and reports through EulaCallback whether it was accepted.
 * Unless forced, showEula skips the dialog and reports true when the hash stored under
 * "acceptedEulaMD5" equals NawApplication.getEulaHash(context). A non-forced dialog wires up the
 * agree, disagree and cancel listener classes, which reach back into this object's context, prefs,
 * listener and log. A forced one offers only OK, which reports true and stores nothing.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.NawApplication;

import app.news.feed2.LinkOpener;
import app.news.feed2.SettingsManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a basic dialog that the user has to accept in order for the app to be used.
 * <p/>
 * The logic will compare the hash of the EULA and if it has changes, the use will be requested to
 * accept the contract again
 */
public class EulaDialog {
    /**
     * Shared by the listener classes for their log lines.
     */
    public static final Logger log = LoggerFactory.getLogger(EulaDialog.class);

    public final Context context;
    public final EulaCallback listener;
    public final SettingsManager prefs;

    /**
     * Supplies a no-op callback so the listener classes can call listener.onResult without a null
     * check.
     */
    public EulaDialog(Context context) {
        EulaCallback noopListener = new EulaCallback() {
            @Override
            public void onResult(boolean accepted) {
                // no-op
            }
        };
        this.context = context;
        this.listener = noopListener;
        this.prefs = new SettingsManager(context);
    }

    public EulaDialog(Context context, EulaCallback listener) {
        this.context = context;
        this.listener = listener;
        this.prefs = new SettingsManager(context);
    }

    public void show() {
        showEula(false);
    }

    public void showEula(boolean force) {
        if (force || !prefs.prefs.getString("acceptedEulaMD5", "").equals(NawApplication.getEulaHash(context))) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                    .setTitle(R.string.eula_dialog_title);

            // The raw EULA HTML is wrapped by ThemedWebView.loadHtml in a page styled with the
            // theme's colours.
            String eulaHtml = LinkOpener.readRawResource(context, R.raw.eula);
            ThemedWebView wv = new ThemedWebView(context);
            wv.loadHtml(eulaHtml);
            alertDialogBuilder.setView(wv);
            // Only a non-forced dialog offers agree and disagree. A forced one acts as a read-only
            // view whose OK never writes the stored hash.
            if (!force) {
                alertDialogBuilder.setPositiveButton(R.string.eula_dialog_agree, new EulaAgreeListener(this))
                        .setNegativeButton(R.string.eula_dialog_disagree, new EulaDisagreeListener(this))
                        .setOnCancelListener(new EulaCancelListener(this));
            } else {
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new EulaOkListener(this));
            }

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            // Only the two-argument constructor can leave listener null; the one-argument
            // constructor always sets the no-op callback.
            if (listener != null)
                listener.onResult(true);
        }
    }

    public interface EulaCallback {
        void onResult(boolean accepted);
    }
}
