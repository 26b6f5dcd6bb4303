/*
 * Each test starts a fresh process and server, builds PreferencesActivity and takes its backup
 * account preference. A separate SettingsManager on the application context reads what the screen
 * stored. Helpers drive the screen: open picks register or login mode, submit fills the fields and
 * presses OK, click performs a preference click, and result returns the message of a backup or
 * restore outcome. Steps that reach the server are awaited with AppHost.waitFor.
 */
package com.evrifen.naw.view.android.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.auth.model.Credentials;
import app.news.feed2.SettingsManager;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.AppHost;
import com.evrifen.naw.view.android.PreferencesActivity;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

// The backup account entry (register, log in, log out) and backup and restore of the settings,
// against the stand-in account server.
@RunWith(RobolectricTestRunner.class)
public class BackupAccountTest {

    StandInServer server;
    SettingsManager settings;
    PreferencesActivity screen;
    BackupAccountPreference account;

    @Before
    public void start() {
        AppHost.newProcess();
        server = AppHost.server();
        // This second SettingsManager is how the test checks the stored account and settings that
        // the screen writes.
        settings = new SettingsManager(RuntimeEnvironment.getApplication());
        screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        account = (BackupAccountPreference) screen.findPreference("setupBackupAccount");
    }

    @After
    public void stop() {
        AppHost.settle();
        server.stop();
    }

    @Test
    public void registerChecksTheFormThenStoresTheAccountAndLoginAndLogoutFollow() throws Exception {
        AlertDialog dialog = open(true);
        // Each invalid form shows a toast and leaves the dialog open, so the same dialog is
        // reused. The checks run in this order: empty fields, mismatched passwords, bad password,
        // bad email.
        submit(dialog, "", "", "");
        assertEquals(screen.getString(R.string.setup_account_error_empty_fields), ShadowToast.getTextOfLatestToast());
        submit(dialog, "ann@example.com", "password1", "password2");
        assertEquals(screen.getString(R.string.setup_account_register_error_passwords_mismatch), ShadowToast.getTextOfLatestToast());
        submit(dialog, "ann@example.com", "short", "short");
        assertEquals(screen.getString(R.string.setup_account_register_error_bad_password), ShadowToast.getTextOfLatestToast());
        submit(dialog, "ann.example.com", "password1", "password1");
        assertEquals(screen.getString(R.string.setup_account_register_error_bad_email), ShadowToast.getTextOfLatestToast());
        // Without an account, the backup entry stays disabled.
        assertFalse(screen.findPreference("backupSettings").isEnabled());

        submit(dialog, "ann@example.com", "password1", "password1");
        // Registering goes to the server, so the wait lasts until the dialog closes.
        AppHost.waitFor(() -> !dialog.isShowing());
        Credentials stored = settings.getBackupAccount();
        assertEquals("ann@example.com", stored.email);
        // The password is stored as its SHA-1 digest in lowercase hex, computed here by sha1.
        assertEquals(sha1("password1"), stored.password);
        assertTrue(screen.findPreference("backupSettings").isEnabled());
        assertTrue(screen.findPreference("restoreSettings").isEnabled());

        // Clicking the entry while an account is stored logs out. This clears the account and
        // disables backup again.
        click("setupBackupAccount");
        assertNull(settings.getBackupAccount());
        assertFalse(screen.findPreference("backupSettings").isEnabled());

        AlertDialog login = open(false);
        submit(login, "ann@example.com", "password2", null);
        // A failed login keeps the dialog open and stores no account.
        AppHost.waitFor(() -> "Login unsuccessful. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isShowing());
        assertNull(settings.getBackupAccount());
    }

    @Test
    public void restoreBringsBackTheBackedUpSettingsAndAFailingServerSaysSo() {
        AlertDialog dialog = open(true);
        submit(dialog, "bob@example.com", "password1", "password1");
        AppHost.waitFor(() -> settings.getBackupAccount() != null);
        // commit writes the values synchronously, so the backup taken next includes them.
        settings.prefs.edit().putString("refreshInterval", "60").putBoolean("useBuiltIn", true).commit();
        settings.addCustomTopic("comets");

        assertEquals(screen.getString(R.string.settings_backed_up_message), result("backupSettings"));

        settings.prefs.edit().putString("refreshInterval", "720").putBoolean("useBuiltIn", false).commit();
        // Removing the only custom topic leaves the list empty. The wait after restore ends once
        // the topic is back.
        settings.removeCustomTopic(settings.getCustomTopics().get(0).cityId);
        assertEquals(screen.getString(R.string.settings_restored_message), result("restoreSettings"));
        AppHost.waitFor(() -> !settings.getCustomTopics().isEmpty());
        assertEquals(60, settings.getRefreshInterval());
        assertTrue(settings.prefs.getBoolean("useBuiltIn", false));
        assertEquals("comets", settings.getCustomTopics().get(0).name);

        // With the account paths failing with status 500, both entries must report failure.
        server.failPath("/v2/account/", 500);
        assertEquals(screen.getString(R.string.settings_backed_up_failed), result("backupSettings"));
        assertEquals(screen.getString(R.string.settings_restored_failed), result("restoreSettings"));
    }

    /** Opens the account dialog in register or login mode. */
    AlertDialog open(boolean register) {
        click("setupBackupAccount");
        AlertDialog dialog = (AlertDialog) account.getDialog();
        // The radio button switches the one dialog between register mode and login mode.
        dialog.findViewById(register ? R.id.radioRegister : R.id.radioLogin).performClick();
        return dialog;
    }

    void submit(AlertDialog dialog, String email, String password, String confirm) {
        account.emailField.setText(email);
        account.passwordField.setText(password);
        // A null confirm leaves the confirm field as it is, which suits login mode.
        if (confirm != null) {
            account.confirmPasswordField.setText(confirm);
        }
        // The positive button is clicked through getButton, so validation runs and the dialog can
        // stay open after an error.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    void click(String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        AppHost.idle();
    }

    /** Clicks the entry and returns the message of the result dialog its background task shows. */
    String result(String key) {
        // The current latest dialog is remembered so that a dialog left from an earlier call is
        // not taken as the result.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(key);
        // ProgressDialog is a subclass of AlertDialog, so the progress dialog shown while the task
        // runs is skipped until the result dialog replaces it.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(result).getMessage().toString();
        AppHost.click(result, DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    static String sha1(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
        // BigInteger drops leading zero digits, so %040x pads back to 40 hex digits, the width of
        // a 20-byte SHA-1 digest. For example, a digest starting with byte 0x0a would otherwise
        // print only 39 digits.
        return String.format("%040x", new BigInteger(1, digest));
    }
}
