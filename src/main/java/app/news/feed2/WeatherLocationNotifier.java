/*
 * Visitor for a weak listener list: casts each visited item to a preference listener and reports a
 * weather-location change, with the owner's self field as source.
 */
package app.news.feed2;

import app.news.core.AppComponent;
import app.news.feed.WeakListenerList;

public class WeatherLocationNotifier implements WeakListenerList.ItemVisitor {
	public final SettingsManager owner;
	public WeatherLocationNotifier(SettingsManager owner) {
		this.owner = owner;
	}

	@Override
	public void visit(final Object ref) {
		AppComponent.PreferenceListener l = (AppComponent.PreferenceListener)ref;
		l.onPreferenceChanged(owner.self, AppComponent.PreferenceKey.WEATHER_USER_LOCATION);
	}
}
