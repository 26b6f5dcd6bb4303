package app.ui.dialog;

import android.content.DialogInterface;

import app.news.feed2.SettingsManager;

/**
 * On cancel, restores the theme id captured at creation, then closes and tells owner.listener, the
 * ThemeDialog.ThemeDialogListener.
 */
public class ThemeCancelListener implements DialogInterface.OnCancelListener {

    public final ThemeDialog owner;
    public final String themeValue;

    public ThemeCancelListener(ThemeDialog owner, String value) {
        this.owner = owner;
        this.themeValue = value;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        ThemeDialog.LOG.debug("CANCELED, setting theme to [" + themeValue + "]");
        ((SettingsManager) owner.settings).setThemeId(themeValue);
        dialogInterface.dismiss();
        owner.listener.onDialogClosed();
    }
}
