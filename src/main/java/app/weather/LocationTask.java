/*
 * Runnable that dispatches a fallback by mode: 0 runs useHttpFallbackAdr, and any other value runs
 * useHttpFallbackLoc. GeoLocator starts each task on its own new thread.
 */
package app.weather;

public final class LocationTask
  implements Runnable
{

  public final int mode;
  public final GeoLocator geoLocator;


  public LocationTask (GeoLocator geoLocator, int mode)
  {
    this.mode = mode;
    this.geoLocator = geoLocator;
  }

  @Override
  public final void run ()
  {
    switch (mode) {
      case 0:
        GeoLocator.useHttpFallbackAdr(geoLocator);
        return;
      default:
        GeoLocator.useHttpFallbackLoc(geoLocator);
        return;
    }
  }
}
