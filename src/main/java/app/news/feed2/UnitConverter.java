package app.news.feed2;

import java.io.Serializable;

/**
 * Extends Serializable, so every implementation must hold only serializable state.
 */
public interface UnitConverter extends Serializable {

  int convertWindSpeed(int value);
   String getPrecipitationUnit();
   String getTemperatureUnit();
   String getWindSpeedUnit();
   int convertPrecipitation(int value);
   int convertTemperature(int value);
}
