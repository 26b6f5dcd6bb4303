/*
 * Each test starts a fresh AppHost process, gets the local server and a main activity that has
 * passed the first run. It then opens one screen and checks its views, dialogs or outgoing intents
 * through Robolectric shadows. Most screens come through open, which clicks a menu item and builds
 * the activity from the intent the main activity fired. tearDown settles pending work before the
 * server is stopped.
 */
package com.evrifen.naw.view.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.billing.BillingHelper;
import app.ui.settings.ThemeManager;

import com.evrifen.android.nawnry.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

// The screens reached from the main screen's menu and the settings: Upgrade, About, bug report,
// changelog.
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    StandInServer server;
    MainActivity main;

    @Before
    public void setUp() {
        AppHost.newProcess();
        server = AppHost.server();
        // Answers the first-run dialogs with true (grant) and edition "us", with no theme given.
        main = AppHost.firstRun(true, "us", null);
    }

    @After
    public void tearDown() {
        // Settling first lets background work finish while the server still answers, before it is
        // stopped.
        AppHost.settle();
        server.stop();
    }

    /**
     * Under Robolectric a menu click only records the start request. The started intent is taken
     * from the shadow and built into a real activity, which setup carries through create, start
     * and resume. idle then runs the tasks its start posted.
     */
    private <T extends Activity> T open(int menuItem, Class<T> type) {
        shadowOf(main).clickMenuItem(menuItem);
        T activity = Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().get();
        AppHost.idle();
        return activity;
    }

    @Test
    public void upgradeIsUnavailableAndAForgedPurchaseIsRefused() {
        UpgradeActivity upgrade = open(R.id.menu_upgrade, UpgradeActivity.class);

        upgrade.buyButton.performClick();
        AlertDialog unavailable = (AlertDialog) AppHost.latestDialog();
        assertEquals(main.getString(R.string.upgrade_unavailable_title), shadowOf(unavailable).getTitle().toString());

        // A purchase result as the billing flow would deliver it: response code 0, purchase data
        // for the remove_ads product and a signature. The test expects it to be refused, so
        // hasPurchase stays false.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"remove_ads\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        upgrade.onActivityResult(BillingHelper.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, result);
        AppHost.idle();
        assertFalse(NawApplication.hasPurchase());

        // The positive button of the unavailable dialog closes the whole Upgrade screen.
        AppHost.click(unavailable, DialogInterface.BUTTON_POSITIVE);
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndTheLegalTextInTheThemeColours() {
        AboutActivity about = open(R.id.menu_about, AboutActivity.class);

        // The expected text is the formatted about_version string for "1.0", followed by " / 1".
        assertEquals(about.getString(R.string.about_version, "1.0") + " / 1",
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        String legal = shadowOf((WebView) about.findViewById(R.id.about_legal_text)).getLastLoadDataWithBaseURL().data;
        assertTrue(legal.contains(about.getString(R.string.copyright)));
        assertTrue(legal.contains(about.getString(R.string.about_third_party_licensing)));
        assertTrue(legal.contains(about.getString(R.string.about_special_thanks)));
        assertFalse(legal.matches("(?s).*\\{\\w+}.*"));
        // Masking with 0xFFFFFF drops the alpha byte, and %06X prints six uppercase hex digits.
        // For example, 0xFF212121 becomes "color: #212121".
        assertTrue(legal.contains(String.format("color: #%06X",
                0xFFFFFF & ThemeManager.getColor(ThemeManager.ThemeColorAttr.TEXT_PRIMARY))));

        about.findViewById(R.id.about_ok).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void aRestartAfterAnotherScreenRelaunchesTheMainScreen() {
        // About is opened first, so the restart arrives while another screen has been started on
        // top of main.
        open(R.id.menu_about, AboutActivity.class);

        // A restart command finishes this instance and starts a new MainActivity.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("com.evrifen.naw.intent.command.RESTART", true));
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bugReportStartsAnEmailChooser() {
        // The bug report starts a chooser rather than an activity of the app, so open is not used
        // here.
        shadowOf(main).clickMenuItem(R.id.menu_bug_report);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"bugs@newsapp.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bug Report 1", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("--- DEVICE INFO ---"));
        // The body begins with the device info block and ends with the suggestion text and a blank
        // line.
        assertTrue(text.endsWith(main.getString(R.string.email_suggestion) + "\n\n"));
    }

    @Test
    public void changelogFromTheSettingsListsEverySectionAndOkStoresTheVersion() {
        PreferencesActivity settings = open(R.id.menu_settings, PreferencesActivity.class);

        settings.findPreference("showChangelog").performClick(settings.getPreferenceScreen());
        AlertDialog changelog = (AlertDialog) AppHost.latestDialog();

        assertEquals(main.getString(R.string.changelog_dialog_title), shadowOf(changelog).getTitle().toString());
        // The dialog's view is a ScrollView whose first child holds one TextView per line. Each
        // section starts with its title, and each item is prefixed with "\t•".
        LinearLayout lines = (LinearLayout) ((ScrollView) shadowOf(changelog).getView()).getChildAt(0);
        // The newest section (218) comes first and the oldest (131) last, so the final line is the
        // oldest section's last item.
        assertEquals(main.getString(R.string.changelogTitle_218), ((TextView) lines.getChildAt(0)).getText().toString());
        assertEquals("\t•" + main.getResources().getStringArray(R.array.changelog_218)[0],
                ((TextView) lines.getChildAt(1)).getText().toString());
        String[] oldest = main.getResources().getStringArray(R.array.changelog_131);
        assertEquals("\t•" + oldest[oldest.length - 1],
                ((TextView) lines.getChildAt(lines.getChildCount() - 1)).getText().toString());

        AppHost.click(changelog, DialogInterface.BUTTON_POSITIVE);
        // OK records the seen changelog; the test expects 1 afterwards.
        assertEquals(1, settings.controller.getSeenChangeLog());
    }
}
