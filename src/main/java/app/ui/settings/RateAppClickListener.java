/*
 * Opens the store address from the app info given at construction when the rate preference is
 * tapped, and leaves the click unconsumed.
 */
package app.ui.settings;

import android.preference.Preference;

import app.news.core.AppComponent;
import app.news.feed2.LinkOpener;
import com.evrifen.naw.view.android.PreferencesActivity;

public class RateAppClickListener implements Preference.OnPreferenceClickListener {
    public final PreferencesActivity activity;
    public final AppComponent.AppInfo appInfo;

    public RateAppClickListener(PreferencesActivity activity, AppComponent.AppInfo appInfo) {
        this.activity = activity;
        this.appInfo = appInfo;
    }

    public boolean onPreferenceClick(Preference preference) {
        PreferencesActivity.log.trace("rateAppButton.onPreferenceClick()");
        // storeUrl is read at click time, not copied in the constructor.
        LinkOpener.openLink(this.activity, this.appInfo.storeUrl);
        return false;
    }
}
