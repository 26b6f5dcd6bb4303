/*
 * Exposes the news and weather controllers of a bound service, or null while no service is held.
 */
package app.service;

import app.news.feed.NewsFeedManager;
import app.news.feed.WeatherController;

import com.evrifen.naw.view.android.service.NaWService;

public class ServiceHolder implements ServiceSource
{
   /**
    * Set from outside and may be null; both getters check it on every call.
    */
   public       NaWService  service;

   @Override
   public NewsFeedManager getNewsController()
   {
      return service == null ? null : service.getNewsController();
   }

   @Override
   public WeatherController getWeatherController()
   {
      return service == null ? null : service.getWeatherController();
   }
}
