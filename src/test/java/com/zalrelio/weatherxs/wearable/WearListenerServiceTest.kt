package com.zalrelio.weatherxs.wearable

import android.app.Application
import android.net.Uri
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import app.geo.LocationManager2
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WearListenerServiceTest {
    /**
     * The Robolectric application; the service is expected to read its default preferences, so the
     * test sets its values there.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun clear() = DataClient.itemsPut.clear()

    /** A watch's data item at the path. */
    private fun message(path: String) = DataEventBuffer(listOf(DataEvent {
        DataItem { Uri.Builder().scheme("wear").authority("watch").path(path).build() }
    }))

    /**
     * Builds the service and runs its onCreate; each call gives a new instance, so no state
     * carries over from an earlier message.
     */
    private fun service() = Robolectric.buildService(WearListenerService::class.java).create().get()

    @Test
    fun syncRequestIsAnsweredWithTheFavouritesAndUnits() {
        // the saved favourites (London and New York on first load), imperial, highest temperature first
        LocationManager2.getInstance().loadAllLocations(prefs)
        // Kept verbatim so that the reply's "favs" can be compared to it string for string.
        val favs = prefs.getString(LocationManager2.PREF_SAVED_LOCATIONS, "")!!
        assertTrue(favs.contains("London"))
        // commit() writes synchronously, so the service sees these strings before onDataChanged
        // runs.
        prefs.edit().putString("prefTemp", "2").putString("prefTempOrder", "2").putString("prefWeatherAlerts", "2").commit()

        service().onDataChanged(message("/syncXS"))

        // single() fails if the service put no item or more than one.
        val reply = DataClient.itemsPut.single()
        assertEquals("/refresh", reply.uri.path)
        assertEquals(favs, reply.dataMap.getString("favs"))
        assertFalse(reply.dataMap.getBoolean("metric"))
        assertFalse(reply.dataMap.getBoolean("lowest_temp_first"))
        assertEquals("2", reply.dataMap.getString("alerts_config"))

        // Only units and order change; alerts stays "2", and itemsPut is not cleared, so the
        // second reply is at index 1.
        prefs.edit().putString("prefTemp", "1").putString("prefTempOrder", "1").commit()
        service().onDataChanged(message("/syncXS"))
        assertTrue(DataClient.itemsPut[1].dataMap.getBoolean("metric"))
        assertTrue(DataClient.itemsPut[1].dataMap.getBoolean("lowest_temp_first"))
    }

    @Test
    fun otherPathsGetNoReplyAndNoFavouritesGiveError() {
        LocationManager2.getInstance().loadAllLocations(prefs)
        // Favourites are loaded here, so the lack of a reply comes from the path alone and not
        // from an empty list.
        service().onDataChanged(message("/other"))
        assertTrue(DataClient.itemsPut.isEmpty())

        // With the saved list empty, a sync still gets a reply, but its "favs" is "error".
        prefs.edit().putString(LocationManager2.PREF_SAVED_LOCATIONS, "").commit()
        service().onDataChanged(message("/syncXS"))
        assertEquals("error", DataClient.itemsPut.single().dataMap.getString("favs"))
    }
}
