/*
 * An empty interface with no members; implementing it requires nothing.
 */
package app.weather.cache;

public interface FeedMarker {
}
