package app.service;

import app.news.feed.NewsFeedManager;
import app.news.feed.WeatherController;

/**
 * Access to the running service's settings and state.
 */
public interface ServiceSource
{
   NewsFeedManager getSettings();

   WeatherController getState();
}
