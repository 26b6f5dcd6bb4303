/*
 * Marker type that location requests pass around; it declares no methods.
 */
package app.location;

public interface LocationCallback
{
}
