/*
 * Builds the app's settings screen and keeps it in step with stored settings. onCreate loads the
 * preference layout and attaches click and change listeners from app.ui.settings to fixed
 * preference keys. It then adds checkbox entries for stored custom topics and news filter sources,
 * and puts paywalled sources in their own category. The SettingsManager in controller supplies the
 * SharedPreferences the activity listens to, and onSharedPreferenceChanged turns checkbox and
 * text-entry edits into removals and additions through controller, showing each one on screen.
 * onDestroy settles the choice between geolocation and a fixed location, and the theme overrides
 * apply ThemeManager styles.
 */
package com.evrifen.naw.view.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.Html;
import android.view.WindowManager;

import app.news.core.AppComponent.AppInfo;
import app.news.feed.NewsFeedManager;
import app.weather.model.Category;
import app.weather.model.CityLocation;
import app.ui.settings.AddCustomTopicClickListener;
import app.ui.settings.AddNewsFilterClickListener;
import app.ui.settings.AppCompatPreferenceActivity;
import app.ui.settings.ConsentSettingsClickListener;
import app.ui.settings.JoinBetaClickListener;
import app.ui.settings.LikeOnFacebookClickListener;
import app.ui.settings.LocationPreferenceChangeListener;
import app.ui.settings.NewsFilterCheckClickListener;
import app.ui.settings.RateAppClickListener;
import app.ui.settings.SetLocationClickListener;
import app.ui.settings.ShowChangelogClickListener;
import app.ui.settings.ShowEulaClickListener;
import app.ui.settings.ThemeManager;
import app.ui.settings.ThemeSelectionClickListener;
import app.ui.settings.VisitWebsiteClickListener;
import app.news.feed2.SettingsManager;
import app.network.PreferencesSync.BackupTask;
import app.network.PreferencesSync.RestoreTask;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.views.AutoCompletePreference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Registered as its own SharedPreferences listener, so writes made by the generated checkboxes and
 * text fields reach onSharedPreferenceChanged.
 */
public class PreferencesActivity extends AppCompatPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    public static final Logger log = LoggerFactory.getLogger(PreferencesActivity.class);
    /**
     * Created in onCreate and used by every later method. Its prefs are the SharedPreferences this
     * activity registers on, and it stores topics, filter sources, location, refresh time and
     * backup account.
     */
    public SettingsManager controller;

    /**
     * A paywalled news source read from the newsFilterPaywall_data array. The title labels its
     * checkbox, and the key is matched against stored source names and also forms the checkbox
     * key.
     */
    public class PaywallEntry {
        public final String title;
        public final String key;

        public PaywallEntry(String title, String key) {
            this.title = title;
            this.key = key;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.trace("onCreate()");
        super.onCreate(savedInstanceState);

        // Load & set preferences
        addPreferencesFromResource(R.xml.preferences);

        // Built before any listener setup, since the location, account and topic steps below read
        // and write through it.
        controller = new SettingsManager(this);
        // Registered here as well as in onResume, so writes made while onCreate is still running
        // are also handled.
        controller.prefs.registerOnSharedPreferenceChangeListener(this);

        {
            log.trace("initThemeSelectionButton()");
            final Preference theme = findPreference("themeID");

            // The theme picker is offered only where material themes are supported; otherwise the
            // entry is taken off the screen so it cannot be chosen.
            if(ThemeManager.supportsMaterial())
                theme.setOnPreferenceClickListener(new ThemeSelectionClickListener(this));
            else
                getPreferenceScreen().removePreference(theme);
        }

        {
            log.trace("initUserLocationButton()");
            final Preference userLocation = findPreference("userLocation");

            userLocation.setOnPreferenceClickListener(new SetLocationClickListener(this));
        }

        {
            log.trace("initUseMyLocationButton()");
            final CheckBoxPreference useMyLocation = (CheckBoxPreference) findPreference("useGeoLocation");

            // Without fine location permission, both the checkbox and the stored setting are
            // forced off, so geolocation never shows as on when it cannot be used.
            if (!NawApplication.hasFineLocationPermission(this)) {
                useMyLocation.setChecked(false);
                controller.setUseGeoLocation(false);
            }

            useMyLocation.setOnPreferenceChangeListener(new LocationPreferenceChangeListener(this, this));
        }

        {
            log.trace("initAddCustomTopicButton()");
            final EditTextPreference addCustomTopic = (EditTextPreference) findPreference("addCustomTopicButton");
            addCustomTopic.setOnPreferenceClickListener(new AddCustomTopicClickListener(this));
        }

        {
            log.trace("initAddNewsFilterButton()");
            final EditTextPreference addNewsFilter = (EditTextPreference) findPreference("addNewsFilterSourceButton");
            addNewsFilter.setOnPreferenceClickListener(new AddNewsFilterClickListener(this));
        }

        {
            // Account settings
            initAccountButtons();
        }

        {
            log.trace("initMoreInfoButtons()");
            AppInfo installer = controller.getInstallerSource();
            log.debug("Installer [" + installer + "]");
            // With no installer recorded, the rate entry is disabled rather than given a
            // RateAppClickListener.
            if(installer.installer == null) {
                findPreference("rateApp").setEnabled(false);
            } else {
                findPreference("rateApp").setOnPreferenceClickListener(new RateAppClickListener(this, installer));
            }

            findPreference("likeOnFacebook").setOnPreferenceClickListener(new LikeOnFacebookClickListener(this));
            findPreference("visitWebsite").setOnPreferenceClickListener(new VisitWebsiteClickListener(this));
            findPreference("showEula").setOnPreferenceClickListener(new ShowEulaClickListener(this));

            final Preference consentSettings = findPreference("consentSettings");
            // The layout may not contain this entry, so it is looked up and checked for null;
            // initAccountButtons repeats the same check.
            if(consentSettings != null)
                consentSettings.setOnPreferenceClickListener(new ConsentSettingsClickListener(this, this));

            findPreference("showChangelog").setOnPreferenceClickListener(new ShowChangelogClickListener(this));

            findPreference("joinBeta").setOnPreferenceClickListener(new JoinBetaClickListener(this));
        }

        {
            // Recolours each screen title with the theme's primary text colour; keys missing from
            // the layout are skipped inside highlightPreferenceTitle.
            highlightPreferenceTitle("weatherScreen");
            highlightPreferenceTitle("newsScreen");
            highlightPreferenceTitle("chooseNewsFilterSourceScreen");
            highlightPreferenceTitle("chooseTopicsScreen");
            highlightPreferenceTitle("refreshScreen");
            highlightPreferenceTitle("accountScreen");
            highlightPreferenceTitle("browserSettingsScreen");
            highlightPreferenceTitle("moreInformationScreen");
        }

        {
            AutoCompletePreference addSource = (AutoCompletePreference) findPreference("addNewsFilterSourceButton");
            NewsFeedManager newsFeedManager = MainActivity.serviceHolder.getNewsController();
            // Suggestions are set only when the service holder has a news controller; otherwise
            // the field offers none.
            if(newsFeedManager != null)
                addSource.setSuggestions(newsFeedManager.getItemIds());
        }

        //
        // Initialize dynamic preferences
        //
        {
            log.trace("updateRefreshStatus()");

            Preference lastRefreshedPrefs = findPreference("refreshStatus");

            final SettingsManager controller = new SettingsManager(this);
            long lastRefresh = controller.getLastRefreshMs();
            log.debug("lastRefreshedMS " + lastRefresh);
            // A stored value of 0 or less counts as never refreshed and leaves the summary blank.
            // A positive value fills last_refreshed_on with the date, formatted by the Joda
            // pattern in last_refresh_format.
            DateTime d = lastRefresh > 0 ? new DateTime(lastRefresh) : null;

            if (d != null) {
                lastRefreshedPrefs.setSummary(
                        String.format(
                                getString(R.string.last_refreshed_on),
                                d.toString(getString(R.string.last_refresh_format))
                        )
                );
            } else {
                lastRefreshedPrefs.setSummary("");
            }
        }

        {
            log.trace("updateCustomTopicCheckboxes()");

            PreferenceCategory customTopicCategory = (PreferenceCategory) findPreference("customTopicsCategory");

            // Collect the stored custom topic checkboxes and drop stored entries that are not checkboxes
            log.trace("getCustomTopicCheckboxes()");
            final List<CheckBoxPreference> checkBoxPreferenceList = new ArrayList<>();
            final Map<String,?> entries = controller.prefs.getAll();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                if (entry.getKey().startsWith("customTopicCheckbox_")) {
                    if(entry instanceof CheckBoxPreference) {
                        checkBoxPreferenceList.add((CheckBoxPreference) entry);
                    } else {
                        String msg = "entry [" + entry + "] key [" + entry.getKey() + "] is not an instance of CheckBoxPreference";
                        log.info(msg);
                        controller.prefs.edit().remove(entry.getKey()).apply();
                    }
                }
            }

            for (CheckBoxPreference prefs : checkBoxPreferenceList) {
                long customTopicID = Long.valueOf(prefs.getKey().replace("customTopicCheckbox_", ""));
                log.debug("Removing custom filter checkbox and associated preference for custom topic ID: " + customTopicID);
                controller.removeCustomTopic(customTopicID);
                customTopicCategory.removePreference(prefs);
            }

            // Add a checkbox for each stored custom topic
            final List<CityLocation> customNewsTopics = controller.getCustomTopics();
            // Each stored custom topic gets a checked checkbox keyed by its cityId, the same key
            // onSharedPreferenceChanged parses back when it is unchecked.
            for (CityLocation customNewsTopic : customNewsTopics) {
                addCustomTopicCheckbox(customTopicCategory, customNewsTopic);
            }
        }

        {
            log.trace("updateNewsFilterCheckboxes()");
            PreferenceCategory newsFilterCategory = (PreferenceCategory) findPreference("newsFilterSourceCategory");

            final Collection<PaywallEntry> paywallList = new ArrayList<>();
            // Each item is expected as "title|key". The pipe is escaped because split takes a
            // regex, where a bare | means alternation. For example, "A Title|akey" gives title "A
            // Title" and key "akey". Items without a pipe are logged and skipped, and any parts
            // after the second are ignored.
            String[] newsFilterPaywall_data = getResources().getStringArray(R.array.newsFilterPaywall_data);
            for(String e : newsFilterPaywall_data) {
                String[] v = e.split("\\|");
                if(v.length >= 2) {
                    log.debug("NewsFilterPaywall [" + v[0] + "][" + v[1] + "]");
                    paywallList.add(new PaywallEntry(v[0],v[1]));
                } else {
                    log.error("Problem parsing [" + e + "]");
                }
            }

            final Collection<Category> newsFilterSources = controller.getNewsFilterSources();
            // Stored sources whose name equals a paywall key are left out of
            // newsFilterSourceCategory, because they appear in the paywall category below instead.
            for (Category newsFilterSource : newsFilterSources) {
                boolean skip = false;
                for(PaywallEntry pw : paywallList) {
                    if(pw.key.equals(newsFilterSource.name)) {
                        skip = true;
                        break;
                    }
                }

                if(!skip)
                    addNewsFilterCheckbox(newsFilterCategory, newsFilterSource);
            }

            // Each paywall entry gets a checkbox, checked only when a stored source has that name.
            // Its key uses pw.key rather than a numeric id, so unchecking it reaches the
            // NumberFormatException path in onSharedPreferenceChanged.
            for(final PaywallEntry pw : paywallList) {
                boolean enabled = false;
                for (Category newsFilterSource : newsFilterSources) {
                    if(pw.key.equals(newsFilterSource.name)) {
                        enabled = true;
                        break;
                    }
                }

                log.debug("addNewsFilterPaywallCheckbox(" + pw.title +",checked" + enabled + ")");

                final PreferenceCategory paywall = (PreferenceCategory) findPreference("newsFilterPaywall");

                final CheckBoxPreference newsFilterCheckbox = new CheckBoxPreference(this);
                newsFilterCheckbox.setKey("newsFilterSourceCheckbox_" + pw.key);
                newsFilterCheckbox.setTitle(pw.title);
                newsFilterCheckbox.setChecked(enabled);
                // Clicks go to NewsFilterCheckClickListener, which receives both the checkbox and
                // its paywall entry.
                newsFilterCheckbox.setOnPreferenceClickListener(new NewsFilterCheckClickListener(this, newsFilterCheckbox, pw));
                paywall.addPreference(newsFilterCheckbox);
            }
        }
    }

    @Override
    public void onDestroy() {
        log.trace("onDestroy()");
        super.onDestroy();
        // Stops listening before the location settings are written below, so those writes do not
        // call back into this activity.
        controller.prefs.unregisterOnSharedPreferenceChangeListener(this);

        log.debug("useGeoLocation=" + controller.isUseGeoLocation() + ", userLocation=" + controller.getUserLocation());
        // With no fixed location, geolocation is switched back on. With a fixed location and
        // geolocation on, geolocation takes precedence and the fixed location is cleared. With
        // geolocation off and a fixed location set, nothing changes.
        if (controller.getUserLocation() == null) {
            log.debug("UserLocation is null, (re-)enabling useGeoLocation...");
            controller.setUseGeoLocation(true);
        } else if (controller.isUseGeoLocation()) {
            log.debug("useGeoLocation is enabled, clearing out any previous UserLocation...");
            controller.setUserLocation(null);
        }
    }

    @Override
    public void onPause() {
        log.trace("onPause()");
        super.onPause();
        // The listener is active only between onResume and onPause, so writes made while paused
        // are not handled here.
        controller.prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 1 is handled; results for any other code are ignored.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                CheckBoxPreference useMyLocation = (CheckBoxPreference) findPreference("useGeoLocation");
                // An empty result array, as on cancel, counts as a denial, and both the checkbox
                // and the stored setting are turned off.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    useMyLocation.setChecked(true);
                    controller.setUseGeoLocation(true);
                } else {
                    useMyLocation.setChecked(false);
                    controller.setUseGeoLocation(false);
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        log.trace("onResume()");
        super.onResume();
        controller.prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * The key is built from cityId, and onSharedPreferenceChanged strips the prefix and parses it
     * back. For example, cityId 42 gives "customTopicCheckbox_42", which yields 42. The box starts
     * checked, and unchecking it removes the topic.
     */
    public final void addCustomTopicCheckbox(PreferenceCategory customTopicCategory, CityLocation customNewsTopic) {
        log.trace("addCustomTopicCheckbox()");
        CheckBoxPreference newsTopicCheckbox = new CheckBoxPreference(this);
        newsTopicCheckbox.setKey("customTopicCheckbox_" + customNewsTopic.cityId);
        newsTopicCheckbox.setTitle(customNewsTopic.name);
        newsTopicCheckbox.setChecked(true);
        customTopicCategory.addPreference(newsTopicCheckbox);
    }

    /**
     * The key uses the numeric id and the title uses the name. For example, id 7 gives
     * "newsFilterSourceCheckbox_7", which parses back to 7 when the box is unchecked.
     */
    public final void addNewsFilterCheckbox(PreferenceCategory newsFilterCategory, Category newsFilterSource) {
        log.trace("addNewsFilterCheckbox()");
        CheckBoxPreference newsFilterCheckbox = new CheckBoxPreference(this);
        newsFilterCheckbox.setKey("newsFilterSourceCheckbox_" + newsFilterSource.id);
        newsFilterCheckbox.setTitle(newsFilterSource.name);
        newsFilterCheckbox.setChecked(true);
        newsFilterCategory.addPreference(newsFilterCheckbox);
    }

    /**
     * Runs on every preference write. The first block handles custom topic keys and the second
     * handles news filter keys, and each tests the key first, so any other key only produces log
     * output.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        log.trace("onSharedPreferenceChanged()");
        log.debug("Preference key = " + key);

        log.debug("Custom news topics BEFORE onSharedPreferenceChanged()");
        // The topic list is fetched only when debug logging is enabled, which avoids the extra
        // read otherwise.
        if(log.isDebugEnabled()) {
            final List<CityLocation> customNewsTopics = controller.getCustomTopics();
            for (CityLocation customNewsTopic : customNewsTopics) {
                log.debug("Custom news topic: " + customNewsTopic);
            }
        }

        {
            // Remove custom topics when the checkbox is unselected
            if (key.startsWith("customTopicCheckbox_")) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(key);
                // findPreference returns null for keys not on the screen. Only unchecking acts;
                // checking a box again does nothing.
                if (checkBoxPreference != null && !checkBoxPreference.isChecked()) {
                    // Strips the prefix to recover the id, so "customTopicCheckbox_42" becomes 42.
                    long customTopicID = Long.valueOf(key.replace("customTopicCheckbox_", ""));
                    log.debug("Removing custom topic ID: " + customTopicID);
                    controller.removeCustomTopic(customTopicID);

                    log.trace("removeCustomTopicCheckbox()");
                    PreferenceCategory customTopicCategory = (PreferenceCategory) findPreference("customTopicsCategory");
                    customTopicCategory.removePreference(checkBoxPreference);
                }
            } else if (key.equals("addCustomTopicButton")) {
                // Add custom topics from the "addCustomTopicButton" preference
                if (!controller.prefs.getString("addCustomTopicButton", "").trim().isEmpty()) {
                    String customTopic = controller.prefs.getString("addCustomTopicButton", "").trim();
                    log.debug("Adding custom topic: " + customTopic);
                    CityLocation cityLocation = controller.addCustomTopic(customTopic);

                    log.trace("addCustomTopicCheckbox()");
                    PreferenceCategory customTopicCategory = (PreferenceCategory) findPreference("customTopicsCategory");
                    addCustomTopicCheckbox(customTopicCategory, cityLocation);
                    // Cleared, so that typing the same text again is a change too.
                    ((EditTextPreference) findPreference("addCustomTopicButton")).setText(null);
                }
            } else if(key.equals("backupAccount")) {
                // Refreshes the account entries' titles, summaries and enabled state after the
                // backup account changes.
                initAccountButtons();
            }
        }

        log.debug("Custom news topics AFTER onSharedPreferenceChanged()");
        final List<CityLocation> customNewsTopics = controller.getCustomTopics();
        for (CityLocation customNewsTopic : customNewsTopics) {
            log.warn("Custom news topic: " + customNewsTopic);
        }

        log.debug("NewsController Filter BEFORE onSharedPreferenceChanged()");
        {
            // Remove news filter sources when the checkbox is unselected
            if (key.startsWith("newsFilterSourceCheckbox_")) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(key);
                if (checkBoxPreference != null && !checkBoxPreference.isChecked()) {
                    // The remainder is a numeric source id for ordinary checkboxes, or a paywall
                    // key for the paywall checkboxes.
                    String topicID = key.replace("newsFilterSourceCheckbox_", "");
                    try {
                        long customTopicID = Long.valueOf(topicID);
                        log.debug("Removing news filter ID: " + customTopicID);
                        controller.removeNewsFilterSource(customTopicID);

                        log.trace("removeNewsFilterCheckbox()");
                        PreferenceCategory newsFilterCategory = (PreferenceCategory) findPreference("newsFilterSourceCategory");
                        newsFilterCategory.removePreference(checkBoxPreference);
                    } catch(NumberFormatException e){
                        log.debug("Not a custom topic so not removing");
                        final Collection<Category> newsFilterSources = controller.getNewsFilterSources();
                        for (Category customNewsSource : newsFilterSources) {
                            if(customNewsSource.name.equals(topicID)) {
                                controller.removeNewsFilterSource(customNewsSource.id);
                            }
                        }
                    }
                }
            } else if (key.equals("addNewsFilterSourceButton")) {
                // Add a news filter source from the "addNewsFilterSourceButton" preference
                if (!controller.prefs.getString("addNewsFilterSourceButton", "").trim().isEmpty()) {
                    String customSource = controller.prefs.getString("addNewsFilterSourceButton", "").trim();
                    log.debug("Adding news filter: " + customSource);
                    // Despite the variable name, this is a Category; its id and name become the
                    // new checkbox's key and title.
                    Category cityLocation = controller.addNewsFilterSource(customSource);

                    log.trace("addNewsFilterCheckbox()");
                    PreferenceCategory newsFilterCategory = (PreferenceCategory) findPreference("newsFilterSourceCategory");
                    addNewsFilterCheckbox(newsFilterCategory, cityLocation);
                    ((EditTextPreference) findPreference("addNewsFilterSourceButton")).setText(null);
                }
            }
        }
    }

    /**
     * Sets the account entries to match whether a backup account is stored. It is called from
     * onCreate and again when backupAccount changes, and each call replaces the click listeners it
     * sets.
     */
    public final void initAccountButtons() {
        log.trace("initAccountButtons()");
        final Preference setupBackupAccount = findPreference("setupBackupAccount");
        final Preference backupSettings = findPreference("backupSettings");
        final Preference restoreSettings = findPreference("restoreSettings");

        final Preference consentSettings = findPreference("consentSettings");

        // When no consent is needed the entry, if the layout has it, is hidden in place rather
        // than removed: disabled, unselectable, with no title or summary, and moved to order 99 so
        // it sorts after the other entries.
        if(consentSettings != null && !ConsentActivity.needsConsent(this)) {
            consentSettings.setEnabled(false);
            consentSettings.setSelectable(false);
            // Hide
            consentSettings.setTitle(null);
            consentSettings.setSummary(null);
            consentSettings.setOrder(99);
        }

        // With no account, the login texts are shown and backup and restore are disabled.
        // Listeners left from an earlier call stay attached, but disabled entries cannot be
        // clicked.
        if (controller.getBackupAccount() == null) {
            setupBackupAccount.setTitle(R.string.preferences_setupAccountLogin_title);
            setupBackupAccount.setSummary(R.string.preferences_setupAccountLogin_summary);
            backupSettings.setEnabled(false);
            restoreSettings.setEnabled(false);
        } else {
            setupBackupAccount.setTitle(R.string.preferences_setupAccountLogout_title);
            // Once signed in, the summary shows the account's email address.
            setupBackupAccount.setSummary(controller.getBackupAccount().email);
            backupSettings.setEnabled(true);
            restoreSettings.setEnabled(true);

            backupSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    log.trace("backupSettingsButton.onPreferenceClick()");
                    BackupTask backupTask = new BackupTask(PreferencesActivity.this, new BackupTask.BackupListener() {
                        // Each click builds a new listener, so each task has its own dialog,
                        // guarded by lock between onStart and onComplete.
                        public ProgressDialog progressDialog = null;
                        public final Object lock = new Object();

                        public void onStart() {
                            try {
                                synchronized (lock) {
                                    // The dialog is built once and can be shown again by a
                                    // repeated onStart.
                                    if(progressDialog == null ) {
                                        progressDialog = new ProgressDialog(PreferencesActivity.this);
                                        progressDialog.setMessage(getString(R.string.progress_loading));
                                        progressDialog.setCancelable(false);
                                        progressDialog.setInverseBackgroundForced(false);
                                    }
                                    progressDialog.show();
                                }
                            } catch (WindowManager.BadTokenException e) {
                                log.warn("Failed to display save ProgressDialog", e);
                            }
                        }

                        public void onComplete(boolean outcome) {
                            log.trace("onRestoreComplete("+outcome+")");
                            int msg;
                            synchronized (lock) {
                                if (progressDialog != null) {
                                    // Dismissed and nulled, so a later onStart builds a fresh
                                    // dialog; the outcome then picks the success or failure
                                    // message.
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                msg = outcome ? R.string.settings_backed_up_message : R.string.settings_backed_up_failed;
                            }
                            // The result alert can fail for the same missing-window reason and is
                            // handled the same way.
                            try {
                                new AlertDialog.Builder(PreferencesActivity.this)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setTitle(getString(R.string.settings_backed_up_title))
                                        .setMessage(getString(msg))
                                        .setPositiveButton(getString(android.R.string.ok), null)
                                        .show();
                            } catch (WindowManager.BadTokenException e) {
                                log.warn("Failed to display the message for save settings ["+outcome+"]", e);
                            }
                        }
                    });
                    backupTask.execute();

                    // Returning false leaves the click unconsumed by this listener; the task keeps
                    // running on its own.
                    return false;
                }
            });

            restoreSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    log.trace("restoreSettingsButton.onPreferenceClick()");
                    RestoreTask restoreTask = new RestoreTask(PreferencesActivity.this, new RestoreTask.RestoreListener() {
                        // Follows the same lock and dialog pattern as the backup listener, using
                        // the restore texts.
                        public ProgressDialog progressDialog = null;
                        public final Object lock = new Object();

                        public void onStart() {
                            log.trace("onRestoreStart()");
                            try {
                                synchronized (lock) {
                                    if (progressDialog == null) {
                                        progressDialog = new ProgressDialog(PreferencesActivity.this);
                                        progressDialog.setMessage(getString(R.string.progress_loading));
                                        progressDialog.setCancelable(false);
                                        progressDialog.setInverseBackgroundForced(false);
                                    }
                                    progressDialog.show();
                                }
                            } catch (WindowManager.BadTokenException e) {
                                log.warn("Failed to display restore ProgressDialog", e);
                            }
                        }

                        public void onComplete(boolean outcome) {
                            log.trace("onRestoreComplete("+outcome+")");
                            int msg;
                            synchronized (lock) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                msg = outcome ? R.string.settings_restored_message : R.string.settings_restored_failed;
                            }
                            try {
                                new AlertDialog.Builder(PreferencesActivity.this)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setTitle(getString(R.string.settings_restored_title))
                                        .setMessage(getString(msg))
                                        .setPositiveButton(getString(android.R.string.ok), null)
                                        .show();
                            } catch (WindowManager.BadTokenException e) {
                                log.warn("Failed to display the message for restore settings ["+outcome+"]", e);
                            }
                        }
                    });
                    restoreTask.execute();

                    // Returns false for the same reason as the backup entry.
                    return false;
                }
            });
        }
    }

    /**
     * This method will highlight the passed in preference title by matching it to the theme text
     * primary color attribute
     */
    public final void highlightPreferenceTitle(String preferenceKey) {
        Preference p = findPreference(preferenceKey);
        if(p != null) {
            CharSequence title = p.getTitle();
            if(title != null) {
                int themeColor = ThemeManager.getColor(ThemeManager.ThemeColorAttr.TEXT_PRIMARY);
                // Masking with 0xFFFFFF drops the alpha byte, and %06X zero-pads to six hex
                // digits. For example, 0xFF212121 gives "#212121" and 0xFF0000FF gives "#0000FF".
                String colorHex = String.format("#%06X", 0xFFFFFF & themeColor);

                String css = "";
                {
                    css += "color='"+colorHex+"'";
                }

                StringBuilder sb = new StringBuilder();
                sb.append("<font ").append(css).append(">");
                sb.append(title);
                sb.append("</font>");
                // The title text is placed into the font markup as it is, and the parsed result
                // replaces the plain title.
                p.setTitle(Html.fromHtml(sb.toString()));
            }
        }
    }

    @Override
    public Resources.Theme getTheme() {
        final Resources.Theme baseTheme = super.getTheme();
        // The current theme's style is applied with force set on every getTheme call, so its
        // attributes override those of the base theme.
        baseTheme.applyStyle(ThemeManager.current.styleRes, true);

        return baseTheme;
    }

    @Override
    public void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // Applies ThemeManager.preferenceStyleRes with force set, in place of the resource passed
        // in as resid, and does not call the superclass.
        theme.applyStyle(ThemeManager.preferenceStyleRes, true);
    }
}
