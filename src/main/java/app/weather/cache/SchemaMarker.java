package app.weather.cache;

/**
 * A marker interface implemented by the database helper.
 */
public interface SchemaMarker
{
}
