/*
 * Sets the location checkbox to the new value. When location is switched on without fine location
 * permission, it asks for that permission through the preferences activity.
 */
package app.ui.settings;

import android.Manifest;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.evrifen.naw.view.android.NawApplication;
import com.evrifen.naw.view.android.PreferencesActivity;

public class LocationPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public final PreferencesActivity activity;
    public final PreferenceActivity preferenceActivity;

    public LocationPreferenceChangeListener(PreferencesActivity activity, PreferenceActivity preferenceActivity) {
        this.activity = activity;
        this.preferenceActivity = preferenceActivity;
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The value must be a Boolean. A null value passes the cast but throws
        // NullPointerException at booleanValue().
        Boolean value = (Boolean) newValue;
        CheckBoxPreference checkBoxPref = (CheckBoxPreference) preference;
        if (value.booleanValue()) {
            checkBoxPref.setChecked(true);
            // Runtime permission requests exist only from API 23. The answer comes to the
            // activity's onRequestPermissionsResult with request code 1.
            if (!NawApplication.hasFineLocationPermission(this.preferenceActivity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        } else {
            checkBoxPref.setChecked(false);
        }
        // True accepts the change, so the framework stores the new value as well as the setChecked
        // calls above.
        return true;
    }
}
