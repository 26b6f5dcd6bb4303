/*
 * Opens a profile page when the preference is tapped. It uses an app deep link if the named
 * package is installed, and the web address otherwise. The click is left unconsumed.
 */
package app.ui.settings;

import android.preference.Preference;

import app.news.feed2.LinkOpener;
import com.evrifen.naw.view.android.PreferencesActivity;

public class LikeOnFacebookClickListener implements Preference.OnPreferenceClickListener {
    public final PreferencesActivity activity;

    public LikeOnFacebookClickListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    public boolean onPreferenceClick(Preference preference) {
        PreferencesActivity.log.trace("likeOnFacebookButton.onPreferenceClick()");
        // Default web address, kept whenever the package lookup below fails.
        String uri = "https://www.facebook.com/100000000000001";
        try {
            // Prefer the Facebook app when it is installed
            this.activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            // Runs only when getPackageInfo did not throw. NameNotFoundException, or any other
            // exception, skips this line and leaves the web address.
            uri = "fb://profile/100000000000001";
        } catch (Exception e) {
        }
        LinkOpener.openLink(this.activity, uri);
        return false;
    }
}
