/*
 * Shows the EULA through a new EulaDialog each time the preference is tapped. It returns false so
 * default click handling continues.
 */
package app.ui.settings;

import android.preference.Preference;

import app.ui.dialog.EulaDialog;
import com.evrifen.naw.view.android.PreferencesActivity;

public class ShowEulaClickListener implements Preference.OnPreferenceClickListener {
    public final PreferencesActivity activity;

    public ShowEulaClickListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    public boolean onPreferenceClick(Preference preference) {
        PreferencesActivity.log.trace("showEulaButton.onPreferenceClick()");
        // A new dialog is built on every tap, with no state kept between taps.
        new EulaDialog(this.activity).showEula(true);
        return false;
    }
}
