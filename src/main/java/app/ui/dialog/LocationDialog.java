/*
 * Builds an AlertDialog where the user types a place name, searches for it, picks one of the
 * returned matches and confirms it. The dialog is its own FeedLoadTask.FeedCallback:
 * SearchClickListener starts a task with the trimmed input, and onLocationsFetched receives the
 * list and shows a chooser. A chosen match goes into selectedLocation and its name into the text
 * box. The OK button is meant to be enabled only while that name equals the typed text. Button
 * state can be set only after showDialog has shown the dialog.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.evrifen.android.nawnry.R;

import app.weather.model2.UserLocation;
import app.ui.settings.ThemeManager;
import app.news.feed2.SettingsManager;
import app.task.FeedLoadTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

public class LocationDialog implements FeedLoadTask.FeedCallback
{
    public static final Logger LOG = LoggerFactory.getLogger(LocationDialog.class);

    public final Context context;
    public final LocationDialogListener listener;
    public final SettingsManager settings;
    public final AlertDialog dialog;

    public EditText locationInput;
    public ImageButton searchButton;

    /**
     * The location that OK would confirm; after the user edits the text it can hold a match whose
     * name no longer equals the input, which isSelectionMatchingText detects.
     */
    public UserLocation selectedLocation;
    /**
     * Last list from onLocationsFetched; the chooser's click handler looks items up here by
     * position.
     */
    public List<UserLocation> locations;

    /**
     * Null until showFetchProgress runs; onLocationsFetched dismisses it only if it was set.
     */
    public ProgressDialog progressDialog = null;

    public interface LocationDialogListener
    {
        public void onLocationChosen();
    }

    public LocationDialog(Context context, LocationDialogListener listener)
    {
        this.context = context;
        this.listener = listener;
        this.settings = new SettingsManager(context);

        String dialogTitle = context.getString(R.string.preferences_userLocation_title);
        ThemeManager.identity(dialogTitle);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(dialogTitle);

        View dialogView = LayoutInflater.from(context).inflate(R.layout.preference_location_selector, null);

        locationInput = (EditText) dialogView.findViewById(R.id.location);
        searchButton = (ImageButton) dialogView.findViewById(R.id.search);

        // Set the previous values, if they exist
        final UserLocation userLocation = settings.getUserLocation();
        // Prefills the text box from the stored location, so a saved choice starts with text and
        // selection matching.
        setSelectedLocation(userLocation);

        locationInput.addTextChangedListener(new LocationTextWatcher(this));
        LOG.info("UserGivenLocation = " + settings.getUserLocation());

        searchButton.setOnClickListener(new SearchClickListener(this));

        // Cancel has no listener, so it just closes without changing selectedLocation or the
        // settings.
        dialog = builder
                .setView(dialogView)
                .setMessage(R.string.preferences_userLocation_message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new LocationSaveListener(this))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public static boolean isSelectionValid(LocationDialog locationDialog)
    {
        return locationDialog.isSelectionMatchingText();
    }

    // True when the selected location's name equals the typed text
    public final boolean isSelectionMatchingText()
    {
        // Example: a selected name "Paris" matches typed "  Paris " because getInputText trims; a
        // null or empty name never matches, not even empty text.
        if (selectedLocation != null && selectedLocation.name != null && !selectedLocation.name.isEmpty()) {
            if (selectedLocation.name.equals(getInputText())) {
                return true;
            }
        }
        return false;
    }

    public void showFetchProgress()
    {
        LOG.trace("onLocationFetchStart()");

        progressDialog = ProgressDialog.show(context, context.getString(R.string.progress_please_wait),
                context.getString(R.string.progress_searching_locations));
    }

    public void showDialog()
    {
        dialog.show();
        // Runs after show() because AlertDialog creates its buttons during show, so getButton
        // would return null before then; search stays disabled while the input is blank.
        setConfirmEnabled(isSelectionMatchingText());
        searchButton.setEnabled(!getInputText().isEmpty());
    }

    @Override
    public void onLocationsFetched(List<UserLocation> locationList)
    {
        LOG.trace("onLocationFetchComplete()");
        // Errors from dismissing are swallowed so that a window that is already gone cannot stop
        // the result handling below.
        if(progressDialog != null)
            try { progressDialog.dismiss(); } catch (Exception ignored) { }

        locations = locationList;
        // locationList must not be null here; an empty list shows a "no matches" notice instead of
        // a chooser.
        if(locations.size() > 0)
        {
            // Names are copied in list order, so the chooser index which maps straight back to
            // locations.get(which).
            CharSequence[] list = new CharSequence[locations.size()];
            for(int x = 0; x < list.length; x++)
            {
                list[x] = locations.get(x).name;
            }

            new AlertDialog.Builder(context)
                    .setTitle(R.string.location_selector_select_match)
                    .setItems(list, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            UserLocation selectedLoc = locations.get(which);
                            onLocationSelected(selectedLoc);
                        }
                    })
                    .show();
        }
        else
        {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.location_selector_no_matches)
                    .setMessage(R.string.location_selector_please_revise_search)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    public final void setSelectedLocation(UserLocation location)
    {
        selectedLocation = location;

        // A null location clears the selection but leaves the typed text alone; a location with a
        // null name empties the box.
        if(location != null)
        {
            String name = location.name;
            if(name == null)
            {
                locationInput.setText("");
            }
            else
            {
                locationInput.setText(name);
            }
        }
    }

    public final void setConfirmEnabled(boolean enabled)
    {
        // Valid only after showDialog, since the positive button does not exist before the dialog
        // is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
    }

    public class SearchClickListener implements View.OnClickListener
    {
        public FeedLoadTask.FeedCallback callback = null;

        public SearchClickListener(FeedLoadTask.FeedCallback callback)
        {
            this.callback = callback;
        }

        @Override
        public void onClick(View view)
        {
            LOG.trace("searchButton.onClick()");
            // The callback, here the owning LocationDialog, receives the results in
            // onLocationsFetched.
            FeedLoadTask task = new FeedLoadTask(callback);
            task.execute(getInputText());
        }
    }

    public final void onLocationSelected(UserLocation location)
    {
        LOG.trace("onSelectedItemChanged()");
        setSelectedLocation(location);
        // The text box now holds the match's name, so OK is enabled directly without re-checking.
        setConfirmEnabled(true);
    }

    public final String getInputText()
    {
        // Trimmed, so spaces at either end never block a match or count as searchable text.
        return locationInput.getText().toString().trim();
    }
}
