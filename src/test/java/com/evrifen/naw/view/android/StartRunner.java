package com.evrifen.naw.view.android;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evrifen.android.nawnry.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Starts the app in its host (see README) against the stand-in servers: prints what the screen
 * shows and writes a screenshot. Run with `mvn -q test -Dtest=StartRunner`; with
 * `-Dfirstrun=grant` (or deny) it answers the first-run dialogs as a user would, agreeing to the
 * EULA and picking `-Dedition=` (default us) and `-Dtheme=` (default DARK), then shows `-Dtab=`
 * (a tab's position, default 1).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void start() throws Exception {
        StandInServer server = AppHost.server();
        System.out.println("Stand-in servers: " + server.origin());
        String firstRun = System.getProperty("firstrun");
        MainActivity main;
        if (firstRun == null) {
            main = AppHost.startMain(null).get();
        } else {
            main = AppHost.firstRun(firstRun.equals("grant"), System.getProperty("edition", "us"),
                    System.getProperty("theme", "DARK"));
            AppHost.settle();
            main.pager.setCurrentItem(Integer.parseInt(System.getProperty("tab", "1")), false);
            AppHost.idle();
        }

        Toolbar toolbar = main.findViewById(R.id.my_toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < main.pagerAdapter.getCount(); i++) {
            tabs.append(i == 0 ? "" : " | ").append(main.pagerAdapter.getPageTitle(i));
        }
        System.out.println("Tabs: " + tabs);

        View screen = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            TextView message = window.findViewById(android.R.id.message);
            System.out.println("Dialog: " + (message == null ? "" : message.getText()));
            canvas.translate((shot.getWidth() - window.getWidth()) / 2f, (shot.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File("target/screenshots/start.png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        AppHost.settle();
        server.stop();
    }
}
