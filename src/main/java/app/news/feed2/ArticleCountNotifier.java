/*
 * Visitor that SettingsManager passes to callbacks.forEachLive when the "newsArticleCount"
 * preference changes; it casts each listener to PreferenceListener and reports NEWS_ARTICLE_COUNT,
 * with the manager as the source.
 */
package app.news.feed2;

import app.news.core.AppComponent;
import app.news.feed.WeakListenerList;

public class ArticleCountNotifier implements WeakListenerList
    .ItemVisitor {
  public final SettingsManager owner;

  public ArticleCountNotifier(SettingsManager owner) {
    this.owner = owner;
  }

  @Override
  public void visit(Object callback) {
    ((AppComponent.PreferenceListener) callback).onPreferenceChanged(owner.self, AppComponent.PreferenceKey.NEWS_ARTICLE_COUNT);
  }
}
