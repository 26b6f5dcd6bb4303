/*
 * Visitor that SettingsManager runs over its listeners when a "customTopicCheckbox_" key changes;
 * each listener, cast to PreferenceListener, is told SELECTED_FEEDS changed, so ticking or
 * unticking a custom topic refreshes the feed selection.
 */
package app.news.feed2;

import app.news.core.AppComponent;
import app.news.feed.WeakListenerList;

public class CustomTopicCheckNotifier implements WeakListenerList.ItemVisitor {
    public final SettingsManager owner;

    public CustomTopicCheckNotifier(SettingsManager owner) {
        this.owner = owner;
    }

    @Override
    public void visit(Object callback) {
        AppComponent.PreferenceListener listener = (AppComponent.PreferenceListener) callback;
        listener.onPreferenceChanged(owner.self, AppComponent.PreferenceKey.SELECTED_FEEDS);
    }
}
