/*
 * Orders GeoAddress values for the favourites or the history list by delegating to a
 * CitiesFavsFragment comparison, with one shared instance for each order.
 */
package app.callbacks;

import com.zalrelio.weatherxs.CitiesFavsFragment;

import java.util.Comparator;

import app.geo.GeoAddress;

public final class CityComparator implements Comparator {
    // Selects which ordering is applied.
    public final int kind;

    public CityComparator(int kind) {
        this.kind = kind;
    }

    /**
     * The class holds no state besides the final kind, so one instance can serve every sort of its
     * list.
     */
    public static final CityComparator favsComparator = new CityComparator(0);
    public static final CityComparator historyComparator = new CityComparator(1);

    @Override
    public final int compare(Object a1, Object a2) {
        switch (kind) {
            case 0: return CitiesFavsFragment.compareAddressesForFavs((GeoAddress) a1, (GeoAddress) a2);
            default: return CitiesFavsFragment.compareAddressesForHistory((GeoAddress) a1, (GeoAddress) a2);
        }
    }
}
