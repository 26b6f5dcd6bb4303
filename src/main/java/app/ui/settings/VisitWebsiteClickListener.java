/*
 * Opens a fixed web page through LinkOpener when the website preference is tapped, and leaves the
 * click unconsumed.
 */
package app.ui.settings;

import android.preference.Preference;

import app.news.feed2.LinkOpener;
import com.evrifen.naw.view.android.PreferencesActivity;

public class VisitWebsiteClickListener implements Preference.OnPreferenceClickListener {
    public final PreferencesActivity activity;

    public VisitWebsiteClickListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    public boolean onPreferenceClick(Preference preference) {
        PreferencesActivity.log.trace("visitWebsiteButton.onPreferenceClick()");
        // This is the same web address that LikeOnFacebookClickListener falls back to when the app
        // lookup fails.
        LinkOpener.openLink(this.activity, "https://www.facebook.com/100000000000001");
        return false;
    }
}
