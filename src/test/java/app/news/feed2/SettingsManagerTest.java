/*
 * Checks SettingsManager on Robolectric's application context. One test exports settings as a
 * string, wipes them, and imports them into a new manager. The other flips the units setting and
 * records what a registered listener hears. Setters hand work to the static EXECUTOR, so each
 * phase ends by waiting on an empty task submitted there.
 */
package app.news.feed2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import app.news.core.AppComponent;
import app.weather.model.Category;
import app.weather.model.CityLocation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The settings export and import that the backup uses, and the change announcements.
@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void exportedSettingsRestoreTopicsCustomTopicsAndFilters() throws Exception {
        SettingsManager settings = new SettingsManager(context);
        settings.setSelectedFeeds(Arrays.asList("world", "science"));
        settings.addCustomTopic("Volcanoes");
        settings.addNewsFilterSource("tabloid.example");
        settings.setUseMetricUnits(true);
        // toString is the export format that importSettings reads back, taken only after the
        // queued writes have had their turn.
        SettingsManager.EXECUTOR.submit(() -> { }).get();
        String exported = settings.toString();

        settings.clearSelectedFeeds();
        for (CityLocation topic : settings.getCustomTopics()) settings.removeCustomTopic(topic.cityId);
        for (Category filter : settings.getNewsFilterSources()) settings.removeNewsFilterSource(filter.id);
        // Topics and filters are removed by their ids and the default preferences cleared, so the
        // new manager can only read what the import restores.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        SettingsManager.EXECUTOR.submit(() -> { }).get();

        // A new instance, so no in-memory value left in the first manager can make the asserts
        // pass.
        SettingsManager fresh = new SettingsManager(context);
        fresh.importSettings(exported);
        SettingsManager.EXECUTOR.submit(() -> { }).get();

        assertEquals(Arrays.asList("world", "science"), fresh.getSelectedFeeds());
        assertEquals("Volcanoes", fresh.getCustomTopics().get(0).name);
        assertEquals(1, fresh.getCustomTopics().size());
        assertEquals("tabloid.example", fresh.getNewsFilterSources().get(0).name);
        assertEquals(1, fresh.getNewsFilterSources().size());
        assertTrue(fresh.isUseMetricUnits());
    }

    @Test
    public void unitsChangeReachesListenersAsWeatherConversion() throws Exception {
        SettingsManager settings = new SettingsManager(context);
        boolean metric = settings.isUseMetricUnits();
        SettingsManager.EXECUTOR.submit(() -> { }).get();
        final List<AppComponent.PreferenceKey> keys = new ArrayList<>();
        AppComponent.PreferenceListener listener = (s, key) -> keys.add(key);
        // The listener goes straight into the weak-reference list; the local variable keeps it
        // reachable for the whole test.
        settings.callbacks.references.add(new WeakReference<Object>(listener));

        // Flipping whatever value was stored guarantees a real change, so exactly one key is
        // expected.
        settings.setUseMetricUnits(!metric);
        SettingsManager.EXECUTOR.submit(() -> { }).get();

        assertEquals(Arrays.asList(AppComponent.PreferenceKey.WEATHER_CONVERSION), keys);
    }
}
