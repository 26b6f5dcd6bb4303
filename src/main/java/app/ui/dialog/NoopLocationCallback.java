/*
 * A LocationDialogListener whose onLocationChosen does nothing, for callers that need no
 * notification.
 */
package app.ui.dialog;

public class NoopLocationCallback implements LocationDialog.LocationDialogListener {
    @Override
    public void onLocationChosen() {
    }
}
