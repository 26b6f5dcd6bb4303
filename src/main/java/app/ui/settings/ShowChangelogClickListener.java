/*
 * Shows a new ChangelogDialog, paired with a fresh NoopChangelogCallback, each time the changelog
 * preference is tapped. It returns false so default click handling continues.
 */
package app.ui.settings;

import android.preference.Preference;

import app.ui.dialog.ChangelogDialog;
import app.ui.dialog.NoopChangelogCallback;
import com.evrifen.naw.view.android.PreferencesActivity;

public class ShowChangelogClickListener implements Preference.OnPreferenceClickListener {
    public final PreferencesActivity activity;

    public ShowChangelogClickListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    public boolean onPreferenceClick(Preference preference) {
        PreferencesActivity.log.trace("showChangelogButton.onPreferenceClick()");
        // A new dialog and callback are built on every tap; nothing is kept between taps.
        new ChangelogDialog(this.activity, new NoopChangelogCallback()).show(true);
        return false;
    }
}
