/*
 * Drives MainActivity through the first-run chain with AppHost, one test per branch: a cancelled
 * or denied location prompt, EULA disagreement and agreement, edition pick and cancel, unpaid and
 * paid billing, and the theme list. Each test starts as a fresh process with a local server whose
 * origin is written into the preferences. Assertions read stored preferences, activities started
 * for a result, and the latest dialog.
 */
package com.evrifen.naw.view.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

import app.base.core.ui.main.billing.IabHelper;
import app.base.core.ui.main.billing.Purchase;
import app.news.feed.NewsFeedManager.NewsSection;
import app.news.feed2.SettingsManager;
import app.ui.dialog.ThemeDialog;
import app.ui.settings.ThemeManager;

import com.evrifen.android.nawnry.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

// The first-run chain as a user walks it: location prompt, EULA, news edition, billing with ads
// and consent, theme.
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    StandInServer server;

    @Before
    public void setUp() {
        AppHost.newProcess();
        server = AppHost.server();
    }

    @After
    public void tearDown() {
        // The owned purchase is set through a static call, so it is cleared for the next test.
        IabHelper.setTestOwnedPurchase(null);
        // Background work finishes before the server stops, so no late fetch runs against a
        // stopped server or spills into the next test.
        AppHost.settle();
        server.stop();
    }

    private static String title(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getTitle().toString();
    }

    @Test
    public void cancelledLocationPromptAsksAndADenialGoesOnToTheEula() {
        // Cancelling the location prompt still leads to a permission request with code 1; the
        // denial then stores geolocation as off but decided, and the EULA follows. Each getBoolean
        // default is the opposite of the expected value, so an unwritten key fails.
        MainActivity main = AppHost.startMain(null).get();
        AppHost.latestDialog().cancel();
        AppHost.idle();
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);

        AppHost.answerPermission(main, false);

        assertFalse(main.getSettings().prefs.getBoolean("useGeoLocation", true));
        assertTrue(main.getSettings().prefs.getBoolean("isGeoLocationSet", false));
        assertEquals(main.getString(R.string.eula_dialog_title), title(AppHost.latestDialog()));
    }

    @Test
    public void eulaDisagreeFinishesAndFeedsStayCleared() {
        // Feeds stored before the start are already empty once MainActivity is set up, before the
        // EULA is answered.
        SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
        settings.setSelectedFeeds(NewsSection.getPaths());
        MainActivity main = AppHost.startMain(null).get();
        assertTrue(settings.getSelectedFeeds().isEmpty());
        AppHost.click(AppHost.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        AppHost.answerPermission(main, true);

        // The negative button is the disagree choice: the activity finishes and acceptedEulaMD5
        // stays unset.
        AppHost.click(AppHost.latestDialog(), DialogInterface.BUTTON_NEGATIVE);

        assertTrue(main.isFinishing());
        assertEquals("", settings.prefs.getString("acceptedEulaMD5", ""));
    }

    @Test
    public void agreedEulaIsStoredAndNotAskedAgain() {
        // A null theme keeps the current one; firstRun returns the relaunched activity if the
        // chain finished the first.
        MainActivity first = AppHost.firstRun(true, "us", null);
        assertEquals(NawApplication.getEulaHash(first), first.getSettings().prefs.getString("acceptedEulaMD5", ""));

        // The next start goes past the EULA and the stored edition to billing, ads and consent.
        MainActivity next = AppHost.startMain(null).get();
        assertEquals(ConsentActivity.class.getName(),
                shadowOf(next).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void editionPickIsStoredAtOnceAndCancelRestoresItThenSetsUpTheFeeds() {
        MainActivity main = AppHost.toEditions(true);
        SettingsManager settings = main.getSettings();
        String before = settings.getNewsEdition();
        Dialog editions = AppHost.latestDialog();
        assertEquals(main.getString(R.string.preferences_newsEdition_title), title(editions));

        // Position 0 is ar_me, stored as soon as it is tapped; the cancel restores the earlier
        // edition yet still selects every section path and creates billing.
        AppHost.pick(editions, 0);
        assertEquals("ar_me", settings.getNewsEdition());
        editions.cancel();
        AppHost.idle();

        assertEquals(before, settings.getNewsEdition());
        assertEquals(NewsSection.getPaths(), settings.getSelectedFeeds());
        assertNotNull(NawApplication.instance.getBilling());
    }

    @Test
    public void unpaidBillingShowsAdsAndConsentThenTheThemeList() {
        MainActivity main = AppHost.toEditions(true);
        // Confirming the edition goes on to billing; with no purchase the ad view exists and
        // consent starts with code 1234 and SKIP set.
        AppHost.click(AppHost.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.IntentForResult consent = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(1234, consent.requestCode);
        assertTrue(consent.intent.getBooleanExtra("SKIP", false));
        assertNotNull(main.adView);
        assertFalse(NawApplication.hasPurchase());

        // Returning the consent result brings up the theme list, recognised by its ThemeAdapter.
        AppHost.finishStartedForResult(main);

        ListView themes = ((androidx.appcompat.app.AlertDialog) AppHost.latestDialog()).getListView();
        assertTrue(themes.getAdapter() instanceof ThemeDialog.ThemeAdapter);
    }

    @Test
    public void ownedPurchaseSkipsTheAdAndRemovesTheUpgradeItem() throws Exception {
        String data = "{\"productId\":\"remove_ads\"}";
        // The owned purchase is set before MainActivity starts, so billing sees it when the
        // edition is confirmed.
        IabHelper.setTestOwnedPurchase(new Purchase(IabHelper.ITEM_TYPE_INAPP, data, "signature"));
        MainActivity main = AppHost.toEditions(true);

        AppHost.click(AppHost.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertTrue(NawApplication.hasPurchase());
        assertNull(main.adView);
        // Every activity started for a result is drained, and none may carry the consent code
        // 1234.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(1234, started.requestCode);
        }
        assertNull(main.menu.findItem(R.id.menu_upgrade));
        assertEquals(data, main.getSettings().getPurchaseInfo());
    }

    /**
     * Resolves android:background from the theme's style, giving 0 when the style does not set it.
     */
    private static int background(android.content.Context context, ThemeManager.Theme theme) {
        android.content.res.TypedArray a = context.obtainStyledAttributes(theme.styleRes, new int[]{android.R.attr.background});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    @Test
    public void pickedThemeShowsOnTheMainScreen() {
        MainActivity main = AppHost.firstRun(true, "us", "LIGHT");

        assertEquals(ThemeManager.Theme.LIGHT, ThemeManager.current);
        assertEquals("LIGHT", main.getSettings().getThemeName());
        assertFalse(main.getSettings().prefs.getBoolean("themeAsk", true));
        TypedValue shown = new TypedValue();
        main.getTheme().resolveAttribute(android.R.attr.background, shown, true);
        // The second check keeps the first meaningful, since LIGHT and DARK must not share a
        // colour.
        assertEquals(background(main, ThemeManager.Theme.LIGHT), shown.data);
        assertNotEquals(background(main, ThemeManager.Theme.DARK), shown.data);
    }

    @Test
    public void themeListPreviewsEachThemeAndACancelKeepsTheTheme() {
        MainActivity main = AppHost.toEditions(true);
        AppHost.click(AppHost.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        AppHost.finishStartedForResult(main);
        Dialog themes = AppHost.latestDialog();
        ListView list = ((androidx.appcompat.app.AlertDialog) themes).getListView();
        // 8 themes, each row at its enum ordinal previewing that theme's background.
        assertEquals(8, list.getAdapter().getCount());
        View light = list.getAdapter().getView(ThemeManager.Theme.LIGHT.ordinal(), null, list);
        assertEquals(background(main, ThemeManager.Theme.LIGHT), ((ColorDrawable) light.getBackground()).getColor());

        // Cancelling keeps DARK without relaunching, yet themeAsk is still cleared, so the
        // question counts as answered.
        themes.cancel();
        AppHost.idle();

        assertFalse(main.isFinishing());
        assertEquals(ThemeManager.Theme.DARK, ThemeManager.current);
        assertFalse(main.getSettings().prefs.getBoolean("themeAsk", true));
    }
}
