/*
 * Shows a new LocationDialog, paired with a fresh NoopLocationCallback, each time the set-location
 * preference is tapped. It returns false so default click handling continues.
 */
package app.ui.settings;

import android.preference.Preference;

import app.ui.dialog.LocationDialog;
import app.ui.dialog.NoopLocationCallback;
import com.evrifen.naw.view.android.PreferencesActivity;

public class SetLocationClickListener implements Preference.OnPreferenceClickListener {
    public final PreferencesActivity activity;

    public SetLocationClickListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    public boolean onPreferenceClick(Preference preference) {
        PreferencesActivity.log.trace("setLocationButton.onPreferenceClick()");
        // A new dialog is built on every tap; nothing is kept between taps.
        new LocationDialog(this.activity, new NoopLocationCallback()).showDialog();
        return false;
    }
}
