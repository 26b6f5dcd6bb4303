/*
 * Clears the text field of the tapped EditTextPreference, so that no earlier input is shown; the
 * constructor ignores its argument and keeps no state.
 */
package app.ui.settings;

import android.preference.EditTextPreference;
import android.preference.Preference;

import com.evrifen.naw.view.android.PreferencesActivity;

public class AddCustomTopicClickListener implements Preference.OnPreferenceClickListener {
    public AddCustomTopicClickListener(PreferencesActivity activity) {
    }

    public boolean onPreferenceClick(Preference preference) {
        PreferencesActivity.log.trace("addCustomTopicButton.onPreferenceClick()");
        ((EditTextPreference) preference).getEditText().setText("");
        // False means the click is not consumed, so the preference's normal click handling goes
        // on.
        return false;
    }
}
