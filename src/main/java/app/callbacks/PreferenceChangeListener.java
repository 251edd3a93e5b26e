/*
 * Holds three values for one of two callbacks. The preferences constructor serves
 * onPreferenceChange, which passes the checkbox, fragment and list, plus the changed preference,
 * to the notification handler. The home constructor serves b, which passes the fragment, view
 * model and third value along with each load status.
 */
package app.callbacks;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.zalrelio.weatherxs.HomeFragment;

import app.weather.data.WeatherViewModel;

import y0.o_2;

import java.util.ArrayList;

public final class PreferenceChangeListener implements o_2, Preference.OnPreferenceChangeListener {
    /**
     * The fields are untyped, and each callback casts them back to the types its constructor took,
     * so calling the other callback on the same instance fails the cast.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public PreferenceChangeListener(CheckBoxPreference first, WeatherPreferencesFragment second, ArrayList third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public PreferenceChangeListener(HomeFragment first, WeatherViewModel second, v0.e_2 third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return WeatherPreferencesFragment.handleNotifEnabledChange((CheckBoxPreference) first, (WeatherPreferencesFragment) second, (ArrayList) third, preference, newValue);
    }

    @Override
    public void b(Object v) {
        HomeFragment.onWeatherStatusChanged((HomeFragment) first, (WeatherViewModel) second, (v0.e_2) third, (WeatherViewModel.LoadStatus) v);
    }
}
