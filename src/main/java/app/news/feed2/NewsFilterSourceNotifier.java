/*
 * Visitor that SettingsManager runs over its listeners when a "newsFilterSourceCheckbox_" key
 * changes or is removed; each listener, cast to PreferenceListener, is told NEWS_FILTER changed,
 * with the manager as the source.
 */
package app.news.feed2;

import app.news.core.AppComponent;
import app.news.feed.WeakListenerList;

public class NewsFilterSourceNotifier implements WeakListenerList.ItemVisitor {
    public final SettingsManager owner;

    public NewsFilterSourceNotifier(SettingsManager owner) {
        this.owner = owner;
    }

    @Override
    public void visit(Object callback) {
        AppComponent.PreferenceListener listener = (AppComponent.PreferenceListener) callback;
        listener.onPreferenceChanged(owner.self, AppComponent.PreferenceKey.NEWS_FILTER);
    }
}
