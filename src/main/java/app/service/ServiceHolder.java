package app.service;

import app.news.feed.NewsFeedManager;
import app.news.feed.WeatherController;

import com.evrifen.naw.view.android.service.NaWService;

/**
 * Both getters return null until service is assigned.
 */
public class ServiceHolder implements ServiceSource
{
   public       NaWService  service;

   @Override
   public NewsFeedManager getSettings()
   {
      return service == null ? null : service.getSettings();
   }

   @Override
   public WeatherController getState()
   {
      return service == null ? null : service.getState();
   }
}
