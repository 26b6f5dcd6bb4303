/*
 * Drives MainActivity through AppHost against the local server from AppHost.server(), which a test
 * can make answer chosen paths with an HTTP error status. Each test gets a fresh process and
 * server, and the server is stopped after it. The helpers at the end read the screen as a user
 * sees it: tab moves the pager to a topic's page and finds its NewsFeedFragment, rows renders each
 * list row as "title | info" text, and titles lists the pager's page titles. network installs the
 * active network that the refresh rules read. PreferencesActivityTest reuses tab, rows and titles.
 */
package com.evrifen.naw.view.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.news.feed2.LinkOpener;
import app.news.ui.NewsFeedFragment;
import app.news.ui.WeatherFragment;
import app.weather.ui.DialogWebView;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.service.NaWService;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

// The main screen after the first run, against the stand-in servers: tabs, news lists, articles,
// refresh and opening on a tab.
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set up anew in start and stopped in stop; failPath and clearFailures change what its paths
     * return for the current test only.
     */
    StandInServer server;

    @Before
    public void start() {
        AppHost.newProcess();
        server = AppHost.server();
    }

    @After
    public void stop() {
        AppHost.settle();
        server.stop();
    }

    @Test
    public void tabsAreWeatherThenTopicsAndTheStripFollowsThePager() {
        // A first run gives ten pages: Weather at 0, then the nine built-in topics. Sports is
        // index 8 and Health index 9, which later tests rely on.
        MainActivity main = AppHost.firstRun(false, "us", null);
        assertEquals(Arrays.asList("Weather", "Top stories", "World", "Nation", "Business", "Science", "Technology",
                "Entertainment", "Sports", "Health"), titles(main));

        // A custom topic is appended after the built-in ones, so it lands at index 10 and the
        // count becomes 11.
        main.settings.addCustomTopic("Comets");
        AppHost.waitFor(() -> titles(main).size() == 11);
        assertEquals("Comets", titles(main).get(10));

        // The indicator's first child is the strip holding one text view per page, so its child
        // count follows the pager's count.
        ViewGroup strip = (ViewGroup) ((TabPageIndicator) main.findViewById(R.id.indicator)).getChildAt(0);
        assertEquals(11, strip.getChildCount());
        assertEquals("Comets", ((TextView) strip.getChildAt(10)).getText().toString());
        // Checks both directions: moving the pager selects the strip tab, and clicking a strip tab
        // moves the pager and clears the old selection. AppHost.idle is called after each change
        // before the selection is read.
        main.pager.setCurrentItem(2);
        AppHost.idle();
        assertTrue(strip.getChildAt(2).isSelected());
        strip.getChildAt(10).performClick();
        AppHost.idle();
        assertEquals(10, main.pager.getCurrentItem());
        assertTrue(strip.getChildAt(10).isSelected());
        assertFalse(strip.getChildAt(2).isSelected());
    }

    @Test
    public void newsTabsListTheirArticlesAfterEarlierTabsFiltersAndCountWithTheirStatus() {
        // Sports answers 503 here, so its tab shows the status text "Service unavailable" instead
        // of articles.
        server.failPath("/rss/headlines/section/topic/SPORTS", 503);
        MainActivity main = AppHost.firstRun(false, "us", null);
        AppHost.settle();
        // as the settings screen would: Health unchecked, a custom topic, a filtered source, three
        // articles a tab and the refresh time on the tabs
        main.settings.putBooleanPref("newsTopics_health", false);
        main.settings.addCustomTopic("climate change");
        main.settings.addNewsFilterSource("dailyledger.example");
        // apply puts the values into the in-memory preferences at once and writes them to disk
        // later, so readers in this process see them straight away.
        main.settings.prefs.edit().putString("newsArticleCount", "3").putBoolean("showRefreshTimeOnTab", true).apply();
        // The wait covers all three results together: the tab list changed, the custom tab has its
        // one row, and the top stories tab shows its refresh time, which begins with the
        // tab_refreshed_title text and a space.
        AppHost.waitFor(() -> titles(main).contains("climate change") && !titles(main).contains("Health")
                && rows(tab(main, "climate change")).size() == 1
                && tab(main, "topStories").statsTimeTextView.getText().toString().startsWith(main.getString(R.string.tab_refreshed_title) + " "));

        // only the Health article: the others are in the earlier tabs
        assertEquals(Arrays.asList("Climate change and heat waves strain city health services | medreport.example - 11 hours ago"),
                rows(tab(main, "climate change")));
        // There are at most three rows because newsArticleCount is "3". Rows read "title | host -
        // age", and no row may come from the filtered dailyledger.example.
        NewsFeedFragment topStories = tab(main, "topStories");
        List<String> rows = rows(topStories);
        assertTrue(rows.size() <= 3);
        assertEquals("Storm system expected to bring heavy rain to the coast this weekend | news.globewire.example - 35 minutes ago", rows.get(0));
        for (String row : rows) {
            assertFalse(row, row.contains("dailyledger"));
        }
        // GONE means this tab fetched without error, unlike Sports below.
        assertEquals(View.GONE, topStories.statusMessageTextView.getVisibility());

        NewsFeedFragment sports = tab(main, "sports");
        assertEquals(View.VISIBLE, sports.statusMessageTextView.getVisibility());
        assertEquals("Service unavailable", sports.statusMessageTextView.getText().toString());
    }

    @Test
    public void aTapOpensTheArticleInABrowserOrTheBuiltInViewAndALongPressSharesIt() {
        MainActivity main = AppHost.firstRun(false, "us", null);
        AppHost.waitFor(() -> !rows(tab(main, "world")).isEmpty());
        ListView list = tab(main, "world").getListView();
        String url = "https://news.globewire.example/world/geneva-water-talks";
        while (shadowOf(main).getNextStartedActivity() != null) ;

        // getView(0, null, list) builds a fresh row for position 0, the Geneva article, which is
        // passed as the clicked view.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());

        // A long press starts a chooser wrapping an ACTION_SEND intent whose text is the article
        // URL.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));

        // A null link starts nothing, so the queue stays empty.
        LinkOpener.openLink(main, null);
        assertNull(shadowOf(main).getNextStartedActivity());

        // With useBuiltIn set, the same tap starts no activity. It shows an AlertDialog whose view
        // is a DialogWebView loading the article URL instead; the loop keeps the last such dialog
        // among all the shown ones.
        main.settings.putBooleanPref("useBuiltIn", true);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppHost.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        DialogWebView web = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getView() instanceof DialogWebView) {
                web = (DialogWebView) shadowOf((AlertDialog) dialog).getView();
                assertTrue(dialog.isShowing());
            }
        }
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void refreshFetchesNewsAndWeatherUnlessTheNetworkRulesSayNo() {
        // Sports fails from the first run on. After the first run the news-and-weather and
        // /data/2.5 paths fail too, so setting Chicago as the location leaves sports empty.
        // clearFailures then lets the later refreshes succeed.
        server.failPath("/rss/headlines/section/topic/SPORTS", 503);
        MainActivity main = AppHost.firstRun(false, "us", null);
        server.failPath("/v2/newsAndWeather", 500);
        server.failPath("/data/2.5", 500);
        main.settings.setUserLocation(AppHost.place("Chicago", "41.8781", "-87.6298"));
        AppHost.settle();
        assertTrue(rows(tab(main, "sports")).isEmpty());
        server.clearFailures();
        // getTaskCount is read before and after each refused refresh; an unchanged count shows
        // that the refresh submitted no task to the service executor.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) NaWService.executor;

        // Case 1: WiFi-only on a mobile network that is not roaming gives the WiFi reason. Case 2:
        // WiFi-only off but roaming on mobile gives the roaming reason. Case 3: WiFi, even while
        // roaming, passes, and reasonUpdateFailed is cleared to null.
        main.settings.putBooleanPref("updateWiFiOnly", true);
        network(ConnectivityManager.TYPE_MOBILE, false);
        long tasks = executor.getTaskCount();
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertEquals(tasks, executor.getTaskCount());
        assertEquals("Only update via WiFi but not connected to WiFi", main.settings.prefs.getString("reasonUpdateFailed", null));

        main.settings.putBooleanPref("updateWiFiOnly", false);
        network(ConnectivityManager.TYPE_MOBILE, true);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertEquals(tasks, executor.getTaskCount());
        assertEquals("Don't update while roaming but we are", main.settings.prefs.getString("reasonUpdateFailed", null));

        network(ConnectivityManager.TYPE_WIFI, true);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertNull(main.settings.prefs.getString("reasonUpdateFailed", null));
        // After the allowed refresh both parts arrive: sports gets rows with its status hidden,
        // and the weather tab shows the location resolved as "Chicago, Illinois".
        AppHost.waitFor(() -> !rows(tab(main, "sports")).isEmpty());
        assertEquals(View.GONE, tab(main, "sports").statusMessageTextView.getVisibility());
        AppHost.waitFor(() -> weatherTab(main).rootView.findViewById(R.id.weather_location) != null);
        assertEquals("Chicago, Illinois", ((TextView) weatherTab(main).rootView.findViewById(R.id.weather_location)).getText().toString());
    }

    @Test
    public void aRestoredTabListsTheNewsOfALaterRefresh() {
        server.failPath("/rss/headlines/section/topic/SPORTS", 503);
        AppHost.firstRun(false, "us", null);
        AppHost.settle();
        ActivityController<MainActivity> controller = AppHost.startMain(null);
        // Opening the Sports page here makes its fragment exist, so recreate restores it from
        // saved state rather than making it on first view.
        tab(controller.get(), "sports");
        // as a rotation would: the screen is made again and its tabs are restored, not made anew
        MainActivity main = controller.recreate().get();
        AppHost.idle();
        // The tab is still empty after the restore, since Sports answered 503. The later refresh
        // must reach this restored fragment for rows to appear.
        assertTrue(rows(tab(main, "sports")).isEmpty());

        server.clearFailures();
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        AppHost.waitFor(() -> !rows(tab(main, "sports")).isEmpty());
    }

    @Test
    public void commandIntentsOpenOnTheirTabAndTheLastPageIsKept() {
        // The first activity ends on page 3, Nation, so the checks below show the command extra
        // winning over the page left open.
        MainActivity first = AppHost.firstRun(false, "us", null);
        first.pager.setCurrentItem(3);
        AppHost.idle();

        Intent showSports = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.evrifen.naw.intent.command.SHOW_NEWS", "sports");
        ActivityController<MainActivity> controller = AppHost.startMain(showSports);
        MainActivity main = controller.get();
        // 8 is Sports in the first-run order, and that page is also written to lastPage at once.
        assertEquals(8, main.pager.getCurrentItem());
        assertEquals(8, main.settings.prefs.getInt("lastPage", -1));

        // SHOW_WEATHER, delivered to the running activity through newIntent, moves it to page 0.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("com.evrifen.naw.intent.command.SHOW_WEATHER", true));
        AppHost.idle();
        assertEquals(0, main.pager.getCurrentItem());

        // Page 5, Science, is saved to lastPage when the activity is paused and stopped, and a
        // later start with no intent opens on it.
        main.pager.setCurrentItem(5);
        controller.pause().stop();
        assertEquals(5, main.settings.prefs.getInt("lastPage", -1));
        MainActivity again = AppHost.startMain(null).get();
        assertEquals(5, again.pager.getCurrentItem());
    }

    /**
     * Builds a connected NetworkInfo of the given type and sets its roaming flag by reflection. It
     * then installs it as the active network on the ConnectivityManager shadow, which the refresh
     * rules read.
     */
    static void network(int type, boolean roaming) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.callInstanceMethod(info, "setRoaming", ReflectionHelpers.ClassParameter.from(boolean.class, roaming));
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
    }

    /** The tab's fragment, once the user has moved the pager to it. */
    static NewsFeedFragment tab(MainActivity main, String name) {
        // getPositionByTag maps a feed tag such as "sports" to its page, and moving there makes
        // the pager create the fragment. The loop then finds it by feedTag, keeping the last match
        // and returning null when none matches.
        main.pager.setCurrentItem(main.pagerAdapter.getPositionByTag(name));
        AppHost.idle();
        NewsFeedFragment found = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NewsFeedFragment && ((NewsFeedFragment) fragment).feedTag.equals(name)) {
                found = (NewsFeedFragment) fragment;
            }
        }
        return found;
    }

    /**
     * Only a WeatherFragment that has a view counts, so a fragment whose view is not made yet is
     * skipped.
     */
    static WeatherFragment weatherTab(MainActivity main) {
        main.pager.setCurrentItem(0);
        AppHost.idle();
        WeatherFragment found = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WeatherFragment && fragment.getView() != null) {
                found = (WeatherFragment) fragment;
            }
        }
        return found;
    }

    /** Each row of the tab's list as "title | info". */
    static List<String> rows(NewsFeedFragment tab) {
        List<String> rows = new ArrayList<>();
        // A missing tab, or one with no adapter yet, gives an empty list, so waitFor conditions
        // can call this before the tab is filled.
        if (tab == null || tab.getListAdapter() == null) {
            return rows;
        }
        for (int i = 0; i < tab.getListAdapter().getCount(); i++) {
            // Each row is rendered with convertView null, so a fresh view is made per position,
            // e.g. "Storm system expected ... | news.globewire.example - 35 minutes ago".
            View row = tab.getListAdapter().getView(i, null, tab.getListView());
            rows.add(((TextView) row.findViewById(R.id.news_list_item_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.news_list_item_info)).getText());
        }
        return rows;
    }

    /**
     * Gives the page titles in pager order, e.g. "Weather" at 0 and a custom topic after the nine
     * built-in ones.
     */
    static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < main.pagerAdapter.getCount(); i++) {
            titles.add(main.pagerAdapter.getPageTitle(i).toString());
        }
        return titles;
    }
}
