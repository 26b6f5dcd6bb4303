/*
 * When the permission dialog is cancelled, for example with back or a tap outside, it still asks
 * for fine location permission on API 23 and above.
 */
package app.ui.settings;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;

import com.evrifen.naw.view.android.MainActivity;

public class PermissionRequestCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public PermissionRequestCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request code 1 matches the one used for the dialog's button, so both paths lead
            // to the same result handling.
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }
}
