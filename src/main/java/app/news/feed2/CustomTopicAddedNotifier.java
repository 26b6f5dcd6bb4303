/*
 * Visitor that SettingsManager runs over its listeners when the "nawAddCustomTopicEvent" flag
 * flips after addCustomTopic; each listener, cast to PreferenceListener, is told SELECTED_FEEDS
 * changed, with the manager as the source.
 */
package app.news.feed2;

import app.news.core.AppComponent;
import app.news.feed.WeakListenerList;

public class CustomTopicAddedNotifier implements WeakListenerList.ItemVisitor {
    public final SettingsManager owner;

    public CustomTopicAddedNotifier(SettingsManager owner) {
        this.owner = owner;
    }

    @Override
    public void visit(Object callback) {
        AppComponent.PreferenceListener listener = (AppComponent.PreferenceListener) callback;
        listener.onPreferenceChanged(owner.self, AppComponent.PreferenceKey.SELECTED_FEEDS);
    }
}
