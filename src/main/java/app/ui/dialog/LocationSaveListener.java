/*
 * On the positive button, saves the LocationDialog's selectedLocation as the user location, turns
 * geolocation use off, then notifies the dialog's listener.
 */
package app.ui.dialog;

import android.content.DialogInterface;

public class LocationSaveListener implements DialogInterface.OnClickListener {
    public final LocationDialog dialog;

    public LocationSaveListener(LocationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        LocationDialog.LOG.debug("Persisting location: " + dialog.selectedLocation);
        dialog.settings.setUserLocation(dialog.selectedLocation);
        dialog.settings.setUseGeoLocation(false);
        dialog.listener.onLocationChosen();
    }
}
