/*
 * Tells each visited listener that the topic set changed via onTopicsChanged; the constructor
 * keeps nothing from its argument.
 */
package app.news.feed;

import app.ui.settings.EventBroadcaster;

public class RefreshVisitor implements WeakListenerList.ItemVisitor<NewsFeedManager.FeedMarker> {
    public RefreshVisitor(NewsFeedManager newsFeedManager) {
    }

    @Override
    public void visit(NewsFeedManager.FeedMarker item) {
        ((EventBroadcaster) item).onTopicsChanged();
    }
}
