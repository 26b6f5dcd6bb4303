package com.evrifen.naw.view.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.service.NaWService;

import app.weather.model2.UserLocation;

import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part of running the app, as Android would: the service that MainActivity binds
 * is created and its binder registered, activities are started, the main looper runs, and a
 * permission request is answered as the user chooses. The user's part (answering the first-run
 * dialogs) goes through the dialogs' own buttons and lists.
 */
public class AppHost {

    /**
     * Robolectric gives each test a new Application in the same JVM; the app keeps its application,
     * database and caches in static fields, as a process does. This makes them those of a new
     * process, as Android would for a new run of the app.
     */
    public static void newProcess() {
        // The previous test's background work ends first, as it would with its process: finishing
        // later, it would make the app's singletons again for the previous Application.
        settle();
        try {
            NawApplication.instance = (NawApplication) RuntimeEnvironment.getApplication();
            for (String[] field : new String[][]{{"app.weather.cache.NewsDatabaseHelper", "instance"},
                    {"app.weather.cache.NewsDao", "INSTANCE"}, {"app.weather.cache.WeatherDao", "instance"},
                    {"app.weather.cache.FilterDao", "INSTANCE"}, {"app.weather.cache.CustomTopicDao", "instance"},
                    {"app.weather.cache.HousekeepingDao", "INSTANCE"},
                    // The app's event bus: its main-thread poster would otherwise stay bound to
                    // the subscribers and pending deliveries of an earlier test.
                    {"org.greenrobot.eventbus.EventBus", "defaultInstance"}}) {
                java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                f.set(null, null);
            }
            app.ui.settings.ThemeManager.current = app.ui.settings.ThemeManager.DEFAULT_THEME;
            MainActivity.serviceHolder.service = null;
            NaWService.handler = null;
            app.widget.WeatherNewsWidget.weather = null;
            app.widget.WeatherNewsWidget.newsItems.clear();
            app.widget.WeatherNewsWidget.newsIndex = 0;
            app.widget.WeatherNewsWidget.newsExpiry = null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the app's background work (settings changes, refreshes, fetches) has ended. */
    public static void settle() {
        // The main looper runs between the checks, so work that it hands on to an executor counts too.
        for (int quiet = 0; quiet < 3; quiet++) {
            idle();
            waitFor(() -> idle(app.weather.events.FeedConfig.executor) && idle(NaWService.executor)
                    && idle(app.news.feed2.SettingsManager.EXECUTOR));
        }
    }

    static boolean idle(java.util.concurrent.ExecutorService executor) {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) executor;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** A place as the location dialog saves it. */
    public static UserLocation place(String name, String latitude, String longitude) {
        UserLocation place = new UserLocation();
        place.name = name;
        place.latitude = latitude;
        place.longitude = longitude;
        return place;
    }

    /** Starts the stand-in of the app's servers and points the app at it. */
    public static StandInServer server() {
        try {
            StandInServer server = StandInServer.start();
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("serverOrigin", server.origin()).commit();
            return server;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ActivityController<MainActivity> startMain(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        NaWService service = Robolectric.buildService(NaWService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NaWService.class), service.onBind(new Intent(app, NaWService.class)));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return main;
    }

    /**
     * Walks the first-run chain as a user would: the location prompt (granted or denied), the EULA
     * (agreed), the news edition (picked from the list), the consent screen the app starts, and the
     * theme (picked from the list, or null to keep the current one).
     */
    public static MainActivity firstRun(boolean grantLocation, String edition, String theme) {
        MainActivity main = toEditions(grantLocation);
        Dialog editions = latestDialog();
        pick(editions, Arrays.asList(main.getResources().getStringArray(R.array.newsEditionValues)).indexOf(edition));
        click(editions, DialogInterface.BUTTON_POSITIVE);
        finishStartedForResult(main);
        Dialog themes = latestDialog();
        if (theme != null) {
            pick(themes, Arrays.asList(app.ui.settings.ThemeManager.Theme.names()).indexOf(theme));
        }
        if (themes.isShowing()) {
            click(themes, DialogInterface.BUTTON_POSITIVE);
        }
        return main.isFinishing() ? relaunched(main) : main;
    }

    /** The first part of firstRun: up to the news edition list, which is the latest dialog. */
    public static MainActivity toEditions(boolean grantLocation) {
        MainActivity main = startMain(null).get();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        answerPermission(main, grantLocation);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        return main;
    }

    /** The MainActivity that a finishing MainActivity started in its place (a theme change). */
    public static MainActivity relaunched(MainActivity finished) {
        Intent next = null;
        for (Intent intent; (intent = shadowOf(finished).getNextStartedActivity()) != null; ) {
            next = intent;
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** The system's answer to the permission request the app made (request code 1). */
    public static void answerPermission(MainActivity main, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    /** Runs the activity the app started for a result, and hands its result back. */
    public static Activity finishStartedForResult(Activity caller) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        Activity activity = Robolectric.buildActivity(classOf(started.intent), started.intent).setup().get();
        idle();
        shadowOf(caller).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    public static void click(Dialog dialog, int which) {
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    public static void pick(Dialog dialog, int position) {
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                : ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The name and top frames of each of the app's executor threads that is running a task. */
    static String busyThreads() {
        StringBuilder busy = new StringBuilder();
        Thread.getAllStackTraces().forEach((thread, frames) -> {
            List<StackTraceElement> stack = Arrays.asList(frames);
            if (thread != Thread.currentThread() && stack.stream().anyMatch(f -> f.getMethodName().equals("runWorker"))
                    && stack.stream().anyMatch(f -> f.getClassName().startsWith("app.") || f.getClassName().startsWith("com.evrifen."))) {
                busy.append("; still running: ").append(thread.getName());
                stack.stream().limit(20).forEach(frame -> busy.append("\n\tat ").append(frame));
            }
        });
        return busy.toString();
    }

    /** Runs the main looper until the app's background work makes the condition true (20 s at most). */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out" + busyThreads());
            }
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
