package app.news.core;

import app.auth.model.Credentials;
import app.weather.model.Category;
import app.weather.model.CityLocation;
import app.weather.model2.Observation;
import app.weather.model2.Place;

import java.util.Collection;
import java.util.List;

/**
 * The app's settings as the rest of the app sees them; SettingsManager implements it.
 */
public interface AppComponent {

  /**
   * The settings whose changes are announced to PreferenceListeners. Listeners may test the
   * ordinal, so the declaration order matters.
   */
  enum PreferenceKey {
    NEWS_EDITION,
    SELECTED_FEEDS,
    WEATHER_CONVERSION,
    NEWS_FILTER,
    SHOW_REFRESH_TIME_ON_TAB,
    NEWS_ARTICLE_COUNT,
    DISPLAY_IMAGES,
    WEATHER_USER_LOCATION
  }

  /**
   * The store the app was installed from.
   */
  enum AppInfo {
    UNKNOWN(null, null),
    PLAY_STORE("com.android.vending", "market://details?id=com.evrifen.android.nawnry");

    public final String installer;
    public final String storeUrl;

    AppInfo(String installer, String storeUrl) {
      this.installer = installer;
      this.storeUrl = storeUrl;
    }
  }

  interface PreferenceListener {
    void onPreferenceChanged(AppComponent settings, PreferenceKey key);
  }

  interface LocationCallback {
    void onLocationResult(Place place, Observation observation);
  }

  AppInfo getInstallerSource();

  String getInstallationId();

  long getLastRefreshMs();

  int getNewsArticleCount();

  List<Category> getNewsFilterSources();

  String getPurchaseInfo();

  int getRefreshInterval();

  int getSeenChangeLog();

  List<String> getSelectedFeeds();

  boolean isUpdateWiFiOnly();

  void dispatchLocationUpdate(LocationCallback type);

  Category addNewsFilterSource(String source);

  void removeNewsFilterSource(long id);

  void setSelectedFeeds(Collection<String> selectedFeeds);

  CityLocation addCustomTopic(String newCity);

  List<CityLocation> getCustomTopics();

  void removeCustomTopic(long id);

  Credentials getBackupAccount();
}
