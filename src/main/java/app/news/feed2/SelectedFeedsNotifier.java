/*
 * Visitor that SettingsManager runs over its listeners whenever a key starting with "newsTopics_"
 * changes; each listener, cast to PreferenceListener, is told SELECTED_FEEDS changed, with the
 * manager as the source.
 */
package app.news.feed2;

import app.news.core.AppComponent;
import app.news.feed.WeakListenerList;

public class SelectedFeedsNotifier implements WeakListenerList.ItemVisitor {
    public final SettingsManager owner;

    public SelectedFeedsNotifier(SettingsManager owner) {
        this.owner = owner;
    }

    @Override
    public void visit(Object callback) {
        AppComponent.PreferenceListener listener = (AppComponent.PreferenceListener) callback;
        listener.onPreferenceChanged(owner.self, AppComponent.PreferenceKey.SELECTED_FEEDS);
    }
}
