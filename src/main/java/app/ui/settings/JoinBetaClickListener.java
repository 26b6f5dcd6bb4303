/*
 * Opens a fixed store testing page through LinkOpener when the join-beta preference is tapped, and
 * leaves the click unconsumed so default handling continues.
 */
package app.ui.settings;

import android.preference.Preference;

import app.news.feed2.LinkOpener;
import com.evrifen.naw.view.android.PreferencesActivity;

public class JoinBetaClickListener implements Preference.OnPreferenceClickListener {
    public final PreferencesActivity activity;

    public JoinBetaClickListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    public boolean onPreferenceClick(Preference preference) {
        PreferencesActivity.log.trace("joinBetaButton.onPreferenceClick()");
        LinkOpener.openLink(this.activity, "https://play.google.com/apps/testing/com.example.newsweather");
        return false;
    }
}
