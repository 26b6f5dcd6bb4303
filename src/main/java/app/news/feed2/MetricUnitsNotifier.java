/*
 * Visitor that SettingsManager runs over its listeners when "useMetricUnits" changes; each
 * listener, cast to PreferenceListener, receives WEATHER_CONVERSION, so the unit switch reaches
 * listeners under the weather-conversion key.
 */
package app.news.feed2;

import app.news.core.AppComponent;
import app.news.feed.WeakListenerList;

public class MetricUnitsNotifier implements WeakListenerList.ItemVisitor {
    public final SettingsManager owner;

    public MetricUnitsNotifier(SettingsManager owner) {
        this.owner = owner;
    }

    @Override
    public void visit(Object callback) {
        AppComponent.PreferenceListener listener = (AppComponent.PreferenceListener) callback;
        listener.onPreferenceChanged(owner.self, AppComponent.PreferenceKey.WEATHER_CONVERSION);
    }
}
