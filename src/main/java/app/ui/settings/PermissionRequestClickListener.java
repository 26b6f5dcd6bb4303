/*
 * Asks for fine location permission on API 23 and above when any button of the dialog is pressed.
 */
package app.ui.settings;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;

import com.evrifen.naw.view.android.MainActivity;

public class PermissionRequestClickListener implements android.content.DialogInterface.OnClickListener {
    public final MainActivity activity;

    public PermissionRequestClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // which is ignored, so every button leads to the same request with code 1.
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }
}
