package app.network;

import android.content.Context;
import android.os.AsyncTask;

import app.auth.model.Credentials;
import app.news.feed2.SettingsManager;
import app.news.feed2.Sha1Hasher;
import app.news.weather.NewsWeatherService;
import app.weather.net.HttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to the app's account server: registering and logging in a backup account, and backing
 * the settings up to it or restoring them from it. Every call is a form POST answered with JSON.
 * Passwords travel as their SHA-1 hex, the form the backup account is stored in.
 */
public class PreferencesSync {
    public static final Logger LOG = LoggerFactory.getLogger(PreferencesSync.class);

    /** The account server; each call POSTs to this plus its action name. */
    public static final String ACCOUNT_URL = "https://api.naw.example/v2/account/";

    /**
     * POSTs the parameters form-encoded to the action and returns the JSON reply, or null when the
     * call fails, the status is not 2xx or the reply is not JSON.
     */
    public static JSONObject post(String action, Map<String, String> params) {
        HttpClient.HttpRequest httpRequest = new HttpClient().new HttpRequest();
        HttpClient.HttpResponse httpResponse = new HttpClient().new HttpResponse();
        try {
            httpRequest.url = SettingsManager.toServerUrl(ACCOUNT_URL + action);
            Map<String, String> properties = new HashMap<>();
            properties.put("Content-Type", "application/x-www-form-urlencoded");
            httpRequest.properties = properties;
            httpRequest.body = NewsWeatherService.buildSignedQuery(params, properties);

            HttpClient.send(httpRequest, httpResponse);
        } catch (IOException e) {
            LOG.warn("Problem calling the account server [" + action + "]", e);
            return null;
        }

        if (httpResponse.statusCode < 200 || httpResponse.statusCode >= 300 || httpResponse.body == null) {
            LOG.warn("Account server [" + action + "] answered " + httpResponse.statusCode);
            return null;
        }
        try {
            return new JSONObject(httpResponse.body);
        } catch (JSONException e) {
            LOG.error("JSONException caught: " + e.getMessage());
            return null;
        }
    }

    /** The email and the password hash every call sends. */
    public static Map<String, String> accountParams(String email, String passwordHash) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", passwordHash);
        return params;
    }

    /** Checks the entered email and password; the result is the reply's success flag. */
    public static class LoginTask extends AsyncTask<Credentials, Void, Boolean> {
        public interface LoginListener {
            void onLoginStarted();

            void onLoginResult(boolean success);
        }

        public final LoginListener listener;

        public LoginTask(LoginListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPreExecute() {
            listener.onLoginStarted();
        }

        @Override
        public Boolean doInBackground(Credentials... credentials) {
            LOG.trace("LoginTask.doInBackground()");
            JSONObject reply = post("login",
                    accountParams(credentials[0].email, Sha1Hasher.sha1(credentials[0].password)));
            return reply != null && reply.optBoolean("success");
        }

        @Override
        public void onPostExecute(Boolean success) {
            listener.onLoginResult(success);
        }
    }

    /**
     * Creates an account for the entered email and password. The listener gets the reply as it
     * came, with "success" and, on failure, "status" (1 email taken, 2 bad email, 3 bad
     * password); null when there was no usable reply.
     */
    public static class RegisterTask extends AsyncTask<Credentials, Void, JSONObject> {
        public interface RegisterListener {
            void onRegisterStarted();

            void onRegisterResult(JSONObject jsonResponse);
        }

        public final RegisterListener listener;

        public RegisterTask(RegisterListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPreExecute() {
            listener.onRegisterStarted();
        }

        @Override
        public JSONObject doInBackground(Credentials... credentials) {
            LOG.trace("RegisterTask.doInBackground()");
            return post("register",
                    accountParams(credentials[0].email, Sha1Hasher.sha1(credentials[0].password)));
        }

        @Override
        public void onPostExecute(JSONObject jsonResponse) {
            listener.onRegisterResult(jsonResponse);
        }
    }

    /** Uploads the current settings (SettingsManager.toString) for the stored backup account. */
    public static class BackupTask extends AsyncTask<Void, Void, Boolean> {
        public interface BackupListener {
            void onStart();

            void onComplete(boolean outcome);
        }

        public final SettingsManager settings;
        public final BackupListener listener;

        public BackupTask(Context context, BackupListener listener) {
            this.settings = new SettingsManager(context);
            this.listener = listener;
        }

        @Override
        public void onPreExecute() {
            listener.onStart();
        }

        @Override
        public Boolean doInBackground(Void... nothing) {
            LOG.trace("BackupTask.doInBackground()");
            Credentials account = settings.getBackupAccount();
            String exported = settings.toString();
            if (account == null || exported == null) {
                return false;
            }
            // The stored password is already the hash.
            Map<String, String> params = accountParams(account.email, account.password);
            params.put("settings", exported);
            JSONObject reply = post("backup", params);
            return reply != null && reply.optBoolean("success");
        }

        @Override
        public void onPostExecute(Boolean outcome) {
            listener.onComplete(outcome);
        }
    }

    /** Downloads the settings backed up for the stored backup account and imports them. */
    public static class RestoreTask extends AsyncTask<Void, Void, Boolean> {
        public interface RestoreListener {
            void onStart();

            void onComplete(boolean outcome);
        }

        public final SettingsManager settings;
        public final RestoreListener listener;

        public RestoreTask(Context context, RestoreListener listener) {
            this.settings = new SettingsManager(context);
            this.listener = listener;
        }

        @Override
        public void onPreExecute() {
            listener.onStart();
        }

        @Override
        public Boolean doInBackground(Void... nothing) {
            LOG.trace("RestoreTask.doInBackground()");
            Credentials account = settings.getBackupAccount();
            if (account == null) {
                return false;
            }
            JSONObject reply = post("restore", accountParams(account.email, account.password));
            String backup = reply == null || !reply.optBoolean("success")
                    ? null : reply.optString("settings", null);
            if (backup == null) {
                return false;
            }
            settings.importSettings(backup);
            return true;
        }

        @Override
        public void onPostExecute(Boolean outcome) {
            listener.onComplete(outcome);
        }
    }
}
