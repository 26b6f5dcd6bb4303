/*
 * Gets a device location for a weather load and reports it to the load callback carried by the
 * request. Each call first checks every provider's last known fix, keeps the most accurate one,
 * and merges it with the newest fix cached in lastLocation. If that cached fix is under five
 * minutes old it is delivered at once. Otherwise a worker thread with its own Looper registers for
 * updates from every provider, while a ten-second timer on the main thread races it. A
 * LocationTimeout object lets only the first of these two report; the other is ignored.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.news.feed.HttpStatus;
import app.news.feed.WeatherController;
import app.news.feed2.SettingsManager;
import app.weather.model2.Observation;

import com.evrifen.naw.view.android.NawApplication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class LocationProvider
{
   public static final Logger log = LoggerFactory.getLogger( LocationProvider.class );

   public final Context context;
   public final LocationManager locationManager;

   /**
    * Guards lastLocation, which is read here and written from the location listener on the worker
    * thread.
    */
   public Object                lock                        = new Object();

   /**
    * Newest fix seen across requests, whether from a provider's last known location or from a live
    * update; null until the first one.
    */
   public Location              lastLocation                = null;

   public LocationProvider( Context context )
   {
      this.context = context;
      this.locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
   }

   /**
    * Delivers a location to the callback.
    *
    *  1. If the newest known location is not older than 5 minutes, it is delivered right away.
    *  2. Otherwise location updates are requested with a 10s timeout.
    *     2.1. If no location is obtained before 10s, the callback's listener
    *          receives an observation with the GPS_TIMEOUT status.
    *     2.2. Else the location is delivered to the callback.
    */
   public void requestLocation( final LocationCallback locationCallback )
   {
      log.trace( "getLocationAsync()" );

      log.trace( "getLastKnownRecentLocation()" );
      Location          lastKnownRecentLocation = null;
      // A smaller accuracy value means a tighter radius, so the search keeps the lowest value
      // seen, starting above any real reading.
      float             lowestLastKnownAccuracy = Float.MAX_VALUE;
      List<String>      providers               = locationManager.getAllProviders();
      Iterator<String>  iProviders              = providers.iterator();
      Location          lastKnownLocation;
      String            lastKnownLocationProvider;

      while ( iProviders.hasNext() )
      {
         lastKnownLocationProvider = iProviders.next();
         // Without the permission every provider yields null, so the request falls through to
         // requestLocationUpdates.
         if ( NawApplication.hasFineLocationPermission( context ) )
         {
            try
            {
               lastKnownLocation = locationManager.getLastKnownLocation( lastKnownLocationProvider );
            }
            catch (SecurityException e)
            {
               lastKnownLocation = null;
            }
         }
         else
         {
            lastKnownLocation = null;
            log.warn( "I do not have ACCESS_FINE_LOCATION premission" );
         }

         log.info( "Last known location for provider '{}' is: " + lastKnownLocation, lastKnownLocationProvider );

         // Only accuracy decides which provider wins, not age; if two fixes are equally accurate,
         // the earlier provider is kept because the test is strict.
         if ( lastKnownLocation != null && lastKnownLocation.getAccuracy() < lowestLastKnownAccuracy )
         {
            lowestLastKnownAccuracy = lastKnownLocation.getAccuracy();
            lastKnownRecentLocation = lastKnownLocation;
         }
      }


      log.debug( "Best last known recent location: " + lastKnownRecentLocation );
      log.debug( "lastKnownRecentLocation[" + lastKnownRecentLocation + "]" );
      log.debug( "lastKnownLocation[" + lastLocation + "]" );
      synchronized ( lock )
      {
         // The cached fix is replaced only when the best last known fix is strictly newer by its
         // timestamp.
         if ( lastLocation != null && lastKnownRecentLocation != null && lastLocation.getTime() < lastKnownRecentLocation.getTime() )
         {
            lastLocation = lastKnownRecentLocation;
         }

         if ( null == lastLocation && lastKnownRecentLocation != null )
         {
            lastLocation = lastKnownRecentLocation;
         }

         // Five minutes is 300000 ms: a fix taken at T is used directly up to T+299999 ms; from
         // T+300000 ms on it goes the long way.
         if ( lastLocation != null && lastLocation.getTime() + 5 * 60 * 1000L > System.currentTimeMillis() )
         {
            final Location value = lastLocation;
            // The callback must be a SettingsManager.LocationRequestHolder whose target is a
            // WeatherController.LoadCallback, or these casts throw.
            final SettingsManager.LocationRequestHolder callback = (SettingsManager.LocationRequestHolder) locationCallback;
            final LocationData locationData = new LocationData( value );
            //noinspection ConstantConditions
            ( (WeatherController.LoadCallback) callback.target ).onLocationResult( locationData, callback.observation );
         }
         else
         {
            if ( lastLocation == null )
            {
               log.debug( "LastKnownRecentLocation is null, getting location the long way" );
            }
            else
            {
               log.debug( "It has been " + ( System.currentTimeMillis() - lastLocation.getTime() ) + "ms since last known location, getting location the long way" );
            }

            // Runs while the lock is held, but it only schedules the timer and starts the worker
            // thread, so the lock is released almost at once.
            requestLocationUpdates( locationCallback );
         }
      }
   }

   /**
    * Shared by the timer and the listener for one request, so that exactly one of a timeout report
    * or a location report reaches the callback, and the worker's Looper is then stopped.
    */
   public class LocationTimeout implements Runnable
   {
      public final LocationCallback callback;
      /**
       * Separate from the provider's lock and guards only finished; deliverLocation and timeOut
       * take it so the check-and-set of finished cannot interleave.
       */
      public Object                 lock     = new Object();
      public boolean                finished = false;

      /**
       * Set by prepareLooper on the worker thread; it stays null if the timeout fires before the
       * worker has prepared it.
       */
      public Looper                 looper   = null;

      public LocationTimeout( LocationCallback callback )
      {
         this.callback = callback;
      }

      @Override   //From Runnable
      public void run()
      {
         log.warn( "Timed out trying to get location..." );
         timeOut();
      }


      public void timeOut()
      {
         synchronized ( lock )
         {
            // The first of timeOut and deliverLocation sets finished; any later call does nothing,
            // so a fix arriving after the timeout is dropped.
            if ( !finished )
            {
               finished = true;
               final SettingsManager.LocationRequestHolder locationCallback = (SettingsManager.LocationRequestHolder) callback;

               // Copies the request's observation with the timeout status and an explanatory
               // provider text, then hands it to the owner's primary load listener instead of
               // onLocationResult.
               Observation o = new Observation.Builder( locationCallback.observation )
                     .setStatus( HttpStatus.GPS_TIMEOUT.code )
                     .setProvider( "Timed out getting the GPS location" )
                     .build();

               //noinspection ConstantConditions
               ( (WeatherController.LoadCallback) locationCallback.target ).owner.primaryLoadListener.onObservation( o );
               // Only the worker's Looper is quit, which ends Looper.loop in the worker thread;
               // Android does not allow the main Looper to be quit.
               if ( looper != null && !looper.equals( Looper.getMainLooper() ) )
               {
                  looper.quit();
               }
            }
         }
      }



      /**
       * Must run on the worker thread before it registers for updates and calls Looper.loop, so
       * that updates are delivered on that thread and timeOut can later quit the same Looper.
       */
      public void prepareLooper()
      {
         if ( Looper.myLooper() == null )
            Looper.prepare();
         looper = Looper.myLooper();
      }


      public void deliverLocation( Location value )
      {
         synchronized ( lock )
         {
            if ( !finished )
            {
               finished = true;

               final SettingsManager.LocationRequestHolder callback = (SettingsManager.LocationRequestHolder) this.callback;
               final LocationData locationData = new LocationData( value );

               //noinspection ConstantConditions
               ( (WeatherController.LoadCallback) callback.target ).onLocationResult( locationData, callback.observation );

               if ( looper != null && !looper.equals( Looper.getMainLooper() ) )
               {
                  looper.quit();
               }
            }
         }
      }
   }

   public final void requestLocationUpdates( final LocationCallback locationCallback )
   {
      log.trace( "requestLocationUpdates()" );

      // The timer posts to the main thread, so LocationTimeout.run executes there while updates
      // arrive on the worker thread.
      final LocationTimeout timeout     = new LocationTimeout( locationCallback );
      final Handler         handler     = new Handler( Looper.getMainLooper() );
      final int             oneSecond   = 1000;
      final int             timeoutMs   = 10 * oneSecond;
      // Ten-second limit for the whole request, and a one-second minimum interval asked of each
      // provider between updates.
      final long            millisToUse = 1 * oneSecond;
      // The timer is armed before the worker starts, so even with no provider registered the
      // request ends after ten seconds.
      handler.postDelayed( timeout, timeoutMs );

      
      final LocationListener listener = new LocationListener()
      {
         @Override
         public void onProviderDisabled( String provider )
         {
            log.trace( "onProviderDisabled" );
         }


         @Override
         public void onProviderEnabled( String provider )
         {
            log.trace( "onProviderEnabled" );
         }


         @Override
         public void onStatusChanged( String provider, int status, Bundle extras )
         {
            log.trace( "onStatusChanged" );
         }


         @Override
         public void onLocationChanged( Location value )
         {
            log.trace( "onLocationChanged()" );
            // Cancels the pending timer; if it already ran, finished is set and deliverLocation
            // below has no effect.
            handler.removeCallbacks( timeout );
            // Removal needs the permission; without it the request is ended with a timeout report
            // and the fix that follows is ignored.
            if ( NawApplication.hasFineLocationPermission( context ) )
            {
               try
               {
                  locationManager.removeUpdates( this );
               }
               catch (SecurityException ignore)
               {

               }
            }
            else
            {
               timeout.timeOut();
               log.warn( "I do not have ACCESS_FINE_LOCATION premission" );
            }
            if ( value == null )
            {
               log.debug( "Location is null!" );
               timeout.timeOut();
            }
            else
            {
               log.debug( "Location found [" + value + "]" );
               // The new fix is cached so a request within the next five minutes can skip the
               // update step.
               synchronized ( lock )
               {
                  lastLocation = value;
               }

               timeout.deliverLocation( value );
            }
         }
      };

      // All providers, including disabled ones; a provider that refuses the request is logged and
      // skipped.
      final Collection<String> providers = locationManager.getAllProviders();

      // Updates are requested and removed on a separate thread with its own looper.
      new Thread( new Runnable()
      {
         @Override
         public void run()
         {
            log.trace( "run() start" );
            // The Looper is prepared before registering, because requestLocationUpdates without an
            // explicit Looper binds the listener to the calling thread's Looper.
            timeout.prepareLooper();

            if ( NawApplication.hasFineLocationPermission( context ) )
            {
               log.debug( "run() number of providers " + providers.size() );
               for ( String provider : providers )
               {
                  try
                  {
                     // A minimum distance of 0 means any movement may trigger an update, limited
                     // only by the one-second interval.
                     locationManager.requestLocationUpdates( provider, millisToUse, 0, listener );
                  }
                  catch (SecurityException e)
                  {
                     log.info( "Can not read location from [" + provider + "]", e );
                  }
               }
            }
            else
            {
               // With no permission nothing is registered, and the loop below runs until the
               // ten-second timeout quits it.
               log.warn( "I do not have ACCESS_FINE_LOCATION premission" );
            }

            // blocks until the looper is quit by the timeout or a delivered location
            log.debug( "run() looping" );
            Looper.loop();

            try
            {
               // Unregisters the listener once the loop has ended, which also covers the path
               // where the timeout ended the request.
               locationManager.removeUpdates( listener );
            }
            catch (SecurityException e)
            {
               log.info( "Can not removeUpdates", e );
            }
            log.debug( "run() exit" );
         }
      } ).start();
   }
}
