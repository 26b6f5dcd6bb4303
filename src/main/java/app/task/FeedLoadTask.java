/*
 * Background task that fetches matching places for the first given place name and reports them to
 * the location dialog. The dialog shows progress before the fetch and receives the list afterwards
 * on the UI thread.
 */
package app.task;

import android.os.AsyncTask;

import app.network.LocationFeed;
import app.ui.dialog.LocationDialog;
import app.weather.model2.UserLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class FeedLoadTask extends AsyncTask<String, Void, List>
{
   public static final Logger log = LoggerFactory.getLogger( FeedLoadTask.class );

   public FeedCallback             listener;

   public FeedLoadTask( FeedCallback listener )
   {

      this.listener = listener;
   }

   @Override
   public List doInBackground( String... placeNames )
   {
      log.trace( "doInBackground()" );
      List locations = new ArrayList<>();
      try
      {
         // Only the first name is searched; an empty argument array throws here and the catch
         // below turns it into an empty list.
         String placeName = placeNames[0];
         locations.addAll( LocationFeed.retrieveFeed( placeName ) );
      }
      catch (Exception e)
      {
         // Any failure is logged and swallowed, so onPostExecute always gets a list, empty when
         // the fetch failed.
         log.info( "Exception caught: " + e.getMessage() );
      }
      return locations;
   }

   @Override
   public void onPostExecute( List addedLocations )
   {
      log.trace( "onPostExecute()" );

      // The listener must actually be a LocationDialog, since the call goes through a cast rather
      // than the FeedCallback interface.
      if ( listener != null )
         ( (LocationDialog) listener ).onLocationsFetched( addedLocations );
   }

   @Override
   public void onPreExecute()
   {
      super.onPreExecute();
      // Runs on the UI thread before doInBackground starts, so the progress indicator is visible
      // during the fetch.
      if ( listener != null )
         ( (LocationDialog) listener ).showFetchProgress();
   }

   public interface FeedCallback
   {
      void onLocationsFetched( List<UserLocation> locationList );
   }
}
