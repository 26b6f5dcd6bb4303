/*
 * Wraps the app's default SharedPreferences, seeded from R.xml.preferences, plus the custom-topic
 * and filter DAOs, behind typed getters and setters. Registered listeners in callbacks learn of
 * changes by two routes: some setters notify them directly on the calling thread, and every
 * preference write also reaches onSharedPreferenceChanged, which queues notifyPreferenceChanged on
 * a single background thread to map the key to a PreferenceKey notifier. Adding a topic or filter
 * flips a boolean event key purely to trigger that second route. toString exports the settings as
 * JSON and importSettings applies the same shape back. dispatchLocationUpdate chooses between
 * device location, the stored user location, or an error observation.
 */
package app.news.feed2;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import app.news.core.AppComponent;
import app.ui.settings.ThemeManager;
import app.auth.model.Credentials;
import app.weather.cache.CustomTopicDao;
import app.weather.cache.FilterDao;
import app.location.LocationData;
import app.location.LocationProvider;
import app.news.feed.HttpStatus;
import app.news.feed.NewsFeedManager;
import app.news.feed.WeakListenerList;
import app.weather.model.Category;
import app.weather.model.CityLocation;
import app.weather.model2.Observation;
import app.weather.model2.UserLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.NawApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Centralizes access to settings
 */
public class SettingsManager implements AppComponent, SharedPreferences.OnSharedPreferenceChangeListener {

  public static final Logger LOG = LoggerFactory.getLogger(SettingsManager.class);
  /**
   * One worker thread shared by every instance, so queued notifications and filter removals run
   * strictly in submission order.
   */
  public static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(1);

  /**
   * Listeners that receive PreferenceListener.onPreferenceChanged; every visitor run over it casts
   * each entry to PreferenceListener.
   */
  public final WeakListenerList callbacks = new WeakListenerList();
  public final SharedPreferences prefs;
  public final Context context;
  /**
   * Gives the notifier classes and anonymous visitors a reference to this manager to pass as the
   * change source.
   */
  public final SettingsManager self = this;

  public final LocationProvider locationProvider;

  public SettingsManager(Context context) {
    this.context = context;

    // With readAgain false, the XML defaults are written only the first time, so values the user
    // has set are kept.
    PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // From here on each preference write also reaches onSharedPreferenceChanged and the notifier
    // dispatch.
    prefs.registerOnSharedPreferenceChangeListener(this);

    locationProvider = new LocationProvider(context);
  }



  public boolean isAutoRefreshEnabled() {

    return prefs.getBoolean("autoRefresh", true);
  }

  /**
   * Applies each key present in the JSON and skips absent ones, in the order below; a
   * JSONException stops the import at the failing key, leaving earlier keys applied, and is only
   * logged.
   */
  public void importSettings(String settings) {
    try {
      JSONObject jsonObject = new JSONObject(settings);
      if (jsonObject.has("useGeoLocation")) {
        setUseGeoLocation(jsonObject.getBoolean("useGeoLocation"));
      }
      if (jsonObject.has("userLocation")) {
        setUserLocation(UserLocation.fromJson(jsonObject.getString("userLocation")));
      }
      if (jsonObject.has("useMetricUnits")) {
        setUseMetricUnits(jsonObject.getBoolean("useMetricUnits"));
      }
      if (jsonObject.has("newsEdition")) {
        setNewsEdition(jsonObject.getString("newsEdition"));
      }
      if (jsonObject.has("displayImages")) {
        // Read for validation only; the value is not stored
        jsonObject.getBoolean("displayImages");
      }
      if (jsonObject.has("prefetchImages")) {
        boolean prefetchImages = jsonObject.getBoolean("prefetchImages");
        prefs.edit().putBoolean("prefetchImages", prefetchImages).apply();
      }
      if (jsonObject.has("autoRefresh")) {
        boolean autoRefresh = jsonObject.getBoolean("autoRefresh");
        prefs.edit().putBoolean("autoRefresh", autoRefresh).apply();
      }
      if (jsonObject.has("refreshInterval")) {
        int refreshInterval = jsonObject.getInt("refreshInterval");
        // Stored as a string because getRefreshInterval parses a string; an import of 120 becomes
        // "120".
        prefs.edit().putString("refreshInterval",Integer.toString(refreshInterval)).apply();
      }
      if (jsonObject.has("updateWiFiOnly")) {
        boolean updateWiFiOnly = jsonObject.getBoolean("updateWiFiOnly");
        prefs.edit().putBoolean("updateWiFiOnly", updateWiFiOnly).apply();
      }
      if (jsonObject.has("updateWhenRoaming")) {
        boolean updateWhenRoaming = jsonObject.getBoolean("updateWhenRoaming");
        prefs.edit().putBoolean("updateWhenRoaming", updateWhenRoaming).apply();
      }
      if (jsonObject.has("showRefreshNotifications")) {
        setShowRefreshNotifications(jsonObject.getBoolean("showRefreshNotifications"));
      }
      if (jsonObject.has("useBuiltIn")) {
        putBooleanPref("useBuiltIn", jsonObject.getBoolean("useBuiltIn"));
      }
      if (jsonObject.has("clearCookies")) {
        putBooleanPref("clearCookies", jsonObject.getBoolean("clearCookies"));
      }

      if (jsonObject.has("newsTopics_")) {
        JSONArray array = jsonObject.getJSONArray("newsTopics_");
        if (array != null) {
          // The list replaces the selection: every section flag is set false first, so an empty
          // array leaves no feed selected.
          clearSelectedFeeds();
          for (int i = 0; i < array.length(); i++) {
            String currentValue = array.getString(i);
            putBooleanPref("newsTopics_" + currentValue, true);
            // Fires once per imported entry, so three topics give three SELECTED_FEEDS
            // notifications on top of the one clearSelectedFeeds sends.
            callbacks.forEachLive(new NewsTopicsChangedNotifier(this));
          }
        }
      }
      if (jsonObject.has("customTopics")) {
        JSONArray array = jsonObject.getJSONArray("customTopics");
        if (array != null) {
          // All existing custom topics are deleted and re-added by name only, so any exported "id"
          // is ignored and the DAO assigns new ids.
          for (CityLocation cityLocation : getCustomTopics()) {
            removeCustomTopic(cityLocation.cityId);
          }
          for (int i = 0; i < array.length(); i++) {
            JSONObject currentCityLoc = array.getJSONObject(i);
            addCustomTopic(currentCityLoc.getString("name"));
          }
        }
      }
      if (jsonObject.has("newsFilterSources")) {
        JSONArray array = jsonObject.getJSONArray("newsFilterSources");
        if (array != null) {
          // Old filters are removed on the background thread while the adds below run now, each by
          // name, so new rows receive new ids.
          for (Category category : getNewsFilterSources()) {
            removeNewsFilterSource(category.id);
          }
          for (int i = 0; i < array.length(); i++) {
            JSONObject currentCityLoc = array.getJSONObject(i);
            addNewsFilterSource(currentCityLoc.getString("name"));
          }
        }
      }
    } catch (JSONException e) {
      LOG.error("JSONException caught: " + e.getMessage());
      e.printStackTrace();
    }
  }

  // Notifies the listeners that belong to the changed preference key
  public final void notifyPreferenceChanged(String key) {
    // Runs on the EXECUTOR thread when reached from onSharedPreferenceChanged; keys matching no
    // branch notify no one.
    if (key.startsWith("newsTopics_")) {
      LOG.info("Calling callback that the SELECTED_FEEDS changed (Key starts with NEWS_TOPICS)");
      callbacks.forEachLive(new SelectedFeedsNotifier(this));
    } else if (key.equals("nawAddCustomTopicEvent")) {
      LOG.info("Calling callback that the SELECTED_FEEDS changed (addCustomTopicButton)");
      callbacks.forEachLive(new CustomTopicAddedNotifier(this));
    } else if (key.startsWith("customTopicCheckbox_")) {
      LOG.info("Calling callback that the SELECTED_FEEDS changed (starts with CUSTOM_TOPIC_CHECKBOX_PREFIX)");
      callbacks.forEachLive(new CustomTopicCheckNotifier(this));
    } else if (key.equals("nawAddNewsFilterEvent")) {
      LOG.info("Calling callback that the FILTER changed (equals ADD_NEWS_FILTER_EVENT)");
      callbacks.forEachLive(new NewsFilterAddedNotifier(this));
    } else if (key.startsWith("newsFilterSourceCheckbox_")) {
      LOG.info("Calling callback that the FILTER changed (starts with NEWS_FILTER_CHECKBOX_PREFIX)");
      callbacks.forEachLive(new NewsFilterSourceNotifier(this));
    } else if (key.equals("useMetricUnits")) {
      LOG.info("Calling callback that the USE_METRIC_UNITS changed (equals USE_METRIC_UNITS)");
      callbacks.forEachLive(new MetricUnitsNotifier(this));
    } else if (key.equals("showRefreshTimeOnTab")) {
      callbacks.forEachLive(new RefreshTimeTabNotifier(this));
    } else if (key.equals("newsArticleCount")) {
      callbacks.forEachLive(new ArticleCountNotifier(this));
    } else if(key.equals("displayImages")) {
      callbacks.forEachLive(new DisplayImagesNotifier(this));
    } else if (key.equals("userLocation") || key.equals("useGeoLocation")) {
      callbacks.forEachLive(new WeatherLocationNotifier(this));
    } else if (key.equals("newsEdition")) {
      LOG.info("Calling callback that the NEWS_EDITION changed");
      callbacks.forEachLive(new NewsEditionNotifier(this));
    }
  }

  /**
   * Notifies NEWS_EDITION directly on the calling thread; the write also reaches
   * notifyPreferenceChanged, whose "newsEdition" branch sends a further notification.
   */
  public void setNewsEdition(String feed){
    LOG.info("setNewsEdition: setting to " +feed);
    prefs.edit().putString("newsEdition", feed).apply();
    callbacks.forEachLive(new WeakListenerList.ItemVisitor() {
      @Override
      public void visit(Object listener) {
        PreferenceListener pl = (PreferenceListener) listener;
        pl.onPreferenceChanged(self, PreferenceKey.NEWS_EDITION);
      }
    });
 }

  @Override
  public AppInfo getInstallerSource() {
    String installerPackage = null;

    try {
      installerPackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());
    } catch (Throwable th) {
      // ignore
    }

    if (installerPackage != null) {
      for (AppInfo app : AppInfo.values()) {
        if (installerPackage.equals(app.installer)) {
          return app;
        }
      }
      return AppInfo.UNKNOWN;
    }

    return AppInfo.UNKNOWN;
  }

  @Override
  public String getInstallationId() {

    String installId = prefs.getString("installationId", null);

    if (installId == null) {
      installId = UUID.randomUUID().toString();
      prefs.edit().putString("installationId", installId).apply();
    }

    return installId;
  }

  @Override
  public long getLastRefreshMs() {
    // -1 means no refresh time has been stored.
    return prefs.getLong("lastRefreshMS", -1);
  }

  @Override
  public int getNewsArticleCount() {
    String val = prefs.getString("newsArticleCount", "25");
    int toRet = 25;
    try {
      toRet = Integer.parseInt(val);
    } catch (NumberFormatException e) {
      LOG.warn("Problem converting [" + val + "] to a number", e);
    }
    return toRet;
  }

  public String getNewsEdition() {
    if (! hasNewsEdition()) {
      // With no edition stored, it is derived from the default locale and stored, which also
      // notifies listeners; "us" applies only if nothing is stored after that step.
      setNewsEdition(NewsFeedLocales.getFeedKey(Locale.getDefault()));
    }
    return prefs.getString("newsEdition", "us");
  }

  @Override
  public List<Category> getNewsFilterSources() {
    return FilterDao.getInstance(context).getAllFilters();
  }

  @Override
  public String getPurchaseInfo() {
    return prefs.getString("purchaseInfo", null);
  }

  @Override
  public int getRefreshInterval() {
    // Stored as a string, minutes judging by the 360 default; unlike getNewsArticleCount, a
    // non-numeric value throws NumberFormatException to the caller.
    return Integer.parseInt(prefs.getString("refreshInterval", "360"));
  }

  @Override
  public int getSeenChangeLog() {
    return prefs.getInt("seenChangeLog", -1);
  }

  @Override
  public List<String> getSelectedFeeds() {
    LOG.debug("getSelectedFeeds()");
    List<String> toRet = new ArrayList<>();
    for (NewsFeedManager.NewsSection section : NewsFeedManager.NewsSection.values()) {
      String paths = section.path;
      if (prefs.getBoolean("newsTopics_" + paths, false)) {
        LOG.debug("newsTopics_" + paths + " feed selected");
        toRet.add(paths);
      } else {
        LOG.debug("newsTopics_" + paths + " feed NOT selected");

      }
    }
    return toRet;
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
    LOG.debug("onSharedPreferenceChanged(" + sharedPreferences + "," + key + ")");
    EXECUTOR.submit(new Runnable() {
      @Override
      public void run() {
        // Lowers the priority of the pool's one shared thread, so it stays lowered for later tasks
        // too.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        handlePreferenceChange(self, sharedPreferences, key);
      }
    });
  }

  public static void handlePreferenceChange(SettingsManager self, SharedPreferences prefs, String key) {
    self.notifyPreferenceChanged(key);
  }

  public boolean isShowRefreshTimeOnTab() {
    return prefs.getBoolean("showRefreshTimeOnTab", false);
  }

  public String getThemeName() {
final String id =    prefs.getString("themeID", null);

    ThemeManager.Theme theme = ThemeManager.Theme.fromName(id);
    return theme.displayName;
  }

  public boolean isUpdateWhenRoaming() {
    return prefs.getBoolean("updateWhenRoaming", false);
  }

  @Override
  public boolean isUpdateWiFiOnly() {
    return prefs.getBoolean("updateWiFiOnly", false);
  }

  public boolean isUseGeoLocation() {
    // Below API 23 the location permission is granted at install, so only newer versions need the
    // runtime check.
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
    ) {
      //Need to explicitly do this in case they have allowed this setting previously and then revoked the location permission. Then the getBoolean later will use a true value as default
      if(prefs.getBoolean("useGeoLocation", true)) {
        // Storing false also notifies listeners of WEATHER_USER_LOCATION, so the revoked
        // permission propagates.
        setUseGeoLocation(false);
      }
      return false;
    }
    //Permission granted or not needed: return the shared pref
    return prefs.getBoolean("useGeoLocation", true);
  }

  public boolean isLiteVersion() {
    return false;
  }

  @Override
  public String toString() {
    JSONObject jsonObject;
    String toRet = null;
    try {
      jsonObject = new JSONObject();
      jsonObject.put("useGeoLocation", isUseGeoLocation());
      jsonObject.put("userLocation" ,UserLocation.toJson(getUserLocation()));
      jsonObject.put("useMetricUnits", isUseMetricUnits());
      jsonObject.put("newsEdition", getNewsEdition());
      // Always exported as false; importSettings reads this key but stores nothing.
      jsonObject.put("displayImages", false);
      jsonObject.put("prefetchImages", prefs.getBoolean("prefetchImages", false));
      jsonObject.put("autoRefresh", isAutoRefreshEnabled());
      jsonObject.put("refreshInterval", getRefreshInterval());
      jsonObject.put("updateWiFiOnly", isUpdateWiFiOnly());
      jsonObject.put("updateWhenRoaming", isUpdateWhenRoaming());
      jsonObject.put("showRefreshNotifications", prefs.getBoolean("showRefreshNotifications", true));
      // lastPage and detectedLocation are exported here, but importSettings does not read them
      // back.
      jsonObject.put("lastPage", prefs.getInt("lastPage", 0));
      jsonObject.put("detectedLocation", UserLocation.toJson(UserLocation.fromJson(prefs.getString("detectedLocation", null))));
      jsonObject.put("useBuiltIn", prefs.getBoolean("useBuiltIn", false));
      jsonObject.put("clearCookies", prefs.getBoolean("clearCookies", true));
      JSONArray topicsJSONArray = new JSONArray();
      for (String topic : getSelectedFeeds()) {
        topicsJSONArray.put(topic);
      }
      jsonObject.put("newsTopics_", topicsJSONArray);
      JSONArray customTopicsJSONArray = new JSONArray();
      for (CityLocation topic : getCustomTopics()) {
        JSONObject newJSONObject = new JSONObject();
        // Each custom topic and filter is exported with both id and name, though import uses only
        // the name.
        newJSONObject.put("id", topic.cityId);
        newJSONObject.put("name", topic.name);
        customTopicsJSONArray.put(newJSONObject);
      }
      jsonObject.put("customTopics", customTopicsJSONArray);
      JSONArray filterSourcesJSONArray = new JSONArray();
      for (Category filter : getNewsFilterSources()) {
        JSONObject newJSONObject = new JSONObject();
        newJSONObject.put("id", filter.id);
        newJSONObject.put("name", filter.name);
        filterSourcesJSONArray.put(newJSONObject);
      }
      jsonObject.put("newsFilterSources", filterSourcesJSONArray);
      toRet = jsonObject.toString();
    } catch (JSONException e) {
      LOG.error("JSONException caught: " + e.getMessage());
      e.printStackTrace();
    }
    return toRet;
  }

  public boolean isUseMetricUnits() {
    // If nothing is stored yet, derive the default from the locale and store it
    if (!prefs.contains("useMetricUnits")) {
      Locale loc = Locale.getDefault();
      // Locale.US gives false (imperial), any other locale such as de_DE gives true; the choice is
      // stored, so later locale changes do not alter it.
      boolean defaultMetric = !loc.equals(Locale.US) && !loc.toString().toLowerCase().equals("en-us");
      LOG.info("getUseMetricUnits: Locale is [" + loc.toString() + "] ");
      setUseMetricUnits(defaultMetric);
    }

    // The false default is reached only if the store above did not take effect.
    return prefs.getBoolean("useMetricUnits", false);
  }


  public UserLocation getUserLocation() {
    String userLocationString = prefs.getString("userLocation", null);
    return UserLocation.fromJson(userLocationString);
  }

  public int getVersionCode() {
    // Returns 0 when the package lookup fails.
    int vc = 0;
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      vc = pInfo.versionCode;

    } catch (PackageManager.NameNotFoundException e) {
    }
    return vc;
  }

  public String getVersionName() {
    // Stays empty if the package lookup fails.
    String vn = "";
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      vn = pInfo.versionName;

    } catch (PackageManager.NameNotFoundException e) {
    }
    return vn;
  }

  /**
   * Replaces the origin (scheme://host:port) of a remote URL with the "serverOrigin" setting, which
   * points the app at other servers; unset, the URL is used as written. The setting is not shown in
   * the settings screen.
   */
  public static String toServerUrl(String url) {
    String origin = PreferenceManager.getDefaultSharedPreferences(NawApplication.getAppContext())
        .getString("serverOrigin", null);
    // The pattern matches a lowercase scheme, "://" and everything up to the first slash; a URL
    // not matching it, such as one with an uppercase scheme, comes back unchanged. The origin is a
    // regex replacement string, so a "$" or "\" in it is treated specially.
    return origin == null ? url : url.replaceFirst("^[a-z]+://[^/]+", origin);
  }

  public boolean hasNewsEdition() {
    return prefs.contains("newsEdition");

  }

  @Override
  public void dispatchLocationUpdate(final AppComponent.LocationCallback callback) {
    // The callback must be a WeatherController.LoadCallback; any other type throws
    // ClassCastException here.
    app.news.feed.WeatherController.LoadCallback loadCallback = (app.news.feed.WeatherController.LoadCallback)callback;
        for (Observation observation : Arrays.asList(loadCallback.observation)) {
          // Both settings are re-read for each observation: device location is requested
          // asynchronously, a missing user location yields an error observation sent to the
          // owner's primary listener, and otherwise the stored location is delivered at once.
          if (isUseGeoLocation()) {

            locationProvider.requestLocation(new LocationRequestHolder(loadCallback, observation));
          } else if (getUserLocation() == null) {
            observation = new Observation.Builder(observation)
                .setStatus(HttpStatus.LOCATION_NOT_DEFINED.code)
                .setProvider("User Location not defined").build();
            loadCallback.owner.primaryLoadListener.onObservation(observation);
          } else {
            loadCallback.onLocationResult(new LocationData(getUserLocation()), observation);
          }
        }
      }

  /**
   * Carries a weather location request through LocationProvider, which hands the result to
   * target and a failure to target's owner.
   */
  public static class LocationRequestHolder implements app.location.LocationCallback {
    public final AppComponent.LocationCallback target;
    public final Observation observation;

    public LocationRequestHolder(AppComponent.LocationCallback target, Observation observation) {
      this.target = target;
      this.observation = observation;
    }
  }

  @Override
  public Category addNewsFilterSource(final String source) {
    final Category filterSource = new Category(source);
    // The insert runs on the calling thread, as in addCustomTopic, so it completes before the
    // NewsFilterAddedNotifier task the toggle below causes, and the returned source carries the
    // row id that its checkbox key needs.
    FilterDao.getInstance(context).addFilter(filterSource);
    // Flipping the flag makes the stored value differ from before, so the write counts as a
    // change; the first call reads the default true and stores false.
    boolean pref = prefs.getBoolean("nawAddNewsFilterEvent", true);
    prefs.edit().putBoolean("nawAddNewsFilterEvent", !pref).apply();

    return filterSource;
  }

  public void setThemeId(String id) {
    prefs.edit().putString("themeID", id).apply();
  }

  @Override
  public void removeNewsFilterSource(final long id) {

    // The DAO removal is queued on EXECUTOR before the checkbox key is removed, so a notification
    // that the key removal queues on the same thread runs after the filter is gone.
    EXECUTOR.submit(new Runnable() {
      @Override
      public void run() {
        FilterDao.getInstance(context).removeFilter(id);
      }
    });
    String key = "newsFilterSourceCheckbox_" + id;
    prefs.edit().remove(key).apply();
  }

  public void setReasonUpdateFailed(String reason) {
    prefs.edit().putString("reasonUpdateFailed", reason).apply();
  }

  /**
   * Notifies WEATHER_USER_LOCATION directly; the write also reaches notifyPreferenceChanged, which
   * sends a further weather-location notification.
   */
  public void setUseGeoLocation(boolean useGeoLocation) {
    prefs.edit().putBoolean("useGeoLocation", useGeoLocation).apply();
    callbacks.forEachLive(new WeakListenerList.ItemVisitor() {
      @Override
      public void visit(Object listener) {
        ((PreferenceListener) listener).onPreferenceChanged(self, PreferenceKey.WEATHER_USER_LOCATION);
      }
    });
  }

  /**
   * Stored as the JSON form of UserLocation and reported to listeners as WEATHER_USER_LOCATION.
   */
  public void setUserLocation(UserLocation userLocation) {
    String userLocationString = UserLocation.toJson(userLocation);
    prefs.edit().putString("userLocation" , userLocationString).apply();
    callbacks.forEachLive(new WeakListenerList.ItemVisitor() {
      @Override
      public void visit(Object listener) {
        ((PreferenceListener) listener).onPreferenceChanged(self, PreferenceKey.WEATHER_USER_LOCATION);
      }
    });
  }

  public void setBackupAccount(Credentials creds) {
    String credJson = Credentials.toJson(creds);
    prefs.edit().putString("backupAccount", credJson).apply();
  }

  @Override
  public void setSelectedFeeds(Collection<String> selectedFeeds) {
    for (String path : selectedFeeds) {
      putBooleanPref("newsTopics_" + path, true);
    }
    callbacks.forEachLive(new WeakListenerList.ItemVisitor() {
      @Override
      public void visit(Object listener) {
        ((PreferenceListener) listener).onPreferenceChanged(self, PreferenceKey.SELECTED_FEEDS);
      }
    });
  }

  public void clearSelectedFeeds() {
    // Writes false rather than removing keys for every known section path, then sends one direct
    // SELECTED_FEEDS notification.
    for (String path : NewsFeedManager.NewsSection.getPaths()) {
      putBooleanPref("newsTopics_" + path, false);
    }
    callbacks.forEachLive(new WeakListenerList.ItemVisitor() {
      @Override
      public void visit(Object listener) {
        ((PreferenceListener) listener).onPreferenceChanged(self, PreferenceKey.SELECTED_FEEDS);
      }
    });
  }

  @Override
  public CityLocation addCustomTopic(String newCity) {
    CityLocation cityLocation = new CityLocation.CityLocationBuilder(newCity).build();
    // The insert runs on the calling thread, so it completes before the toggle below fires
    // CustomTopicAddedNotifier.
    // The DAO returns a copy carrying the new row id, which the topic's checkbox key needs.
    cityLocation = CustomTopicDao.getInstance(context).addTopic(cityLocation);
    boolean pref = prefs.getBoolean("nawAddCustomTopicEvent", true);
    prefs.edit().putBoolean("nawAddCustomTopicEvent", !pref).apply();

    return cityLocation;
  }

  @Override
  public List<CityLocation> getCustomTopics() {
    return CustomTopicDao.getInstance(context).fetchAllTopics();
  }

  @Override
  public void removeCustomTopic(long id) {
    CustomTopicDao.getInstance(context).removeTopic(id);
    String key = "customTopicCheckbox_" + id;
    prefs.edit().remove(key).apply();
  }

  public final void putBooleanPref(String key, boolean value) {
    // Each call opens and applies its own editor, so a loop of calls produces one change
    // notification per key.
    prefs.edit().putBoolean(key, value).apply();
  }

  public void setShowRefreshNotifications(boolean show){
    prefs.edit().putBoolean("showRefreshNotifications", show).apply();
  }

  public final void putIntPref(String key, int value) {
    prefs.edit().putInt(key, value).apply();
  }

  public void setSeenChangeLog(int log) {
    prefs.edit().putInt("seenChangeLog", log).apply();
  }

  public void setUseMetricUnits(boolean val) {
    LOG.info("setUseMetricUnits: setting to " + val);
    // No direct notification; listeners hear of this only through onSharedPreferenceChanged and
    // MetricUnitsNotifier.
    prefs.edit().putBoolean("useMetricUnits", val).apply();
  }

  @Override
  public Credentials getBackupAccount() {
    // Reads the Credentials JSON that setBackupAccount stored under "backupAccount".
    String creds = prefs.getString("backupAccount", null);
    return Credentials.fromJson(creds);
  }
}
