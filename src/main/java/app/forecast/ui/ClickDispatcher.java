/*
 * Sends a view click to one of two static handlers on CityFavAdapter, picked by the mode fixed at
 * construction: 0 selects the add-location handler and any other value the city-item handler.
 */
package app.forecast.ui;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
public final CityFavAdapter target;
public final int mode;

public ClickDispatcher(CityFavAdapter target, int mode) {
        this.mode = mode;
        this.target = target;
}

@Override
public final void onClick(View v) {
    switch (mode) {
        case 0:
            CityFavAdapter.onAddLocationClick(target, v);
            break;

        default:
            CityFavAdapter.onCityItemClick(target, v);
            break;
    }
}
}
