/*
 * Walks every location provider and, when the fine-location permission is held, asks each for its
 * last known location, logging one line per provider through LocationProvider's logger; it ignores
 * those answers and returns null.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.evrifen.naw.view.android.NawApplication;
import org.slf4j.LoggerFactory;

import java.util.Iterator;
import java.util.List;

public class QuickLocation
{
   // the class logger is created but not kept
   static
   {
      LoggerFactory.getLogger( QuickLocation.class );
   }


   public static Location getQuickLocation( final Context context )
   {
      LocationProvider.log.trace( "getQuickLocation()" );

      final LocationManager locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
      List<String>          providers = locationManager.getAllProviders();
      Iterator<String>      iProviders = providers.iterator();

      String providerName;
      while ( iProviders.hasNext() )
      {
         providerName = iProviders.next();
         if ( NawApplication.hasFineLocationPermission( context ) )
         {
            try
            {
               // the returned location is not used
               locationManager.getLastKnownLocation( providerName );
            }
            catch (SecurityException ignore)
            {
            }
         }
         else
         {
            LocationProvider.log.warn( "I do not have ACCESS_FINE_LOCATION premission" );
         }

         // The literal null is joined into the message, so each line reports null for the provider
         // whatever the manager returned.
         LocationProvider.log.info( "Last known location for provider '{}' is: " + null, providerName );
      }


      // Callers receive null from every call.
      return null;
   }
}
