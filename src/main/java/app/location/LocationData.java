/*
 * Immutable latitude and longitude pair with a source name, built from explicit values, a saved
 * user place or an Android location fix, and exposed through the Place accessors. The constructors
 * that take an object turn a null argument into an empty name at 0,0 instead of failing.
 */
package app.location;

import android.location.Location;

import app.weather.model2.Place;
import app.weather.model2.UserLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationData implements Place
{

   public static final Logger log = LoggerFactory.getLogger( LocationData.class );

   public final String provider;

   public final float  latitude;

   public final float  longitude;
   /**
    * Fixed at 1 for every instance; getId returns it.
    */
   public final long   version = 1;

   public LocationData( String providerName, float latitude, float longitude )
   {
      this.provider = providerName;
      this.latitude = latitude;
      this.longitude = longitude;
   }


   public LocationData( UserLocation place )
   {
      // A null place yields an empty name at latitude 0, longitude 0, the same as the Location
      // constructor's null case.
      if ( place == null )
      {
         this.provider = "";
         this.latitude = 0f;
         this.longitude = 0f;
      }
      else
      {
         this.provider = place.name;
         // The place stores coordinates as text, so a null string or one that is not a number
         // throws here and no instance is created.
         this.latitude = Float.parseFloat( place.latitude );
         this.longitude = Float.parseFloat( place.longitude );
         log.debug( "LAT_LONG latitude[" + latitude + "] longitude[" + longitude + "]" );
      }
   }

   public LocationData( Location location )
   {
      if ( location == null )
      {
         this.provider = "";
         this.latitude = 0f;
         this.longitude = 0f;
      }
      else
      {
         // Fixes from the device carry no name, so the provider is always empty on this path.
         this.provider = "";
         // The double-to-float cast keeps about seven significant digits, roughly metre-level
         // precision at the equator.
         this.latitude = (float) location.getLatitude();
         this.longitude = (float) location.getLongitude();
         log.info( "LAT_LONG latitude[" + latitude + "] longitude[" + longitude + "]" );
      }
   }

   @Override
   public boolean equals( Object o )
   {
      if ( this == o ) return true;
      if ( o == null || getClass() != o.getClass() ) return false;

      LocationData that = (LocationData) o;

      return version == that.version;
   }


   @Override public long  getId()        { return version; }

   @Override
   public    float getLatitude() { return latitude; }

   @Override
   public    float getLongitude() { return longitude; }

   @Override
   public String getName() { return provider; }

   @Override
   public int hashCode()
   {
      return (int) ( version ^ ( version >>> 32 ) );
   }
}
