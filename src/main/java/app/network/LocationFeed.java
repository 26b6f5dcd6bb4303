package app.network;

import app.news.feed2.SettingsManager;
import app.weather.model2.UserLocation;
import app.weather.net.HttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Place search by name against the weather API's city search.
 */
public class LocationFeed {
    public static final Logger LOG = LoggerFactory.getLogger(LocationFeed.class);

    /** The weather API's city search; {query} is replaced by the URL-encoded place name. */
    public static final String FIND_URL =
            "http://api.openweathermap.org/data/2.5/find?q={query}&appid=YOUR_OPENWEATHERMAP_APP_ID";

    /**
     * Returns the places matching the name, in the API's order, each named "City, CC" with its
     * coordinates as strings. A failed call or a status other than 2xx throws IOException; a reply
     * that does not parse throws JSONException.
     */
    public static List<UserLocation> retrieveFeed(String placeName) throws IOException, JSONException {
        LOG.trace("retrieveFeed(" + placeName + ")");
        String findUrl = SettingsManager.toServerUrl(FIND_URL).replace("{query}", URLEncoder.encode(placeName, "UTF-8"));

        String body;
        HttpURLConnection connection = (HttpURLConnection) new URL(findUrl).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("GET");
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Place search answered " + status);
            }
            body = HttpClient.readStream(new BufferedInputStream(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
        LOG.debug("Place search responseBody[" + body + "]");

        List<UserLocation> locations = new ArrayList<>();
        JSONArray list = new JSONObject(body).getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject place = list.getJSONObject(i);
            JSONObject coord = place.getJSONObject("coord");
            JSONObject sys = place.optJSONObject("sys");
            String country = sys == null ? "" : sys.optString("country", "");

            UserLocation location = new UserLocation();
            location.name = country.isEmpty() ? place.getString("name") : place.getString("name") + ", " + country;
            location.latitude = Double.toString(coord.getDouble("lat"));
            location.longitude = Double.toString(coord.getDouble("lon"));
            locations.add(location);
        }
        return locations;
    }
}
