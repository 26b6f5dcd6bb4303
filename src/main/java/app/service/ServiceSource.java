package app.service;

import app.news.feed.NewsFeedManager;
import app.news.feed.WeatherController;

/**
 * Access to the running service's news and weather controllers.
 */
public interface ServiceSource
{
   NewsFeedManager getNewsController();

   WeatherController getWeatherController();
}
