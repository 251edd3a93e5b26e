/*
 * Builds the settings screen from a preference XML and keeps the notification, unit and theme
 * settings in step with shared preferences and the LocationManager2 singleton. When the screen is
 * built, a list of locations is made: a current-location entry at index 0, then the saved
 * locations. That list fills the notification city chooser, and the checkbox and city listeners
 * turn the chosen index into the stored "notification_selected_adr" and "notification_geoid"
 * values. Choosing the current location runs a permission check, which may show a disclosure
 * dialog. The dialog's positive button requests location permissions; its negative button or a
 * cancel falls back to the first saved location. Between onResume and onPause the fragment also
 * listens for preference changes, refreshing summaries, pushing units into LocationManager2 and
 * recording in "pref_modified" whether the theme changed.
 */
package app.callbacks

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager.getDefaultSharedPreferences
import androidx.core.content.ContextCompat
import app.geo.GeoAddress
import app.geo.LocationManager2
import androidx.core.app.ActivityCompat
import app.weather.Logger
import app.weather.Logger.Companion.LOG
import com.zalrelio.weatherxs.MainActivity
import com.zalrelio.weatherxs.R
import com.google.ads.consent.ConsentInformation

/**
 * Acts both as the screen and as its own shared-preference listener; that listener is registered
 * in onResume and removed in onPause.
 */
class WeatherPreferencesFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {
    private val TAG: String = WeatherPreferencesFragment::class.java.simpleName
    private lateinit var prefs: SharedPreferences
    /**
     * Snapshot of prefTheme taken when the screen is built; setTheme compares against it to detect
     * a theme change, and "1" matches the default used in every prefTheme lookup.
     */
    private var currentTheme = "1"

    /**
     * Rebuilt on every read. It loads the saved locations into LocationManager2 from default
     * preferences, then returns a new list. Index 0 is a synthetic current-location entry, and
     * index i for i ≥ 1 is saved location i-1. These indexes are exactly the entry values the city
     * ListPreference stores, so the order here must not change.
     */
    private val favList: ArrayList<GeoAddress?>
        get() {
            val manager: LocationManager2 =
                LocationManager2.getInstance()
            manager.loadAllLocations(getDefaultSharedPreferences(context))
            val drawList = manager.getListULocationCopy()

            //Attach current location
            val favList = ArrayList<GeoAddress?>()
            // The current-location entry carries only a label and type 1, with no coordinates,
            // country or geo ID.
            val curloc = GeoAddress()
            curloc.mFormattedAddress = getString(R.string.current_location)
            curloc.mType = 1
            favList.add(curloc)
            for (l in drawList) {
                val Ad = GeoAddress()
                Ad.mFormattedAddress = l.locationName
                Ad.mType = 4
                Ad.mLat = l.latitude.toString()
                Ad.mLon = l.longitude.toString()
                Ad.mCountry = l.locationCountry
                Ad.mCountryCode = l.locationCountryCode
                Ad.mTimeZone = l.getTimeZone(context)
                // A geo ID of 0 counts as absent and leaves mGeoID unset, so a null may later be
                // stored for "notification_geoid".
                if (l.locGeoID != 0L) Ad.mGeoID = l.locGeoID.toString()
                favList.add(Ad)
            }
            return favList
        }


    /**
     * Returns true only when the package manager reports the ARC device-management feature; a
     * detached fragment (null context) or any exception gives false.
     */
    private fun isRunningChromeOS(): Boolean {
        return try {
            context != null && requireContext().packageManager
                .hasSystemFeature("org.chromium.arc.device_management") == true
        } catch (ignore: Exception) {
            false
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preference_screen, rootKey)

        prefs = getDefaultSharedPreferences(context)
        currentTheme = prefs.getString("prefTheme", "1")!!

        // On this platform the whole notification category is removed, and none of the
        // notification listeners below are installed.
        if (isRunningChromeOS()) {
            val notifGroup = findPreference<PreferenceCategory>("prefNotifCategory")
            if (notifGroup != null) {
                preferenceScreen.removePreference(notifGroup)
            }
        }
        else {
            val notifyCity = findPreference<ListPreference>("pref_notif_city")
            val notifyTempType = findPreference<Preference?>("pref_notif_temp_type")
            // The summary joins the temperature and sensation labels with the two-value format
            // string.
            if (notifyTempType != null) notifyTempType.summary =
                getString(
                    R.string.text_two_values_coma,
                    getString(R.string.temperature_label),
                    getString(R.string.sensation)
                )
            // Read once; the same snapshot is captured by both listeners, so the indexes they
            // receive are resolved against this list even if saved locations change later.
            val favList =
                favList
            try {
                val addresses = ArrayList<String>()
                val index = ArrayList<String?>()
                var i = 0
                // Each label is the address plus country code, and each value is its index.
                // Example: with saved locations A and B, entries are [current, A, B] and values
                // are "0", "1", "2".
                for (fa in favList) {
                    addresses.add(fa!!.mFormattedAddress + " " + fa.mCountryCode)
                    index.add(i++.toString())
                }
                if (notifyCity != null) notifyCity.entries = addresses.toTypedArray()
                if (notifyCity != null) notifyCity.setEntryValues(index.toTypedArray())
            } catch (e: Exception) {
            }
            val notifyCb = findPreference<CheckBoxPreference>("pref_notif_enabled")
            // The checkbox must exist in the layout; the non-null assertion throws otherwise.
            val hasActiveCity = notifyCb!!.isChecked
            // With notifications off and at least two entries, the first saved location (index 1)
            // is preselected instead of the current location.
            if (!hasActiveCity) {
                val entries = notifyCity?.entries!!
                if (entries.size >= 2 && notifyCity != null)
                    notifyCity.setValueIndex(1)
            }
            val defCity = notifyCity?.value
            if (LOG) Logger.debug(TAG, "defCity=$defCity")

            // When the checkbox is turned on with index 0 selected, the permission check runs
            // first. Turning it off clears both stored keys and cancels the notification. Turning
            // it on stores "auto_gps" for a type-1 entry, or else the entry's saved address,
            // together with its geo ID. Returning true lets the checkbox keep its new value.
            notifyCb.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    val enabled = newValue as Boolean
                    if (enabled) {
                        // The city value is the index string set above, so it parses as an int.
                        val selIndex =
                            notifyCity!!.value.toInt()
                        if (selIndex == 0) {
                            notifyIfPermissionNeeded()
                        }
                    }
                    notifyCity?.isEnabled = enabled
                    notifyTempType?.isEnabled = enabled

                    if (!enabled) {
                        prefs.edit().remove("notification_selected_adr").apply()
                        prefs.edit().remove("notification_geoid").apply()
                        removeNotification()
                    } else {
                        val selId =
                            notifyCity!!.value
                        val id = selId.toInt()
                        // Guards against a stored index beyond the snapshot; in that case nothing
                        // is written.
                        if (favList != null && id < favList.size) {
                            if (LOG) Logger.debug(
                                TAG,
                                "notification_selected_adr=" + favList[id]?.getAddressToSave()
                            )
                            if (LOG) Logger.debug(TAG, "notification_geoid=" + favList[id]?.mGeoID)
                            // type 1 is the current (GPS) location
                            prefs.edit().putString(
                                "notification_selected_adr",
                                if (favList[id]?.mType == 1) "auto_gps" else favList[id]?.getAddressToSave()
                            ).apply()
                            prefs.edit().putString("notification_geoid", favList[id]?.mGeoID).apply()
                        }
                    }
                    true
                }

            // City picks go through the fragment's handleNotifEnabledChange with the same checkbox
            // and snapshot.
            notifyCity!!.onPreferenceChangeListener =
                PreferenceChangeListener(
                    notifyCb,
                    this,
                    favList
                )
            // The city chooser and temperature type start enabled only when notifications are on.
            notifyCity.isEnabled = notifyCb.isChecked
            notifyTempType?.isEnabled = notifyCb.isChecked
            //Alerts
            val prefAlerts = findPreference<PreferenceCategory>("prefAlerts")
            if (prefAlerts != null) {
                // An empty title when alerts are enabled; otherwise the offline text is shown.
                prefAlerts.title =
                    if (MainActivity.alertsEnabled) "" else getString(R.string.alerts_offline)
            }
        }
    }

    /**
     * Forwards each city change to the fragment, holding the checkbox and the location snapshot
     * passed in when it is created.
     */
    private class PreferenceChangeListener(
        private val notifyCb: CheckBoxPreference,
        private val globalRef: WeatherPreferencesFragment,
        private val favList: ArrayList<GeoAddress?>
    ) :
        Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
            return globalRef.handleNotifEnabledChange(notifyCb, favList, preference, newValue)
        }
    }

    /**
     * Runs for each new city value, whether the user picked it or selectFirstFav pushed it through
     * callChangeListener. newValue is an index string into favList. Picking index 0 while
     * notifications are checked starts the permission check. The address and geo ID are stored
     * whether or not notifications are enabled, and returning true lets the ListPreference keep
     * the value.
     */
    private fun handleNotifEnabledChange(
        notifyCb: CheckBoxPreference,
        favList: ArrayList<GeoAddress?>?,
        preference: Preference,
        newValue: Any
    ): Boolean {
        val id =
            newValue.toString().toInt()
        if (notifyCb.isChecked && id == 0) {
            notifyIfPermissionNeeded()
        }
        if (LOG) Logger.debug(TAG, "notification_selected_adr=" + favList?.get(id)?.getAddressToSave())
        if (LOG) Logger.debug(TAG, "notification_geoid=" + favList?.get(id)?.mGeoID)
        // Type 1 is stored as "auto_gps" instead of an address; example: index 0 → "auto_gps",
        // index 2 → the second saved location's address.
        prefs.edit()
            .putString(
                "notification_selected_adr",
                if (favList?.get(id)?.mType == 1) "auto_gps" else favList?.get(
                    id
                )?.getAddressToSave()
            ).apply()
        prefs.edit().putString("notification_geoid", favList?.get(id)?.mGeoID).apply()
        return true
    }


    /**
     * Cancels the notification by its fixed integer ID and, from Android O on, deletes two
     * channels named from the app name: the name itself and the name with "_min". Failures are
     * printed and otherwise ignored.
     */
    private fun removeNotification() {
        try {
            val nMgr: NotificationManager =
                requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nMgr.cancel(-1094837777)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelName =
                    getString(R.string.weatherxs_app_name)
                nMgr.deleteNotificationChannel(channelName)
                nMgr.deleteNotificationChannel("${channelName}_min")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Index 1 is the first saved location. With none saved, index 1 is out of range, and the
     * exception is swallowed, leaving the value unchanged. The choice goes through the change
     * listener, as a pick in the list does, so the notification's address is saved with it.
     */
    private fun selectFirstFav() {
        try {
            val notifyCity = findPreference<ListPreference>("pref_notif_city")
            // callChangeListener returns the listener's result, which is true unless it throws, so
            // the value is set only after the notification keys are written.
            if (notifyCity!!.callChangeListener(notifyCity.entryValues[1])) notifyCity.setValueIndex(1)
        } catch (ignore: Exception) {
        }
    }

    /**
     * Each resume re-registers the listener, may drop the ad category, refreshes list summaries
     * and may run the permission check.
     */
    override fun onResume() {
        super.onResume()
        if (LOG) Logger.debug(TAG, "onResume")
        prefs.registerOnSharedPreferenceChangeListener(this)

        var inEEA = false
        try {
            // If the consent lookup fails, inEEA stays false, which removes the ad category below.
            inEEA = ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown
        } catch (e: Exception) {
        }
        if (LOG) Logger.debug(TAG, "inEEA=$inEEA")
        // The ad category is kept only when "haspaid" is false and inEEA is true; any other
        // combination removes it.
        if (getDefaultSharedPreferences(context).getBoolean("haspaid", false) || !inEEA) {
            val advGroup = findPreference<PreferenceCategory>("prefAdvCategory")
            if (advGroup != null) {
                preferenceScreen.removePreference(advGroup)
            }
        }

        // Keys whose summary shows the chosen entry's label; missing keys and non-list preferences
        // are skipped.
        val elems = arrayOf(
            "prefTemp", "prefWind",
            "prefPressure", "prefTempOrder", "prefTempOrder",
            "prefTheme", "prefAdvType", "prefWeatherAlerts",
            "prefGraphView", "pref_notif_city"
        )
        for (key in elems) {
            val p = findPreference<Preference>(key)
            if (p is ListPreference) {
                p.summary = p.entry
            }
        }

        // A true "ask_perm" extra on the activity's intent runs the permission check, and does so
        // on every resume while the intent keeps the extra.
        if (activity?.intent?.hasExtra("ask_perm")!!) {
            if (activity?.intent!!.getBooleanExtra("ask_perm", false)) {
                if (LOG) Logger.debug(TAG, "ask_perm")
                notifyIfPermissionNeeded()
            }
        }
    }

    /**
     * Below Android M it returns at once, with no check. Before Q it needs fine and coarse
     * location; from Q on, background location is also required. If any is missing, a disclosure
     * dialog is shown. All exceptions are swallowed, so a detached fragment shows nothing.
     */
    private fun notifyIfPermissionNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

        try {
            var allPermsGranted: Boolean
            allPermsGranted = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                ContextCompat.checkSelfPermission(
                    requireContext().applicationContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(
                            requireContext().applicationContext,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
            } else {
                ContextCompat.checkSelfPermission(
                    requireContext().applicationContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(
                            requireContext().applicationContext,
                            Manifest
                                .permission.ACCESS_COARSE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
            }

            if (LOG) Logger.debug(TAG, "notifyIfPermissionNeeded permsGranted=$allPermsGranted")
            if (!allPermsGranted) {
                try {
                    //Dialog explaining the permission
                    val builder =
                        AlertDialog.Builder(requireContext(), R.style.SystemDialog)
                    builder.setTitle(R.string.in_app_disclosure_title)
                    val permStr: String
                    // The message matches what will be requested: the foreground explanation
                    // before Q, and the background disclosure plus feature list from Q on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        permStr = getString(
                            R.string
                                .permission_explanation_access_fine_location
                        )
                    } else {
                        permStr = getString(R.string.in_app_disclosure_background_pos) +
                                "\n\n" +
                                getString(
                                    R
                                        .string.in_app_disclosure_features_list_xs
                                )
                    }
                    builder.setMessage(permStr)
                    builder.setPositiveButton(
                        getString(R.string.tab_settings),
                        PermissionDialogClickListener(
                            this,
                            AlertDialog.BUTTON_POSITIVE
                        )
                    )
                    builder.setNegativeButton(
                        getString(R.string.cancel),
                        PermissionDialogClickListener(
                            this,
                            AlertDialog.BUTTON_NEGATIVE
                        )
                    )

                    val permDialogCancel: PermissionDialogCancelListener =
                        PermissionDialogCancelListener(
                            this
                        )
                    // A cancel, such as back or a tap outside, ends the same way as the negative
                    // button: the first saved location is selected.
                    builder.setOnCancelListener(permDialogCancel)
                    val dialog = builder.create()
                    dialog.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (ignore: Exception) {
        }
    }


    /**
     * Picks the action from the button it was created for, not from the click argument.
     */
    private class PermissionDialogClickListener(
        private val globalRef: WeatherPreferencesFragment,
        private val whichButton: Int
    ) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, i: Int) {
            if (whichButton == AlertDialog.BUTTON_POSITIVE) {
                globalRef.requestLocationPermissions(dialog, i)
            } else if (whichButton == AlertDialog.BUTTON_NEGATIVE) {
                globalRef.selectFirstFavOnTabSettings(dialog, i)
            }
        }
    }

    /**
     * Sends a dialog cancel to the fragment's fallback handler.
     */
    private class PermissionDialogCancelListener(private val globalRef: WeatherPreferencesFragment) :
        DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface) {
            globalRef.onPermissionDialogDismissed(dialog)
        }
    }

    /**
     * All branches use request code 10, which onRequestPermissionsResult handles. Before Q, coarse
     * and fine location are requested. On Q, background location is requested with them. From R
     * on, background location is requested alone once fine and coarse are both granted; otherwise
     * only fine and coarse are requested, so background needs a second pass through the dialog.
     */
    private fun requestLocationPermissions(dialog: DialogInterface?, id: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            requestPermissions(
                arrayOf<String>(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ), 10
            )
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            requestPermissions(
                arrayOf<String>(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ), 10
            )
        } else if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // From R on, background location is asked on its own once foreground is granted.
            requestPermissions(
                arrayOf<String>(
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ), 10
            )
        } else {
            requestPermissions(
                arrayOf<String>(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ), 10
            )
        }
    }

    /**
     * Negative button: falls back to the first saved location.
     */
    private fun selectFirstFavOnTabSettings(dialog: DialogInterface?, id: Int) {
        selectFirstFav()
    }

    /**
     * Cancel: the same fallback as the negative button.
     */
    private fun onPermissionDialogDismissed(dialog: DialogInterface?) {
        selectFirstFav()
    }

    override fun onPause() {
        super.onPause()
        if (LOG) Logger.debug(TAG, "onPause")
        // Pairs with the registration in onResume, so changes made while the screen is paused are
        // not observed here.
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * For request code 10, a denied permission whose rationale should no longer be shown counts as
     * permanently denied and sets "stop_info_perms" to true. Granted results and other denials
     * write nothing, and other codes go to the superclass.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (LOG) Logger.debug(TAG, "onRequestPermissionsResult requestCode=$requestCode")
        when (requestCode) {
            10 -> {
                if (grantResults.isNotEmpty()) {
                    for (i in grantResults.indices) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                    requireActivity(),
                                    permissions[i]
                                )
                            ) {
                                //permanent deny
                                prefs.edit().putBoolean("stop_info_perms", true).apply()
                                if (LOG) Logger.error(
                                    TAG, StringBuilder("shouldShowRequestPermissionRationale returns false for:").append(
                                        permissions[i]
                                    ).append(" never ask again").toString()
                                )
                            }
                        }
                    }
                }
            }

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Runs for each changed key while the screen is resumed, including keys written by this
     * fragment's own listeners.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, s: String?) {
        if (LOG) Logger.debug(TAG, "onSharedPreferenceChanged")
        //Update summaries
        val p = findPreference<Preference>(s.toString())
        // A changed list preference shows its chosen label as its summary; a missing key or other
        // preference type is skipped.
        if (p is ListPreference) {
            p.summary = p.entry
        }

        //Update the LocationManager
        if (prefs != null) {
            // A prefTemp value of "1" turns metric on; any other value turns it off.
            val pref_temp = prefs.getString("prefTemp", "1")
            LocationManager2.getInstance().setUseMetric(pref_temp == "1")

            // Wind and pressure values are stored as numeric strings with default "1" and parsed
            // to ints here.
            LocationManager2.getInstance().setWindSpeedType(
                prefs.getString("prefWind", "1")!!.toInt()
            )

            LocationManager2.getInstance().setPressureUnit(
                prefs.getString(
                    "prefPressure",
                    "1"
                )!!.toInt()
            )

            // Records in "pref_modified" whether the theme changed: 2 if it did, 1 otherwise.
            var retVal = setTheme(prefs)
            prefs.edit().putInt("pref_modified", if (retVal) 2 else 1).apply()
        }
    }

    /**
     * Returns true when prefTheme differs from the snapshot in currentTheme. Before returning, it
     * saves the current location's name under "last_loc" and saves all locations through
     * LocationManager2. currentTheme is not updated here, so once the theme differs, each later
     * preference change also returns true.
     */
    private fun setTheme(prefs: SharedPreferences): Boolean {
        val configTheme = prefs.getString("prefTheme", "1")!!
        if (currentTheme == configTheme) {
            return false
        }

        if (LocationManager2.getInstance().getCurLocation() != null) {
            this.prefs.edit()
                .putString(
                    "last_loc",
                    LocationManager2.getInstance().getCurLocation().getLocationName()
                )
                .apply()
            LocationManager2.getInstance().saveAllLocations(context, this.prefs, true)
        }

        return true
    }
}
