/*
 * Resolves the device position into a GeoAddress and publishes it through LiveData. getLocation
 * stores the context and, on a worker thread, registers this object as callback with
 * app.geoloc.GeoLocator. The notify callbacks then reverse-geocode a best fix, post the first
 * address found, or start a LocationTask that falls back to HTTPGeoLoc. Fallback outcomes end in
 * postValue on location, with the empty address field standing for nothing found. usedHttpLoc
 * records whether the HTTP fallback ran.
 */
package app.weather;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Geocoder;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.LinkedList;
import java.util.Locale;

import app.geo.GeoAddress;
import app.geo.LocationManager2;

import kotlin.jvm.internal.Intrinsics;

public final class GeoLocator
implements app.geoloc.GeoLocator.LocationCallback{

  private final String TAG = GeoLocator.class.getSimpleName();
  /**
   * Written from worker threads, hence postValue throughout; getLocation returns this same
   * instance.
   */
  private MutableLiveData<GeoAddress> location= new MutableLiveData<>();
  /**
   * Blank address posted when neither fallback finds anything.
   */
  private GeoAddress address = new GeoAddress();
  /**
   * Null until getLocation sets it; reverseGeo and HTTPGeoLoc read it.
   */
  private Context appContext;
  private boolean usedHttpLoc;

// if no address is found use alternative methods
  public static final void useHttpFallbackAdr (GeoLocator geoLocator) {
    Intrinsics.checkNotNullParameter(geoLocator , "geoLocator");
    if (Logger.Companion.getLOG()) {
      Logger.Companion.d(geoLocator.TAG , "notifyLocFound no loc use HTTPGeoLoc");
    }
    final GeoAddress address = app.geoloc.GeoLocator.HTTPGeoLoc(geoLocator.appContext);
    geoLocator.setUsedHttpLoc(true);
    // With no result the empty address is posted: observers then report that nothing was found.
    geoLocator.location.postValue(address != null ? address : geoLocator.address);
  }

  /**
   * A non-null HTTP result is not posted directly: its mLat and mLon strings are parsed and passed
   * to reverseGeo. If parsing throws, for example on a non-numeric value, the raw HTTP address is
   * posted instead. The flag is set first so observers see true.
   */
  public static final void useHttpFallbackLoc(GeoLocator geoLocator) {
    Intrinsics.checkNotNullParameter(geoLocator , "geoLocator");
    if (Logger.Companion.getLOG()) {
      Logger.Companion.d(geoLocator.TAG , "notifyLocFound no loc use HTTPGeoLoc");
    }
    final GeoAddress address = app.geoloc.GeoLocator.HTTPGeoLoc(geoLocator.appContext);
    geoLocator.setUsedHttpLoc(true);
    if (address != null) {
      if (Logger.Companion.getLOG())
        Logger.Companion.d(geoLocator.TAG , "HTTPGeoLoc OK");
      try {
        double lat = Double.parseDouble(address.mLat);
        double lon = Double.parseDouble(address.mLon);
        geoLocator.reverseGeo(lat, lon);

      } catch (Exception ignored) {
        if (Logger.Companion.getLOG()) {
          Logger.Companion.d(geoLocator.TAG , "HTTPGeoLoc not found");
        }
        geoLocator.location.postValue(address);
      }
    }
    else {
      if (Logger.Companion.getLOG()) {
        Logger.Companion.d(geoLocator.TAG , "HTTPGeoLoc not found");
      }
      geoLocator.location.postValue(geoLocator.address);
    }
  }
  /**
   * Hands this object to app.geoloc.GeoLocator as its callback; the created instance is not kept.
   */
  public static final void requestLocation(Context context, GeoLocator geoLocator) {

    Intrinsics.checkNotNullParameter(context , "context");
    Intrinsics.checkNotNullParameter(geoLocator , "geoLocator");
    new app.geoloc.GeoLocator(context, geoLocator, 1, false);

  }

 /**
  * The locale comes from the context configuration and stays null if appContext, its resources or
  * its configuration is missing. The lookup with a fresh Geocoder then runs on its own thread with
  * this object as callback.
  */
 private void reverseGeo(final double latitude, final double longitude) {
   Locale lc1 = null;
   if (this.appContext != null) {
     final Resources resources = this.appContext.getResources();
     if (resources != null) {
       final Configuration config = resources.getConfiguration();
       if (config != null) {
         lc1 = config.locale;
       }
     }
   }
   final GeoLocator geoLocator = this;
   final Locale locale = lc1;
   new Thread( () -> {
      Intrinsics.checkNotNullParameter(geoLocator, "this$0");
      app.geoloc.GeoLocator.reverseGeo(new Geocoder(geoLocator.appContext, locale),
        LocationManager2.getInstance().getUserLocale(),
        latitude,
        longitude,
        geoLocator,
        locale);}).start();
 }

  /**
   * Returns the LiveData at once; a value arrives later by postValue. Each call starts another
   * request feeding the same LiveData.
   */
  public final LiveData<GeoAddress> getLocation(Context appContext) {
    Intrinsics.checkNotNullParameter(appContext, "appContext");
    this.appContext = appContext;
    Thread thread = new Thread(() -> requestLocation(appContext, this));
    thread.start();
    return this.location;
  }

  public final boolean getUsedHttpLoc() {
    return this.usedHttpLoc;
  }

  /**
   * Only a non-null list with isBestLocation false posts its first entry; otherwise the mode 0
   * fallback starts on a new thread.
   */
  @Override
  public void notifyAdrFound(LinkedList<GeoAddress> addresses, boolean isBestLocation) {

      if (isBestLocation || addresses == null) {
        if (Logger.Companion.getLOG()) {
          Logger.Companion.d(this.TAG , "notifyAdrFound error");
        }
        new Thread((Runnable)(new LocationTask( this, 0))).start();
      }
      else {
        if (Logger.Companion.getLOG()) {
          Logger.Companion.d(this.TAG , "notifyAdrFound success!");
        }
        location.postValue(addresses.get(0));
      }

  }

  /**
   * A best fix is reverse-geocoded; otherwise mode 1 runs the HTTP location fallback. status is
   * unused.
   */
  @Override
  public void notifyLocFound(int status, boolean isBestLocation, double latitude, double longitude) {
    if (isBestLocation) {
      if (Logger.Companion.getLOG()) {
        Logger.Companion.d(this.TAG , "notifyLocFound success!");
      }
      this.reverseGeo(latitude, longitude);
    }
    else
      new Thread((Runnable)(new LocationTask( this, 1))).start();
  }

  @Override
  public void notifyNoLocSource() {
    new Thread((Runnable)(new LocationTask( this, 1))).start();
  }

  public final void setUsedHttpLoc(boolean usedHttpLoc) {
    this.usedHttpLoc = usedHttpLoc;
  }
}
