/*
 * Feeds values passed to b into MainActivity callbacks for location and address loads, casting
 * each value to the type that the kind's callback expects.
 */
package app.callbacks;

import com.zalrelio.weatherxs.MainActivity;

import app.weather.data.WeatherViewModel;
import app.geo.GeoAddress;
import y0.o_2;

public final class MainActivityConsumer implements o_2 {
    // Selects which MainActivity callback receives the observed value.
    public final int kind;
    public final MainActivity activity;

    public MainActivityConsumer(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void b(Object v) {
        // There is no branch for kind 2, so kind 2, like any kind of 6 or above, goes to
        // onAddressChanged and must carry a GeoAddress.
        switch (kind) {
            case 0: MainActivity.onInitLocationLoaded(activity, (GeoAddress) v); break;
            case 1: MainActivity.onLocalizeLocationLoaded(activity, (GeoAddress) v); break;
            // Kind 3 expects a Long and kind 4 a load status; a value of any other type fails the
            // cast.
            case 3: MainActivity.onResumeLocationLoaded(activity, (Long) v); break;
            case 4: MainActivity.onCityFavLocationLoaded(activity, (WeatherViewModel.LoadStatus) v); break;
            case 5: MainActivity.onAddressLoaded(activity, (GeoAddress) v); break;
            default: MainActivity.onAddressChanged(activity, (GeoAddress) v); break;
        }
    }
}
