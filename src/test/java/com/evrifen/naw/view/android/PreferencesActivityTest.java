/*
 * Drives PreferencesActivity entry by entry as a user would, clicking, typing into and picking in
 * entries through the click, type and pick helpers. It checks the results in the shared
 * preferences through a SettingsManager on the application context, in the main screen's tabs and
 * lists, and in the activities and dialogs the screen starts. Each test starts a new process and
 * server and stops the server afterwards. Some tests reach the screen from a running MainActivity
 * through its settings menu with openFrom, so changes can be followed into the main screen; others
 * build the screen alone.
 */
package com.evrifen.naw.view.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import app.news.feed.NewsFeedManager;
import app.news.feed2.SettingsManager;
import app.ui.settings.ThemeManager;
import app.weather.model.Category;
import app.weather.model.CityLocation;
import app.weather.model.HourlyForecast;
import app.weather.model.Location;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.views.AutoCompletePreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

// The settings screen and its entries, used as a user would.
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    StandInServer server;
    SettingsManager settings;

    @Before
    public void start() {
        AppHost.newProcess();
        server = AppHost.server();
        // Made on the application context, so it reads and writes the same preferences the
        // activities use.
        settings = new SettingsManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        AppHost.settle();
        server.stop();
    }

    @Test
    public void opensInTheThemeWithHighlightedTitlesAndTheRefreshStatus() {
        // The theme is chosen before MainActivity starts, and the screen opened from it must use
        // the same LIGHT theme and divider color.
        settings.setThemeId(ThemeManager.Theme.LIGHT.displayName);
        MainActivity main = AppHost.startMain(null).get();
        PreferencesActivity screen = openFrom(main).get();

        int primary = ThemeManager.getColor(ThemeManager.ThemeColorAttr.TEXT_PRIMARY);
        assertEquals(ThemeManager.Theme.LIGHT, ThemeManager.current);
        assertEquals(ThemeManager.getColor(ThemeManager.ThemeColorAttr.NEWS_DIVIDER),
                ThemeManager.resolveThemeAttr(screen, R.attr.newsDividerColor));
        for (String key : new String[]{"newsScreen", "weatherScreen", "accountScreen", "moreInformationScreen"}) {
            Spanned title = (Spanned) screen.findPreference(key).getTitle();
            ForegroundColorSpan[] spans = title.getSpans(0, title.length(), ForegroundColorSpan.class);
            // Only the RGB bits are compared, so 0xFF212121 and 0x80212121 both match as 0x212121.
            // Each of the four section titles carries the primary text color as its first span.
            assertEquals(primary & 0xFFFFFF, spans[0].getForegroundColor() & 0xFFFFFF);
        }
        // No lastRefreshMS is stored yet, so the status summary is empty.
        assertEquals("", screen.findPreference("refreshStatus").getSummary().toString());

        long refreshed = new DateTime(2024, 3, 5, 14, 30).getMillis();
        // commit writes synchronously, and a new screen is built so its summary is made from the
        // stored time. The expected text is formatted with the same last_refresh_format and
        // last_refreshed_on resources.
        settings.prefs.edit().putLong("lastRefreshMS", refreshed).commit();
        screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertEquals(screen.getString(R.string.last_refreshed_on,
                        new DateTime(refreshed).toString(screen.getString(R.string.last_refresh_format))),
                screen.findPreference("refreshStatus").getSummary().toString());
    }

    @Test
    public void themeEntryBringsMainActivityUpWithTheThemeDialog() {
        MainActivity main = AppHost.firstRun(true, "us", null);
        PreferencesActivity screen = openFrom(main).get();

        // The theme entry sets themeAsk and starts MainActivity. That activity, built from the
        // started intent, shows the theme dialog titled preferences_theme_title, an androidx
        // AlertDialog rather than the framework one.
        click(screen, "themeID");

        assertTrue(settings.prefs.getBoolean("themeAsk", false));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity front = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppHost.idle();
        AppHost.finishStartedForResult(front);
        androidx.appcompat.app.AlertDialog themes = (androidx.appcompat.app.AlertDialog) AppHost.latestDialog();
        assertTrue(themes.isShowing());
        assertEquals(front.getString(R.string.preferences_theme_title),
                ((TextView) themes.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void userLocationIsSearchedPickedAndSavedAndGeolocationFollowsThePermission() {
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        click(screen, "userLocation");
        AlertDialog dialog = (AlertDialog) AppHost.latestDialog();
        EditText input = dialog.findViewById(R.id.location);
        // With the field empty, both Search and OK are disabled; they are pressed only after text
        // is typed.
        assertFalse(dialog.findViewById(R.id.search).isEnabled());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        input.setText("Oslo");
        dialog.findViewById(R.id.search).performClick();
        // The search shows a progress dialog first, so the wait skips both the input dialog and
        // any ProgressDialog until the matches list appears.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != dialog && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        AlertDialog matches = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Oslo, NO", matches.getListView().getAdapter().getItem(0).toString());
        // Picking "Oslo, NO" and pressing OK saves that place as the user location and turns
        // geolocation off.
        AppHost.pick(matches, 0);
        AppHost.click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Oslo, NO", settings.getUserLocation().name);
        assertFalse(settings.prefs.getBoolean("useGeoLocation", true));

        CheckBoxPreference geo = (CheckBoxPreference) screen.findPreference("useGeoLocation");
        // Checking geolocation asks for the fine-location permission with request code 1. A denial
        // leaves the box and the setting off; a second try with the permission granted turns both
        // on.
        click(screen, "useGeoLocation");
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertFalse(geo.isChecked());
        assertFalse(settings.isUseGeoLocation());

        click(screen, "useGeoLocation");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertTrue(geo.isChecked());
        assertTrue(settings.isUseGeoLocation());
    }

    @Test
    public void customTopicGetsABoxAndATabThatFetchesAndUncheckingRemovesIt() {
        MainActivity main = AppHost.firstRun(true, "us", null);
        PreferencesActivity screen = openFrom(main).get();

        // Whitespace-only text adds no topic.
        type(screen, "addCustomTopicButton", "   ");
        assertTrue(settings.getCustomTopics().isEmpty());

        type(screen, "addCustomTopicButton", "climate change");
        List<CityLocation> topics = settings.getCustomTopics();
        assertEquals(1, topics.size());
        assertEquals("climate change", topics.get(0).name);
        // Each custom topic's box key is "customTopicCheckbox_" plus its cityId, and a new topic
        // starts checked.
        String key = "customTopicCheckbox_" + topics.get(0).cityId;
        CheckBoxPreference box = (CheckBoxPreference) screen.findPreference(key);
        assertTrue(box.isChecked());
        AppHost.waitFor(() -> MainScreenTest.titles(main).contains("climate change"));
        // fetched reads the topic's stored OK feed, so this waits until an article mentioning the
        // topic has been fetched and stored.
        AppHost.waitFor(() -> !fetched(main, "climate change").isEmpty());
        assertTrue(fetched(main, "climate change").get(0).text.toLowerCase().contains("climate change"));

        // Unchecking the box deletes the topic itself: the setting, the box and the main screen's
        // tab all go.
        click(screen, key);
        assertTrue(settings.getCustomTopics().isEmpty());
        assertNull(screen.findPreference(key));
        AppHost.waitFor(() -> !MainScreenTest.titles(main).contains("climate change"));

        // added again, by the same text
        type(screen, "addCustomTopicButton", "climate change");
        assertEquals(1, settings.getCustomTopics().size());
    }

    @Test
    public void newsFilterSuggestsHostsAndHidesTheirArticlesAndPaywallBoxesAddAndRemove() {
        MainActivity main = AppHost.firstRun(true, "us", null);
        AppHost.settle();
        // The host of the first Top stories article is used, so the suggestions and the filter are
        // tested against a host the lists really show.
        String host = ((HourlyForecast) MainScreenTest.tab(main, "topStories").getListAdapter().getItem(0)).host;
        PreferencesActivity screen = openFrom(main).get();

        AutoCompletePreference add = (AutoCompletePreference) screen.findPreference("addNewsFilterSourceButton");
        // getPosition returns -1 for an absent item, so >= 0 means the host is offered as a
        // suggestion.
        assertTrue(add.suggestionsAdapter.getPosition(host) >= 0);
        type(screen, "addNewsFilterSourceButton", host);

        AppHost.waitFor(() -> settings.getNewsFilterSources().size() == 1);
        Category filter = settings.getNewsFilterSources().get(0);
        assertEquals(host, filter.name);
        // A filter's box key is "newsFilterSourceCheckbox_" plus its id. Unchecking it removes the
        // filter and the box, and the host's articles return to the list.
        String key = "newsFilterSourceCheckbox_" + filter.id;
        assertTrue(((CheckBoxPreference) screen.findPreference(key)).isChecked());
        // the open tab's list follows at once, with no refresh
        AppHost.waitFor(() -> !lists(main, "topStories", host));

        click(screen, key);
        AppHost.waitFor(() -> settings.getNewsFilterSources().isEmpty());
        assertNull(screen.findPreference(key));
        AppHost.waitFor(() -> lists(main, "topStories", host));

        // This box's key exists before any filter is added. One click adds a filter under that
        // name and a second click removes it again.
        click(screen, "newsFilterSourceCheckbox_Financial Times");
        AppHost.waitFor(() -> settings.getNewsFilterSources().size() == 1);
        assertEquals("Financial Times", settings.getNewsFilterSources().get(0).name);
        click(screen, "newsFilterSourceCheckbox_Financial Times");
        AppHost.waitFor(() -> settings.getNewsFilterSources().isEmpty());
    }

    @Test
    public void otherSettingsAreStoredAsReadAndTheirChangesReachTheTabsAndLists() {
        MainActivity main = AppHost.firstRun(true, "us", null);
        PreferencesActivity screen = openFrom(main).get();

        // With 10 articles a topic, the total across topics can exceed 10 only when more than one
        // topic has articles, while each topic's stored list stays at 10 or fewer.
        pick(screen, "newsArticleCount", "10");
        assertEquals(10, settings.getNewsArticleCount());
        AppHost.waitFor(() -> items().size() > 10);
        for (Location topic : MainActivity.serviceHolder.getNewsController().getSortedTopics()) {
            assertTrue(MainActivity.serviceHolder.getNewsController().getItemsNow(topic).getHourlyForecasts().size() <= 10);
        }
        pick(screen, "refreshInterval", "60");
        assertEquals(60, settings.getRefreshInterval());
        // Each box is read before its click. Reading afterwards with the old value as the default
        // makes a box whose key was never written fail the check instead of passing by default.
        for (String box : new String[]{"autoRefresh", "updateWiFiOnly", "updateWhenRoaming", "showRefreshNotifications",
                "displayImages", "prefetchImages", "useBuiltIn", "clearCookies"}) {
            boolean before = settings.prefs.getBoolean(box, false);
            click(screen, box);
            assertEquals(box, !before, settings.prefs.getBoolean(box, before));
        }
        // isAutoRefreshEnabled must agree with the stored autoRefresh after its toggle.
        assertEquals(settings.prefs.getBoolean("autoRefresh", true), settings.isAutoRefreshEnabled());

        boolean metric = settings.isUseMetricUnits();
        click(screen, "useMetricUnits");
        assertEquals(!metric, settings.isUseMetricUnits());
        click(screen, "showRefreshTimeOnTab");
        assertTrue(settings.isShowRefreshTimeOnTab());

        // After the edition changes to uk, the lists must fill again.
        pick(screen, "newsEdition", "uk");
        assertEquals("uk", settings.getNewsEdition());
        AppHost.waitFor(() -> !items().isEmpty());
    }

    @Test
    public void linksOpenTheirIntentsAndDialogsAndConsentOpensItsScreen() throws Exception {
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Without an installer package the rate entry is disabled. After the installer is set to
        // com.android.vending, a new screen enables it and links to the market page of the app's
        // package.
        assertFalse(screen.findPreference("rateApp").isEnabled());

        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(screen.getPackageName(), "com.android.vending");
        screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        click(screen, "rateApp");
        assertEquals("market://details?id=com.evrifen.android.nawnry", shadowOf(screen).getNextStartedActivity().getDataString());
        // The next entries only need to start something: a VIEW intent, an intent with data, and a
        // link whose data contains "testing".
        click(screen, "likeOnFacebook");
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
        click(screen, "visitWebsite");
        assertNotNull(shadowOf(screen).getNextStartedActivity().getData());
        click(screen, "joinBeta");
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().contains("testing"));

        // Both dialogs show, and the changelog is a different dialog from the EULA.
        click(screen, "showEula");
        Dialog eula = AppHost.latestDialog();
        assertTrue(eula.isShowing());
        click(screen, "showChangelog");
        Dialog changelog = AppHost.latestDialog();
        assertTrue(changelog != eula && changelog.isShowing());

        // The consent entry starts ConsentActivity for a result.
        click(screen, "consentSettings");
        assertEquals(ConsentActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // An owned remove_ads purchase is set on IabHelper and a new BillingHelper is set on the
        // application. After that, a new screen shows the consent entry disabled and with no
        // title. The finally block clears the purchase so the static setting does not carry into
        // other tests.
        app.base.core.ui.main.billing.IabHelper.setTestOwnedPurchase(new app.base.core.ui.main.billing.Purchase(
                app.base.core.ui.main.billing.IabHelper.ITEM_TYPE_INAPP, "{\"productId\":\"remove_ads\"}", "signature"));
        try {
            NawApplication.instance.setBilling(new app.billing.BillingHelper(NawApplication.instance));
            AppHost.idle();
            screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
            Preference consent = screen.findPreference("consentSettings");
            assertFalse(consent.isEnabled());
            assertNull(consent.getTitle());
        } finally {
            app.base.core.ui.main.billing.IabHelper.setTestOwnedPurchase(null);
        }
    }

    @Test
    public void leavingTheScreenKeepsTheLocationChoiceConsistent() {
        // Leaving the screen settles the choice. With geolocation off and no user location set by
        // this test, destroy turns geolocation back on; with a user location set and the
        // permission granted, destroy clears the location.
        settings.setUseGeoLocation(false);
        Robolectric.buildActivity(PreferencesActivity.class).setup().destroy();
        assertTrue(settings.prefs.getBoolean("useGeoLocation", false));

        settings.setUserLocation(AppHost.place("Oslo, NO", "59.91", "10.75"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(PreferencesActivity.class).setup().destroy();
        assertNull(settings.getUserLocation());
    }

    /**
     * Opens the settings through MainActivity's menu and builds the screen from the intent it
     * started, so the screen gets the same extras. setup takes it through create, start and
     * resume.
     */
    static ActivityController<PreferencesActivity> openFrom(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<PreferencesActivity> screen = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        AppHost.idle();
        return screen;
    }

    static void click(PreferencesActivity screen, String key) {
        // performClick takes the preference screen as its parent, as when the row is tapped in the
        // list.
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        AppHost.idle();
    }

    /** Opens the entry's dialog, types the text and presses OK. */
    static void type(PreferencesActivity screen, String key, String text) {
        // The click comes first so the entry's dialog exists. An AutoCompletePreference is typed
        // into through its own autoCompleteView instead of the plain EditText.
        EditTextPreference field = (EditTextPreference) screen.findPreference(key);
        click(screen, key);
        EditText edit = field instanceof AutoCompletePreference ? ((AutoCompletePreference) field).autoCompleteView : field.getEditText();
        edit.setText(text);
        AppHost.click(field.getDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Opens the list entry's dialog and picks the value. */
    static void pick(PreferencesActivity screen, String key, String value) {
        ListPreference list = (ListPreference) screen.findPreference(key);
        click(screen, key);
        // findIndexOfValue maps the value to its index, e.g. "10" in newsArticleCount, and that
        // row of the list dialog is picked.
        AppHost.pick(list.getDialog(), list.findIndexOfValue(value));
    }

    /** The articles fetched and stored for the topic. */
    static List<HourlyForecast> fetched(MainActivity main, String topic) {
        // The topic is looked up by a Location built from its name alone. The first feed whose
        // type equals the OK status code gives the articles; otherwise the list is empty.
        for (app.weather.model.Weather feed : app.weather.cache.NewsDao.getInstance(main).getNewsFeedsForTopics(
                Arrays.asList(new Location.LocationBuilder(topic).build()))) {
            if (feed.type == app.news.feed.HttpStatus.OK.code) return feed.getHourlyForecasts();
        }
        return new ArrayList<>();
    }

    /** Whether the tab's list shows an article from the host. */
    static boolean lists(MainActivity main, String tag, String host) {
        for (String row : MainScreenTest.rows(MainScreenTest.tab(main, tag))) {
            // Rows read "title | info", and info starts with the host and " - ", so "| host - "
            // matches only articles from that host, e.g. "| news.globewire.example - 35 minutes
            // ago".
            if (row.contains("| " + host + " - ")) return true;
        }
        return false;
    }

    /** The articles the lists show, all topics together. */
    static List<HourlyForecast> items() {
        // Reads through the news controller held by MainActivity.serviceHolder, visiting topics in
        // getSortedTopics order.
        NewsFeedManager news = MainActivity.serviceHolder.getNewsController();
        List<HourlyForecast> items = new ArrayList<>();
        for (Location stored : news.getSortedTopics()) {
            items.addAll(news.getItemsNow(stored).getHourlyForecasts());
        }
        return items;
    }
}
