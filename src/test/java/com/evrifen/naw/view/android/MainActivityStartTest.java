/*
 * Starts MainActivity once through AppHost.startMain, with one custom topic saved beforehand. In a
 * single run it checks that the theme resolves the divider attribute and is the default theme,
 * that the pager holds the weather tab followed by the custom topic, and that the location prompt
 * shows the fine-location text.
 */
package com.evrifen.naw.view.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.util.TypedValue;
import android.widget.TextView;

import app.news.feed2.SettingsManager;
import app.ui.settings.ThemeManager;

import com.evrifen.android.nawnry.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// The app starts: theme, tabs once the service is bound, and the first-run location prompt.
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsThemedWithTabsAndTheLocationPrompt() {
        // The topic is saved before the start, so the pager's second page, index 1, is titled
        // Comets.
        new SettingsManager(RuntimeEnvironment.getApplication()).addCustomTopic("Comets");

        MainActivity main = AppHost.startMain(null).get();

        TypedValue color = new TypedValue();
        assertTrue(main.getTheme().resolveAttribute(R.attr.newsDividerColor, color, true));
        assertEquals(ThemeManager.DEFAULT_THEME, ThemeManager.current);

        assertEquals(2, main.pagerAdapter.getCount());
        assertEquals(main.getString(R.string.weather_tab_label), main.pagerAdapter.getPageTitle(0));
        assertEquals("Comets", main.pagerAdapter.getPageTitle(1));

        // This is the newest AlertDialog Robolectric recorded, which the start is expected to have
        // put up.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(R.string.fine_location_summary),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());

        // the housekeeping thread that the start runs ends once its work is done
        AppHost.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(MainActivity.class.getName() + "$"))));
    }
}
