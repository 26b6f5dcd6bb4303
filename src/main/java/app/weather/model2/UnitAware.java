/*
 * Gives wind speed and direction together with the converter that decides the units of the speed.
 */
package app.weather.model2;

import app.news.feed2.UnitConverter;

public interface UnitAware {

    UnitConverter getConverter();

    int         getWindSpeed();

    String      getWindDirection();
}
