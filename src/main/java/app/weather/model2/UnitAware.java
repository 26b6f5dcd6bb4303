package app.weather.model2;

import app.news.feed2.ThemeResources;

/**
 * Values that depend on a unit mapping. getWindSpeed returns the mapped value in the
 * implementations here.
 */
public interface UnitAware {

    ThemeResources getConverter();

    int         getWindSpeed();

    String      getWindDirection();
}
