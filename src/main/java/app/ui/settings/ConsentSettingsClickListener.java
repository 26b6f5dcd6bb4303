/*
 * Opens ConsentActivity when the consent preference is tapped. The launch goes through the stored
 * PreferencesActivity, so that activity, not this listener, receives the result.
 */
package app.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.evrifen.naw.view.android.ConsentActivity;
import com.evrifen.naw.view.android.PreferencesActivity;

public class ConsentSettingsClickListener implements Preference.OnPreferenceClickListener {
    public final PreferencesActivity activity;
    public final Context context;

    public ConsentSettingsClickListener(PreferencesActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public boolean onPreferenceClick(Preference preference) {
        PreferencesActivity.log.trace("consentSettings.onPreferenceClick()");
        // The result comes back to the activity's onActivityResult with request code 234, which
        // that method must match.
        this.activity.startActivityForResult(new Intent(this.context, ConsentActivity.class), 234);
        return false;
    }
}
