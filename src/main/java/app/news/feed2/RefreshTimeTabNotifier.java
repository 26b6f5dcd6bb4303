/*
 * Visitor that SettingsManager runs over its listeners when "showRefreshTimeOnTab" changes; each
 * listener, cast to PreferenceListener, receives SHOW_REFRESH_TIME_ON_TAB, with the manager as the
 * source.
 */
package app.news.feed2;

import app.news.core.AppComponent;
import app.news.feed.WeakListenerList;

public class RefreshTimeTabNotifier implements WeakListenerList.ItemVisitor {
    public final SettingsManager owner;

    public RefreshTimeTabNotifier(SettingsManager owner) {
        this.owner = owner;
    }

    @Override
    public void visit(Object callback) {
        ((AppComponent.PreferenceListener) callback).onPreferenceChanged(owner.self, AppComponent.PreferenceKey.SHOW_REFRESH_TIME_ON_TAB);
    }
}
