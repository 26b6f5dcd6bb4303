/*
 * Converts a named location with string coordinates to and from a JSON object with the keys name,
 * latitude and longitude. Both directions catch JSONException, log it and print the stack trace
 * instead of throwing, so callers must check the result.
 */
package app.weather.model2;

public class UserLocation {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(UserLocation.class);

    public String name;
    public String latitude;
    public String longitude;

    /**
     * Returns an empty string for null input but null if building the JSON fails, so the two cases
     * can be told apart.
     */
    public static String toJson(final UserLocation p) {
        if (p == null) {
            return "";
        }

        String jsonStr = null;

        try {
            final org.json.JSONObject json = new org.json.JSONObject();
            // org.json's put removes a key whose value is null, so a null field is absent from the
            // output, and fromJson on that text then returns null.
            json.put("name", p.name);
            json.put("latitude", p.latitude);
            json.put("longitude", p.longitude);

            jsonStr = json.toString();
        }
        catch (final org.json.JSONException e) {
            LOG.error(new StringBuilder("JSONException caught: ").append(e.getMessage()).toString());
            e.printStackTrace();
        }

        return jsonStr;
    }

    @Override
    public String toString() {
        return new StringBuilder("UserLocation[name={")
                .append(name)
                .append("},latitude=")
                .append(latitude)
                .append(",longitude=")
                .append(longitude)
                .append("]")
                .toString();
    }

    /**
     * Returns null for null or empty text, for malformed JSON and for any missing key, since
     * getString throws JSONException in those cases. A partly filled object is discarded rather
     * than returned.
     */
    public static UserLocation fromJson(final String jsonStr) {
        UserLocation userLocation = null;
        if ((jsonStr != null) && (!jsonStr.isEmpty())) {
            try {
                final org.json.JSONObject rootObj = new org.json.JSONObject(jsonStr);

                userLocation = new UserLocation();
                userLocation.name = rootObj.getString("name");
                userLocation.latitude = rootObj.getString("latitude");
                userLocation.longitude = rootObj.getString("longitude");
            }
            catch (final org.json.JSONException e) {
                LOG.error(new StringBuilder("JSONException caught: ").append(e.getMessage()).toString());
                e.printStackTrace();
                userLocation = null;
            }
        }

        return userLocation;
    }
}
