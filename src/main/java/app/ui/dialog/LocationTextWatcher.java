/*
 * Keeps the LocationDialog's buttons in step with the typed text. On each change, the positive
 * button's enabled state follows LocationDialog.isSelectionValid, and the search button is enabled
 * only while getInputText() is non-empty. The before and after hooks do nothing.
 */
package app.ui.dialog;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;

public class LocationTextWatcher implements TextWatcher {
    public final LocationDialog dialog;

    public LocationTextWatcher(LocationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean enabled = LocationDialog.isSelectionValid(dialog);
        dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);

        dialog.searchButton.setEnabled(!dialog.getInputText().isEmpty());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Do nothing
    }
}
