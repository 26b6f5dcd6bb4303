/*
 * Visitor that importSettings runs over the listeners once per imported "newsTopics_" entry; each
 * listener, cast to PreferenceListener, is told SELECTED_FEEDS changed, with the manager as the
 * source.
 */
package app.news.feed2;

import app.news.core.AppComponent;
import app.news.feed.WeakListenerList;

public class NewsTopicsChangedNotifier implements WeakListenerList.ItemVisitor {
    public final SettingsManager owner;

    public NewsTopicsChangedNotifier(SettingsManager owner) {
        this.owner = owner;
    }

    @Override
    public void visit(Object callback) {
        AppComponent.PreferenceListener listener = (AppComponent.PreferenceListener) callback;
        listener.onPreferenceChanged(owner.self, AppComponent.PreferenceKey.SELECTED_FEEDS);
    }
}
