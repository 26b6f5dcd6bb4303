/*
 * Converts an email and password pair to and from a two-key JSON object with org.json, logging any
 * JSONException instead of throwing it.
 */
package app.auth.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class Credentials {

    public static final Logger LOG = LoggerFactory.getLogger(Credentials.class);

    public String email;
    public String password;

    public Credentials() {}

    public Credentials(String email, String password) {
        this.email = email;
        this.password = password;
    }

    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";

    /**
     * Returns null for a null or empty string, and also when parsing fails or either key is
     * absent, because getString throws JSONException for a missing key; callers must check the
     * result for null.
     */
    public static Credentials fromJson(String json) {
        Credentials credentials = null;

        if (json != null && !json.isEmpty()) {
            try {
                JSONObject object = new JSONObject(json);
                credentials = new Credentials(
                        object.getString(KEY_EMAIL),
                        object.getString(KEY_PASSWORD)
                );
            } catch (JSONException e) {
                LOG.error("JSONException caught: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return credentials;
    }

    /**
     * A null argument gives an empty string, but a JSONException while building leaves json at
     * null, so the two failure outputs differ.
     */
    public static String toJson(Credentials credentials) {
        if (credentials == null) return "";

        String json = null;
        try {
            JSONObject object = new JSONObject();
            object.put(KEY_EMAIL, credentials.email);
            object.put(KEY_PASSWORD, credentials.password);
            json = object.toString();
        } catch (JSONException e) {
            LOG.error("JSONException caught: " + e.getMessage());
            e.printStackTrace();
        }
        return json;
    }
}
