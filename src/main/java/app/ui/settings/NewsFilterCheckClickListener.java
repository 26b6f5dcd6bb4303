/*
 * Adds a news filter source when its checkbox preference is tapped while checked. Unchecking does
 * nothing in this listener.
 */
package app.ui.settings;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.evrifen.naw.view.android.PreferencesActivity;

public class NewsFilterCheckClickListener implements Preference.OnPreferenceClickListener {
    public final PreferencesActivity activity;
    public final CheckBoxPreference checkBox;
    public final PreferencesActivity.PaywallEntry topic;

    public NewsFilterCheckClickListener(PreferencesActivity activity, CheckBoxPreference checkBox, PreferencesActivity.PaywallEntry topic) {
        this.activity = activity;
        this.checkBox = checkBox;
        this.topic = topic;
    }

    public boolean onPreferenceClick(Preference preference) {
        PreferencesActivity.log.debug("CHANGED [" + preference.getTitle() + "]");
        // When checkBox is the tapped preference, it has already toggled before this listener
        // runs, so isChecked() gives the new state.
        if (this.checkBox.isChecked()) {
            PreferencesActivity.log.debug("ADDING [" + this.topic.key + "]");
            // Passes the entry's key to the controller; unchecking neither adds nor removes
            // anything.
            this.activity.controller.addNewsFilterSource(this.topic.key);
        }
        // True marks the click as handled, so no further tree click or intent handling follows.
        return true;
    }
}
