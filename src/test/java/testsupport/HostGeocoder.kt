/*
 * Robolectric shadow of Geocoder that answers each reverse lookup with a single Address at the
 * asked coordinates, its locality set to place.
 */
package testsupport

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/** The host's geocoder (Robolectric's answers nothing): it names any position [place]. */
@Implements(Geocoder::class)
class HostGeocoder {
    /**
     * max is ignored; exactly one address is always returned.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, max: Int): List<Address> =
        listOf(Address(Locale.getDefault()).apply { locality = place; setLatitude(latitude); setLongitude(longitude) })

    /**
     * Shared by every instance; StartLauncher sets it from start.place.
     */
    companion object { var place = "London" }
}
