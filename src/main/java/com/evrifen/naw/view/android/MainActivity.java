/*
 * Runs the app's main tabbed screen and a first-run chain of dialogs. onCreate applies the saved
 * theme, builds the tab pager, binds and starts NaWService, runs housekeeping on a worker thread
 * and calls setupPermissions. The chain then runs location permission, EULA, news edition, billing
 * setup, and on billing failure or unavailability the ads, consent and theme choice, each step
 * started from the callback of the one before. The static serviceHolder is shared with the pager
 * adapter; it holds the service between onServiceConnected and onServiceDisconnected and is null
 * otherwise. The last shown tab is kept in the "lastPage" preference and restored on resume.
 */
package com.evrifen.naw.view.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.news.feed.NewsFeedManager.NewsSection;
import app.ui.settings.AdLoadHandler;
import app.ui.settings.PermissionRequestCancelListener;
import app.ui.settings.PermissionRequestClickListener;
import app.ui.settings.ThemeManager;
import app.billing.BillingHelper;
import app.ui.dialog.EulaDialog;
import app.ui.dialog.NewsCancelListener;
import app.ui.dialog.NewsDialog;
import app.ui.dialog.NewsItemClickListener;
import app.ui.dialog.NewsOkListener;
import app.ui.dialog.ThemeCancelListener;
import app.ui.dialog.ThemeDialog;
import app.ui.dialog.ThemeItemClickListener;
import app.ui.dialog.ThemeOkListener;
import app.weather.cache.HousekeepingDao;
import app.location.QuickLocation;
import app.service.ServiceHolder;
import app.news.ui.TabbedPagerAdapter;
import app.news.feed2.DeviceInfo;
import app.news.feed2.SettingsManager;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.service.NaWService;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.viewpagerindicator.TabPageIndicator;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity implements ServiceConnection, BillingHelper.BillingListener {
    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(MainActivity.class);
    /**
     * Static, so it is the same holder the pager adapter receives in onCreate; its service field
     * is null until the binding connects, so every user checks it first.
     */
    public static final ServiceHolder serviceHolder = new ServiceHolder();
    /**
     * Shown in onCreate and dismissed once the service connects, or in onDestroy if it never did.
     */
    public ProgressDialog progressDialog;
    public SettingsManager settings;
    public ViewPager pager;
    public AdView adView;
    public TabbedPagerAdapter pagerAdapter;
    /**
     * Captured when the options menu is built so onPurchased can later remove the upgrade item;
     * null before that.
     */
    public Menu menu;

    /**
     * Tab named by the launching intent's command extras, read only on a fresh start; null means
     * the adapter gets no requested tab.
     */
    public String startTab = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.trace("onCreate()");
        if (savedInstanceState == null) {
            LOG.debug("onCreate(): savedInstanceState is null!");
        }
        // getSettings also stores the instance in the settings field, so the field is non-null
        // from here until onDestroy clears it.
        final SettingsManager settings = getSettings();

        // The theme is chosen before super.onCreate and setContentView run; the stored theme name
        // is used only when material is supported.
        if (ThemeManager.supportsMaterial()) {
            ThemeManager.apply(this, ThemeManager.Theme.fromName(settings.getThemeName()));
        } else {
            ThemeManager.apply(this, ThemeManager.DEFAULT_THEME);
        }

        super.onCreate(savedInstanceState);

        progressDialog = ProgressDialog.show(this, getString(R.string.progress_please_wait), getString(R.string.progress_loading));
        setContentView(R.layout.activity_main);

        Toolbar appToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        appToolbar.setLogo(R.drawable.ic_launcher);
        setSupportActionBar(appToolbar);

        // A missing stored EULA hash reads as the empty default, which counts as not accepted, and
        // any selected feeds are cleared.
        if (settings.prefs.getString("acceptedEulaMD5", "").equals("")) {
            LOG.debug("EULA not accepted, clearing news feeds");
            settings.clearSelectedFeeds();
        }

        // Update the security provider through Google Play services
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            try {
                // A repairable Play Services problem shows the platform's error dialog; a
                // RuntimeException from showing it is logged and onCreate carries on.
                GoogleApiAvailability.getInstance().showErrorDialogFragment(this, e.getConnectionStatusCode(), 0, null);
            } catch (RuntimeException e1) {
                LOG.error("RuntimeException", "can't install update pre API 11");
            }
        } catch (GooglePlayServicesNotAvailableException ex) {
            LOG.error("SecurityException", "Google Play Services not available.");
        }

        final Intent intent = getIntent();
        LOG.debug("Intent null? " + (intent == null));
        // On recreation the saved state is non-null, so the intent is not re-read and the last
        // page from preferences decides the tab.
        if (savedInstanceState == null && intent != null)
            startTab = getCommandTab(intent.getExtras());

        final TabPageIndicator pageIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new TabbedPagerAdapter(this, settings, serviceHolder, pageIndicator, startTab);
        pager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(pager);
        // Starts on the tab saved in the "lastPage" preference, 0 when none was saved.
        pageIndicator.setCurrentItem(getLastPage());

        LOG.debug("Creating NaWService");
        Intent i = new Intent(getApplicationContext(), NaWService.class);
        // BIND_AUTO_CREATE creates the service for the binding, and startService keeps it running
        // after onDestroy unbinds; the binder arrives later in onServiceConnected.
        bindService(i, this, Context.BIND_AUTO_CREATE);
        startService(i);
        LOG.debug("NaWService Created");

        // Housekeeping runs on its own thread.
        new Thread(new Runnable() {
            public void run() {
                // Looper.prepare lets code on this thread create Handlers. The looper is quit once
                // housekeeping is done, so Looper.loop only runs what was posted and the thread ends.
                Looper.prepare();
                HousekeepingDao.getInstance(MainActivity.this).doHousekeeping();
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }).start();

        //Marshmallow permissions
        setupPermissions();

        LOG.trace("END onCreate");
    }

    /**
     * Static wrappers used from callbacks and listeners that hold the activity; each just calls
     * the matching instance method.
     */
    public static void startNewsEdition(MainActivity act) {
        act.showNewsEdition();
    }

    public static SettingsManager getSettingsFrom(MainActivity act) {
        return act.getSettings();
    }

    /**
     * Because startActivity is overridden below, the relaunch uses whichever intent for this
     * activity was started from here last.
     */
    public static void restartActivity(MainActivity act) {
        act.finish();
        act.startActivity(act.getIntent());
    }

    public static void startThemeSelection(MainActivity act) {
        act.showThemeSelection();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        LOG.trace("onCreateOptionsMenu()");
        this.menu = menu;

        getMenuInflater().inflate(R.menu.actionbar, menu);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        LOG.trace("onOptionsItemsSelected()");
        // Refresh asks the bound service to update everything; when the service is not connected
        // the tap does nothing but is still reported as handled.
        if (item.getItemId() == R.id.menu_refresh) {
            LOG.debug("'Refresh' menu item selected");

            // refresh the news list
            // Starts update process
            final NaWService s = serviceHolder.service;
            if (s != null) {
                s.updateAll();
            }
            return true;
        } else if (item.getItemId() == R.id.menu_settings) {
            LOG.info("'Settings' menu item selected");
            final Intent i = new Intent(this, PreferencesActivity.class);
            startActivity(i);
            return true;
        } else if (item.getItemId() == R.id.menu_upgrade) {
            LOG.info("'Upgrade' menu item selected");
            final Intent i = new Intent(this, UpgradeActivity.class);
            i.putExtra("SOURCE", "MainActivity");
            startActivity(i);
            return true;
        } else if (item.getItemId() == R.id.menu_about) {
            LOG.info("'About' menu item selected");
            final Intent i = new Intent(this, AboutActivity.class);
            startActivity(i);
            return true;
        } else if (item.getItemId() == R.id.menu_bug_report) {
            LOG.info("'bug report' menu item selected");
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"bugs@newsapp.example"});
            // The subject carries the version code, which is -1 when the package lookup failed.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bug Report " + NawApplication.getVersionCode());
            // The body uses the settings field, which onCreate filled through getSettings.
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    DeviceInfo.buildDebugReport(settings) + "\n##################################\n\n"
                            + getResources().getString(R.string.email_suggestion) + "\n\n");
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
            return true;
        } else {
            // Returning false leaves unknown items to the framework.
            return false;
        }
    }

    @Override
    public void onDestroy() {
        LOG.trace("onDestroy()");
        // The progress dialog is still up when the service never connected.
        progressDialog.dismiss();
        super.onDestroy();
        // Billing is disposed and detached from the application; exceptions while disposing are
        // ignored so teardown finishes.
        if (NawApplication.instance != null && NawApplication.instance.getBilling() != null) {
            try {
                NawApplication.instance.getBilling().dispose();
                NawApplication.instance.setBilling(null);
            } catch (Exception e) {
                // Do nothing...
            }
        }
        try {
            // Billing was cleared just above, so hasPurchase returns false here and the ad is
            // destroyed whenever adView is still set; onPurchased sets it to null after destroying
            // it itself.
            if (!NawApplication.hasPurchase() && adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
            LOG.info("Destroying ads threw an exception:", e);
        }

        // Pairs with bindService in onCreate; the started service keeps running.
        unbindService(this);
        // Cleared so a later getSettings call builds a new instance.
        settings = null;
    }

    @Override
    public void onNewIntent(final Intent intent) {
        LOG.trace("onNewIntent()");
        super.onNewIntent(intent);
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // Either show command makes the new intent the activity's own and switches the
            // existing adapter to the named tab without recreating the pager.
            if (extras.containsKey("com.evrifen.naw.intent.command.SHOW_WEATHER")
                    || extras.containsKey("com.evrifen.naw.intent.command.SHOW_NEWS")) {
                setIntent(intent);
                PagerAdapter adapter = ((ViewPager) findViewById(R.id.pager)).getAdapter();
                if (adapter instanceof TabbedPagerAdapter)
                    ((TabbedPagerAdapter) adapter).setTabName(getCommandTab(extras));
                else
                    LOG.info("PagerAdapter not an instance of TabbedPagerAdapter");
            }
            // Relaunches with getIntent(): the new intent if it also held a show command,
            // otherwise the intent set earlier, because a bare restart extra does not call
            // setIntent.
            if (extras.containsKey("com.evrifen.naw.intent.command.RESTART")) {
                // Restart the activity
                finish();
                this.startActivity(getIntent());
            }
        }
    }

    @Override
    public void onPause() {
        LOG.trace("onPause()");
        super.onPause();

        try {
            if (!NawApplication.hasPurchase() && adView != null) {
                adView.pause();
            }
        } catch (Exception e) {
            LOG.info("Pausing ads threw an exception:", e);
        }

        // Saves the current tab so onResume and the next onCreate can return to it; skipped after
        // onDestroy cleared settings or before the pager exists.
        if (settings != null && pager != null) {
            settings.putIntPref("lastPage", pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LOG.trace("onRequestPermissionsResult()");
        switch (requestCode) {
            // An empty grantResults, as when the request is cancelled, is treated as a refusal and
            // geolocation is turned off.
            case 1: {
                SettingsManager set = getSettings();

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    set.setUseGeoLocation(true);
                } else {
                    set.setUseGeoLocation(false);
                }
                // Marks the question as answered so setupPermissions does not ask again, then the
                // chain continues with the EULA whatever the answer.
                set.prefs.edit().putBoolean("isGeoLocationSet", true).apply();
                showEulaDialog();
            }
        }
    }

    @Override
    public void onResume() {
        LOG.trace("onResume()");
        super.onResume();

        try {
            if (!NawApplication.hasPurchase() && adView != null) {
                adView.resume();
            }
        } catch (Exception e) {
            LOG.info("Resuming ads threw an exception:", e);
        }

        // Returns to the tab saved in onPause, so the page survives leaving and re-entering the
        // screen.
        if (pager != null)
            pager.setCurrentItem(getLastPage());

        LOG.trace("END onResume()");
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        LOG.trace("onSaveInstanceState()");
        // The pager is read before the try, so only failures inside the try are caught.
        LOG.debug("Saving lastPage 'tab' instance state field as: " + pager.getCurrentItem());
        try {
            super.onSaveInstanceState(outState);
            final SettingsManager settings = getSettings();
            outState.putInt("tab", pager.getCurrentItem());
            // Save current page to shared prefs
            settings.putIntPref("lastPage", pager.getCurrentItem());
        } catch (IllegalStateException e) {
            // Eat this exception
            LOG.info("problem in onSaveInstanceState, ignoring *cross fingers*", e);
        }
    }

    @Override
    public void onStart() {
        LOG.trace("onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        LOG.trace("onStop()");
        super.onStop();
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        LOG.trace("onServiceConnected()");
        // NaWService's binder is a LocalBinder carrying the service object directly, so it is
        // shared with the pager adapter through the static holder.
        serviceHolder.service = ((NaWService.LocalBinder) binder).service;
        // Reloads the topics so the tabs can use the now-available service.
        pagerAdapter.reloadNewsTopics();

        // Only dismiss the progress dialog while the activity is not finishing.
        if (!isFinishing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        LOG.trace("onServiceDisconnected()");
        // Cleared so the refresh action and onNewsEditionDismissed skip the update instead of
        // calling a stale service.
        serviceHolder.service = null;
        pagerAdapter.reloadNewsTopics();
    }

    public final int getLastPage() {
        LOG.trace("getLastPage()");
        int lastPage = getSettings().prefs.getInt("lastPage", 0);
        LOG.debug("Last page in user preferences: " + lastPage);
        return lastPage;
    }

    @Override
    public void startActivity(final Intent intent) {
        LOG.trace("startActivity()");
        super.startActivity(intent);
        // An intent that starts this activity also becomes its own intent, and restartActivity
        // relaunches that intent; the other screens' intents are not kept.
        if (new ComponentName(this, MainActivity.class).equals(intent.getComponent()))
            setIntent(intent);
    }

    /**
     * Lazily creates the settings on first use; synchronized so concurrent first calls build only
     * one instance.
     */
    public final synchronized SettingsManager getSettings() {
        if (settings == null) {
            settings = new SettingsManager(this);
        }
        return settings;
    }

    public final void showEulaDialog() {
        LOG.trace("showEulaDialog()");
        new EulaDialog(this, new EulaDialog.EulaCallback() {
            @Override
            public void onResult(boolean hasAccepted) {
                // Acceptance moves the chain on to the news edition step; refusal closes the
                // activity.
                if (hasAccepted) {
                    startNewsEdition(MainActivity.this);
                } else {
                    LOG.info("User did not agree to the EULA, so we are killing ourselves");
                    MainActivity.this.finish();
                }
            }
        }).showEula(false);
    }

    /**
     * Stores every NewsSection path as the selected feeds, refreshes if the service is bound, then
     * replaces the application's billing helper with a new one that reports to this activity.
     */
    private void onNewsEditionDismissed() {
        SettingsManager s = getSettingsFrom(MainActivity.this);
        LOG.debug("onNewsEditionDismissed()");
        s.setSelectedFeeds(NewsSection.getPaths());
        // Refresh News
        final NaWService svc = serviceHolder.service;
        if (svc != null) {
            svc.updateAll();
        }

        NawApplication.instance.setBilling(new BillingHelper(NawApplication.instance));
        NawApplication.instance.getBilling().addListener(MainActivity.this);
        LOG.trace("setup billing");
    }

    public final void showNewsEdition() {
        LOG.trace("showNewsEdition()");
        NewsDialog newsDialog = new NewsDialog(this, new NewsDialog.NewsDialogListener() {
            public void onDialogClosed() {
                onNewsEditionDismissed();
            }
        });
        NewsDialog.LOG.trace("show()");
        // With an edition already stored, no dialog is shown and billing is set up at once;
        // otherwise the chain goes on from the dialog's listeners.
        if (newsDialog.settings.hasNewsEdition()) {
            NewsDialog.LOG.debug("NewsEditionSet, enjoy your stay");
            NawApplication.setupBilling(this);
            LOG.trace("setup billing");
        } else {
            // Ask for a news edition when none is set yet
            NewsDialog.LOG.debug("No NewsEditionSet, what do you want");
            List<String> editions = Arrays.asList(newsDialog.context.getResources().getStringArray(R.array.newsEditionValues));
            String currentEdition = newsDialog.settings.getNewsEdition();
            // indexOf gives -1 when the stored edition is not in the list, so no item starts
            // checked.
            int selected = editions.indexOf(currentEdition);
            AlertDialog.Builder builder = new AlertDialog.Builder(newsDialog.context);
            String title = newsDialog.context.getResources().getString(R.string.preferences_newsEdition_title);
            ThemeManager.identity(title);
            AlertDialog dialog = builder.setTitle(title).setCancelable(true)
                    .setSingleChoiceItems(R.array.newsEdition, selected, new NewsItemClickListener(newsDialog, editions, currentEdition))
                    .setPositiveButton(android.R.string.ok, new NewsOkListener(newsDialog))
                    .setOnCancelListener(new NewsCancelListener(newsDialog, currentEdition)).create();
            if (ThemeManager.supportsMaterial()) {
                dialog.getContext().setTheme(ThemeManager.alertDialogRes);
            }
            dialog.show();
        }
    }

    public final void showThemeSelection() {
        LOG.trace("showThemeSelection()");
        // A local class so the else branch can cast the dialog's listener back to it and call
        // onDialogClosed directly.
        class ThemeChangeListener implements ThemeDialog.ThemeDialogListener {
            public void onThemeChanged() {
                LOG.debug("THEME CHANGED!");
                restartActivity(MainActivity.this);
            }

            public void onDialogClosed() {
                // Clears themeAsk so the theme is never asked for again, and restarts only when
                // the applied theme differs from the saved name.
                MainActivity.this.settings.prefs.edit().putBoolean("themeAsk", false).apply();

                if (!ThemeManager.current.displayName.equals(MainActivity.this.settings.getThemeName())) {
                    restartActivity(MainActivity.this);
                }
                LOG.debug("THEME DONE!");
            }

        }
        ThemeDialog themeDialog = new ThemeDialog(this, new ThemeChangeListener());
        ThemeDialog.LOG.trace("show()");
        // themeAsk defaults to true, so the dialog appears until onDialogClosed has run once.
        if (((SettingsManager) themeDialog.settings).prefs.getBoolean("themeAsk", true)) {
            // Ask for a theme until the user confirmed one
            ThemeDialog.LOG.debug("No Theme set");
            List<String> themeNames = Arrays.asList(ThemeManager.Theme.names());
            String currentTheme = ((SettingsManager) themeDialog.settings).getThemeName();
            // -1 when the saved name is not among the theme names, leaving no item checked.
            int selected = themeNames.indexOf(currentTheme);
            ThemeDialog.ThemeAdapter themeAdapter = new ThemeDialog.ThemeAdapter(themeDialog.context, ThemeManager.Theme.values(), null);
            String title = themeDialog.context.getString(R.string.preferences_theme_title);
            ThemeManager.identity(title);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(themeDialog.context);
            builder.setTitle(title);
            builder.setCancelable(true);
            builder.setSingleChoiceItems(themeAdapter, selected, new ThemeItemClickListener(themeDialog, themeNames, currentTheme));
            builder.setPositiveButton(android.R.string.ok, new ThemeOkListener(themeDialog));
            builder.setOnCancelListener(new ThemeCancelListener(themeDialog, currentTheme));
            builder.create().show();
        } else {
            ThemeDialog.LOG.debug("Theme Set, nothing to see here");
            ((ThemeChangeListener) themeDialog.listener).onDialogClosed();
        }
    }

    /**
     * Returns null for null extras or when neither command key is present; the weather key wins
     * when both are.
     */
    public final String getCommandTab(final Bundle extras) {
        String tabToShow = null;
        if (extras == null) {
            return tabToShow;
        }
        // Check if the show weather or show news command keys
        // are present in the intent. If they are, return the tab
        // as specified in the intent.
        if (extras.containsKey("com.evrifen.naw.intent.command.SHOW_WEATHER")) {
            tabToShow = "Weather";
            LOG.debug("COMMAND_SHOW_WEATHER requested");
        } else if (extras.containsKey("com.evrifen.naw.intent.command.SHOW_NEWS")) {
            // The news command carries the tab name as its value, for example SHOW_NEWS mapped to
            // "Sports" gives "Sports"; getString gives null when the value is not a string.
            tabToShow = extras.getString("com.evrifen.naw.intent.command.SHOW_NEWS");
            LOG.debug("COMMAND_SHOW_NEWS requested for tab: [" + tabToShow + "]");
        }
        return tabToShow;
    }

    /**
     * Callback for a successful purchase; removes the ads and the upgrade menu item
     * and stores the purchase data.
     *
     * @param productId
     * @param purchaseData
     */
    @Override
    public void onPurchased(final String productId, final String purchaseData) {
        // The ad view is taken out of the layout and destroyed, and the field set to null so the
        // lifecycle methods skip it.
        if (adView != null) {
            adView.setEnabled(false);
            adView.setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.mainLayout)).removeView(adView);
            adView.destroy();
            adView = null;
        }
        final SettingsManager settings = getSettings();
        if (menu != null) {
            menu.removeItem(R.id.menu_upgrade);
        }

        // purchaseData must be non-null; the preference is written only when it differs from what
        // is stored.
        if (!purchaseData.equals(settings.getPurchaseInfo())) {
            settings.prefs.edit().putString("purchaseInfo", purchaseData).apply();
        }
    }

    @Override
    public void onUnavailable() {
        // An unavailable billing service is handled exactly like a failure: ads are shown and
        // consent is checked.
        onFailure();
    }

    /**
     * Sets up the ads and checks the ads consent status.
     */
    @Override
    public void onFailure() {
        final AdRequest.Builder bldr = new AdRequest.Builder();
        QuickLocation.getQuickLocation(this);
        bldr.setLocation(null);
        bldr.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        bldr.addTestDevice("DAB033CCCE637D02EE8EFF9BF6DBAE1A");
        final AdRequest adReq = bldr.build();
        final Looper looper = Looper.myLooper();

        // Setup an ad in the activity, so we can destroy it.
        adView = (AdView) findViewById(R.id.ad);
        new AdLoadHandler(MainActivity.this, Looper.getMainLooper(), looper, adReq).obtainMessage().sendToTarget();

        ConsentActivity.updateConsentInfo(MainActivity.this, new ConsentActivity.ConsentCallback() {

            @Override
            public void onNotRequired() {
                // When consent is not required, ConsentActivity still runs with the SKIP flag; its
                // result arrives in onActivityResult under request code 1234.
                final Intent intent = new Intent(MainActivity.this, ConsentActivity.class);
                intent.putExtra("SKIP", true);
                startActivityForResult(intent, 1234);

            }

            @Override
            public void onStatusResolved(final ConsentStatus status) {
                // A resolved status or a consent check error both move on to theme selection.
                startThemeSelection(MainActivity.this);
            }

            @Override
            public void onError(final String consentStatusFailure) {
                LOG.warn("Failed to check status [" + consentStatusFailure + "]");
                startThemeSelection(MainActivity.this);
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only an OK result for the consent request continues to theme selection; any other result
        // ends the chain.
        if (resultCode == Activity.RESULT_OK && requestCode == 1234) {
            showThemeSelection();
        }
    }

    @Override
    public void onBackPressed() {
        LOG.trace("onBackPressed()");
        // Back sends the whole task to the background instead of finishing the activity, so the
        // bound service and loaded tabs stay in place.
        moveTaskToBack(true);
    }

    public void setupPermissions() {
        LOG.trace("setupPermissions()");
        // Asks only when the question was never answered and the permission is missing; otherwise
        // goes straight to the EULA.
        if (!getSettings().prefs.getBoolean("isGeoLocationSet", false) && !NawApplication.hasFineLocationPermission(this)) {
            new AlertDialog.Builder(this).setMessage(R.string.fine_location_summary)
                    .setOnCancelListener(new PermissionRequestCancelListener(this))
                    .setPositiveButton(R.string.fine_location_button, new PermissionRequestClickListener(this))
                    .show();
        } else {
            showEulaDialog();
        }
    }
}
