/*
 * Runs in the background to keep six home-screen widget types redrawn and the news and weather
 * data refreshed. onCreate loads settings, builds one update intent per widget provider, wires the
 * news and weather controllers to a shared listener, and sets a repeating alarm that restarts this
 * service about every 15 minutes. Each start calls startHandler, which starts a self-rescheduling
 * broadcast chain, and then updateAll, when the interval is due or an update is requested.
 * updateAll checks the network rules and then hands the network work to a small static executor.
 * The handler and executor are static, so instances share them, and HANDLER_LOCK guards the
 * handler.
 */
package com.evrifen.naw.view.android.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import app.news.feed.NewsFeedManager;
import app.news.feed.WeatherController;
import app.weather.net.LocationTask;
import app.weather.events.NewsFeedFetcher;
import app.news.weather.NewsWeatherService;
import app.weather.source.OpenWeatherSource;
import app.ui.settings.EventBroadcaster;
import app.weather.cache.NewsDao;
import app.weather.cache.WeatherDao;
import app.service.ServiceSource;
import app.news.feed2.DeviceInfo;
import app.news.feed2.SettingsManager;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.widget.NewsAndWeatherWidget;
import com.evrifen.naw.view.android.widget.NewsAndWeatherWidgetClear;
import com.evrifen.naw.view.android.widget.NewsWidget;
import com.evrifen.naw.view.android.widget.NewsWidgetClear;
import com.evrifen.naw.view.android.widget.WeatherWidget;
import com.evrifen.naw.view.android.widget.WeatherWidgetClear;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Background service that keeps the widgets refreshed and periodically
 * updates the news and weather data.
 */
public class NaWService extends IntentService implements ServiceSource, SharedPreferences.OnSharedPreferenceChangeListener {

    public static final Logger LOG = LoggerFactory.getLogger(NaWService.class);

    /**
     * Intent action that requests an immediate update of all data.
     */
    public static final String REQUEST_UPDATE_ALL = "com.evrifen.naw.intent.action.REQUEST_UPDATE_ALL";

    public NewsFeedManager newsController;
    public WeatherController weatherController;
    /**
     * Filled in onCreate with one explicit intent per widget provider class, and sent in order by
     * refreshRunnable on each tick.
     */
    public final Collection<Intent> widgetUpdateIntents = new ArrayList<>();
    public final IBinder binder = new LocalBinder();
    /**
     * The controllers hold this listener only through weak references, so this field is what keeps
     * it reachable while the service lives.
     */
    public EventBroadcaster refreshListener;
    /**
     * Stays null until onCreate, and shouldUpdate and updateAll dereference it, so both need
     * onCreate to have run first.
     */
    public SettingsManager preferences = null;

    /**
     * Static so that every service instance locks the same object when it creates or clears the
     * shared static handler.
     */
    public static final Object HANDLER_LOCK = new Object();
    /**
     * A non-null value means a broadcast chain is already scheduled, so startHandler will not
     * start a second one.
     */
    public static Handler handler = null;
    /**
     * With a core size of zero, each submitted task goes into the queue of 20, and a second thread
     * starts only when that queue is full. A task that arrives while the queue is full and both
     * threads are busy is rejected with RejectedExecutionException. Idle threads end after 5
     * seconds.
     */
    public static ExecutorService executor = new ThreadPoolExecutor(
            0,                          //min thread pool size
            2,                          //max thread pool size
            5,                          //idle thread timeout
            TimeUnit.SECONDS,           //thread timeout time units
            new ArrayBlockingQueue<>(20)// work queue
    );

    /**
     * Broadcasts the widget update intents and reschedules itself every 15 seconds.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.trace("handlerRunnable().run()");
            // The finally block reschedules the next tick even if a broadcast throws, so one
            // failure does not end the chain.
            try {
                for (Intent intent : widgetUpdateIntents)
                    sendBroadcast(intent);
            } finally {
                // onDestroy sets handler to null and removes pending callbacks, and this check
                // keeps a tick already running from posting again after that.
                if (handler != null)
                    handler.postDelayed(refreshRunnable, DateUtils.SECOND_IN_MILLIS * 15);
            }
        }
    };

    /**
     * Handed out by onBind so that a client in the same process can reach this service instance
     * directly.
     */
    public class LocalBinder extends Binder {
        public final NaWService service = NaWService.this;
    }

    public NaWService() {
        // IntentService uses this name for its worker thread.
        super("NaWService");
        LOG.trace("NaWService()");
    }

    @Override
    public NewsFeedManager getNewsController() {
        return newsController;
    }

    @Override
    public WeatherController getWeatherController() {
        return weatherController;
    }

    /**
     * Returns whether auto refresh is enabled and the refresh interval has
     * (nearly) elapsed since the last refresh.
     */
    public final boolean shouldUpdate() {
        LOG.trace("shouldUpdate()");
        // With auto refresh off, or with no recorded refresh, the result is false. Only a start
        // that carries REQUEST_UPDATE_ALL can then cause an update.
        if (preferences.isAutoRefreshEnabled()) {
            long intervalMs = preferences.getRefreshInterval() * DateUtils.MINUTE_IN_MILLIS;
            long currentTimeMs = System.currentTimeMillis();
            long lastTimeRefreshedMs = preferences.getLastRefreshMs();
            if (lastTimeRefreshedMs > 0) {
                LOG.debug("currentTimeMs " + currentTimeMs
                        + ", lastTimeRefreshedMs " + lastTimeRefreshedMs
                        + ", intervalMs " + intervalMs);
                // The one-minute slack lets an alarm that fires a little early still count. With a
                // 30-minute interval, a last refresh 29.5 minutes ago gives 29.5 > 29, which is
                // true, while 28 minutes ago gives false.
                return (currentTimeMs - lastTimeRefreshedMs) > (intervalMs - DateUtils.MINUTE_IN_MILLIS);
            }
        }
        return false;
    }

    /**
     * Launches a handler chain to query data if there isn't one already running.
     */
    public void startHandler() {
        LOG.trace("startHandler()");
        synchronized (HANDLER_LOCK) {
            if (handler == null) {
                LOG.info("Making new Handler");
                // new Handler() binds to the looper of the calling thread, which is the main
                // thread when onStartCommand calls this method.
                handler = new Handler();
                // Running the runnable directly sends the first round of widget broadcasts at
                // once, and also posts the next tick 15 seconds later.
                refreshRunnable.run();
            } else {
                LOG.trace("Already have a Handler");
            }
        }
    }

    /**
     * Checks the current network to see if we should update, then submits
     * the weather and news refreshes to the executor.
     */
    public void updateAll() {
        LOG.trace("updateAll()");

        NetworkInfo info = DeviceInfo.getActiveNetwork(this);
        // With no active network, info is null and the result is false, so a WiFi-only setting
        // blocks the update.
        boolean wiFiConnection = (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
        NetworkInfo roamingInfo = DeviceInfo.getActiveNetwork(this);
        boolean roamingConnection = (roamingInfo != null && roamingInfo.isConnected() && roamingInfo.isRoaming());
        if (preferences.isUpdateWiFiOnly() && !wiFiConnection) {
            LOG.debug("Only update via WiFi but not connected to WiFi");
            preferences.setReasonUpdateFailed("Only update via WiFi but not connected to WiFi");
            return;
        }

        LOG.debug("UpdateWhenRoaming[" + preferences.isUpdateWhenRoaming() + "] roaming[" + roamingConnection + "] connectedToWiFi[" + wiFiConnection + "]");
        // Roaming blocks the update only when the connection is not WiFi and the user has turned
        // off roaming updates.
        if (!preferences.isUpdateWhenRoaming() && roamingConnection && !wiFiConnection) {
            LOG.debug("Don't update while roaming but we are");
            preferences.setReasonUpdateFailed("Don't update while roaming but we are");
            return;
        }

        // The reason is cleared only after both checks pass, so a reason from an earlier blocked
        // attempt stays until an update is actually submitted.
        preferences.setReasonUpdateFailed(null);

        // Weather and news go to the executor as separate tasks, so an error in one does not stop
        // the other. Any exception thrown here is held in the returned Future, which is not kept.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                getWeatherController().refresh();
            }
        });

        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Only IOException and JSONException are caught and logged. Other exceptions go to
                // the discarded Future, the same as for the weather task.
                try {
                    NewsFeedManager newsController = getNewsController();
                    newsController.updateTopics(newsController.getSortedTopics(), false);
                } catch (IOException | JSONException ex) {
                    LOG.warn("problem refreshing newsController", ex);
                }
            }
        });

        LOG.debug("updateAll() done");
    }


    @Override
    public IBinder onBind(Intent intent) {
        LOG.trace("onBind()");
        return binder;
    }

    @Override
    public void onCreate() {
        LOG.trace("onCreate()");
        super.onCreate();
        // On Android O and later, the service is put in the foreground with a minimal notification
        // on a channel of no importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "NaW_Service";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "NaW Service Background Service", NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);
            Notification notification = notificationBuilder.build();

            // startForeground needs a non-zero notification id, and this fixed id is used for
            // every instance.
            startForeground(395837, notification);
        }

        // Get handle on preferences
        preferences = new SettingsManager(this);
        // The matching unregister is in onDestroy. onSharedPreferenceChanged receives the changes
        // made between the two calls.
        preferences.prefs.registerOnSharedPreferenceChangeListener(this);

        {//collect up the app widget intents
            // All six intents carry the same action and differ only in their target class, so each
            // broadcast reaches exactly one provider.
            widgetUpdateIntents.add(new Intent(this, NewsWidget.class).setAction("com.evrifen.android.nawnry.action.APPWIDGET_UPDATE"));
            widgetUpdateIntents.add(new Intent(this, NewsWidgetClear.class).setAction("com.evrifen.android.nawnry.action.APPWIDGET_UPDATE"));
            widgetUpdateIntents.add(new Intent(this, WeatherWidget.class).setAction("com.evrifen.android.nawnry.action.APPWIDGET_UPDATE"));
            widgetUpdateIntents.add(new Intent(this, WeatherWidgetClear.class).setAction("com.evrifen.android.nawnry.action.APPWIDGET_UPDATE"));
            widgetUpdateIntents.add(new Intent(this, NewsAndWeatherWidget.class).setAction("com.evrifen.android.nawnry.action.APPWIDGET_UPDATE"));
            widgetUpdateIntents.add(new Intent(this, NewsAndWeatherWidgetClear.class).setAction("com.evrifen.android.nawnry.action.APPWIDGET_UPDATE"));
        }

        refreshListener = new EventBroadcaster(preferences);

        NewsDao newsDao = NewsDao.getInstance(getApplicationContext());
        NewsWeatherService newsWeatherSource = new NewsWeatherService(preferences);
        OpenWeatherSource weatherSource = new OpenWeatherSource(preferences);

        Collection<LocationTask> newsSources = new ArrayList<>();
        newsSources.add(new NewsFeedFetcher(preferences));

        newsController = new NewsFeedManager(preferences, newsWeatherSource, newsSources, newsDao);
        // Both controllers share one listener and reach it through a weak reference, so the strong
        // field refreshListener keeps it from being collected.
        newsController.listeners.references.add(new WeakReference<>(refreshListener));

        WeatherDao weatherDao = WeatherDao.getInstance(getApplicationContext());
        weatherController = new WeatherController(preferences, newsWeatherSource, weatherSource, weatherDao);
        weatherController.listeners.references.add(new WeakReference<>(refreshListener));

        //set up our alarm
        {
            LOG.trace("setAlarm()");

            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // The intent has no action, so each alarm arrives as a plain start, and an update
                // runs only when shouldUpdate allows it. FLAG_UPDATE_CURRENT reuses the matching
                // PendingIntent, so a later onCreate replaces the alarm instead of adding another.
                PendingIntent pi = PendingIntent.getService(this, 0, new Intent(this, NaWService.class), PendingIntent.FLAG_UPDATE_CURRENT);
                ComponentName component = new ComponentName(this, NaWService.class);
                getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                // A trigger time of 0 on the elapsed-realtime clock has already passed, so the
                // first alarm fires as soon as possible and the rest follow about every 15
                // minutes. Inexact alarms may be batched and can fire early or late.
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 15 * DateUtils.MINUTE_IN_MILLIS, pi);
            } else {
                LOG.warn("Getting AlarmManager returned null");
            }
        }
    }

    @Override
    public void onDestroy() {
        LOG.trace("onDestroy()");
        super.onDestroy();
        // The listener is taken off both controllers so that they stop calling into a destroyed
        // service.
        newsController.listeners.remove(refreshListener);
        weatherController.listeners.remove(refreshListener);
        preferences.prefs.unregisterOnSharedPreferenceChangeListener(this);
        // The widget broadcast chain ends with this service, so a new instance starts its own.
        synchronized (HANDLER_LOCK) {
            if (handler != null)
                handler.removeCallbacks(refreshRunnable);
            // The handler is set to null even when it already was, so the next startHandler call
            // on any instance starts a new chain.
            handler = null;
        }
    }

    @Override
    public void onHandleIntent(Intent i) {
        LOG.trace("onHandleIntent()");
        // A null intent is ignored. With a null action, the chain is started and the refresh runs
        // only when the interval is due, while REQUEST_UPDATE_ALL refreshes at once.
        if (i == null) return;

        String action = i.getAction();
        if (action == null) {
            LOG.debug("got null intent");
            startHandler();
            if (shouldUpdate()) {
                updateAll();
            }
        } else {
            switch (action) {
            case REQUEST_UPDATE_ALL:
                LOG.debug("REQUEST_UPDATE_ALL");
                updateAll();
                break;
            default:
                LOG.warn("Unknown Intent");
                break;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        // A null key is logged and ignored, so the key.equals calls below never see null.
        if (key == null) {
            LOG.warn("Got null preferences key!");
            return;
        }

        // Changes to these keys are only logged. The alarm keeps the 15-minute period set in
        // onCreate, and the new interval takes effect through shouldUpdate on later starts.
        if (key.equals("refreshInterval") ||
                key.equals("autoRefresh")) {
            LOG.trace("Preferences [" + key + "] changed, updating alarm");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.trace("onStartCommand, intent[" + intent + "] flags[" + flags + "] startId[" + startId + "]");

        // This override does not call the IntentService implementation, so every start is handled
        // here on the main thread. The network work itself goes to the executor. As in
        // onHandleIntent, an explicit REQUEST_UPDATE_ALL skips the shouldUpdate() interval check.
        startHandler();
        if (shouldUpdate() || (intent != null && REQUEST_UPDATE_ALL.equals(intent.getAction()))) {
            updateAll();
        }

        // With START_STICKY, the system can recreate the service and call this method again with a
        // null intent. The null check above handles that case.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LOG.trace("onTaskRemoved()");
        // Sends an app-defined broadcast when the user removes the app's task, so that other
        // components can react.
        sendBroadcast(new Intent("com.evrifen.naw.intent.action.EVENT_TASK_REMOVED"));
    }

}
