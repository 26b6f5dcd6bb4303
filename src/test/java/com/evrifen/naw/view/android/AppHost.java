package com.evrifen.naw.view.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.evrifen.naw.view.android.service.NaWService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part of starting the app, as Android would: the service that MainActivity binds
 * is created and its binder registered, then MainActivity is started and the main looper run.
 */
public class AppHost {

    public static ActivityController<MainActivity> startMain(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        NaWService service = Robolectric.buildService(NaWService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NaWService.class), service.onBind(new Intent(app, NaWService.class)));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return main;
    }
}
