/*
 * Sets the themeAsk preference flag, then brings MainActivity up with SINGLE_TOP.
 */
package app.ui.settings;

import android.content.Intent;
import android.preference.Preference;

import com.evrifen.naw.view.android.MainActivity;
import com.evrifen.naw.view.android.PreferencesActivity;

public class ThemeSelectionClickListener implements Preference.OnPreferenceClickListener {
    public final PreferencesActivity activity;

    public ThemeSelectionClickListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    public boolean onPreferenceClick(Preference preference) {
        PreferencesActivity.log.trace("setThemeSelectionButton.onPreferenceClick()");
        // apply() changes the in-memory preferences at once, so MainActivity reads the flag as
        // true even before the disk write ends.
        this.activity.controller.prefs.edit().putBoolean("themeAsk", true).apply();
        Intent intent = new Intent(this.activity.getBaseContext(), MainActivity.class);
        // An existing MainActivity on top gets onNewIntent instead of a new instance. setFlags
        // replaces all other flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.activity.startActivity(intent);
        // False leaves the click unconsumed, so default preference handling still runs after the
        // launch.
        return false;
    }
}
