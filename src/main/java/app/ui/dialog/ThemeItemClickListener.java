/*
 * Stores the tapped theme id in the owner's settings and tells the owner's listener only when it
 * differs from the theme stored before.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import app.news.feed2.SettingsManager;

import java.util.List;

public class ThemeItemClickListener implements DialogInterface.OnClickListener {

    public final List options;
    public final ThemeDialog owner;
    public final String defaultValue;

    public ThemeItemClickListener(ThemeDialog owner, List options, String value) {
        this.owner = owner;
        this.options = options;
        this.defaultValue = value;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Read before setThemeId so that the comparison below sees the old value; a null result
        // would throw at equals.
        String prevTheme = ((SettingsManager) owner.settings).getThemeName();
        String selectedTheme;

        // An out-of-range index, for example a button code like -1, falls back to defaultValue,
        // which is then compared with the old theme like any pick.
        if (i >= 0 && i < options.size()) {
            selectedTheme = (String) options.get(i);
            ThemeDialog.LOG.debug("ONCLICK User select #" + i + "=[" + selectedTheme + "]");
            ((SettingsManager) owner.settings).setThemeId(selectedTheme);
        } else {
            selectedTheme = defaultValue;
            ThemeDialog.LOG.debug("ONCLICK User select outside the range " + selectedTheme);
            ((SettingsManager) owner.settings).setThemeId(defaultValue);
        }
        if (!prevTheme.equals(selectedTheme)) {
            // only report when a different theme was picked
            owner.listener.onThemeChanged();
        }
    }
}
