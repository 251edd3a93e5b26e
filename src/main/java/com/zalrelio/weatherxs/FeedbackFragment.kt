/*
 * Shows the feedback screen, where a pro purchase button, a share button and an issue button hand
 * off to the hosting FeedbackActivity or to an email app. onCreateView reads preferences and the
 * paid flag into fields that the report builder reuses later. The report can therefore run only
 * after the view is created, which is ensured because it is reached only through a click listener
 * set up there. The report collects app, device, unit, location and timezone details as plain text
 * lines and opens an email draft containing them.
 */
package com.zalrelio.weatherxs

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.callbacks.ViewIds
import app.geo.LocationManager2
import app.weather.Logger
import java.io.File
import java.util.Date

class FeedbackFragment : Fragment() {

    private val TAG = "FeedbackFragment"

    private lateinit var prefs : SharedPreferences
    private var hasPaid = false

    // If the user has paid then we do not offer the option of paying anymore.
    // Otherwise it is enabled and an on-click listener is assigned to facilitate the purchase process
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.feedback, container, false)

        // prefs is lateinit and is assigned only here, before any click can reach buildSendReport,
        // which reads it for the unit lines; the paid flag is false when it was never stored.
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        hasPaid = prefs.getBoolean("haspaid", false)

        if (hasPaid) {
            view.findViewById<Button>(ViewIds.bt_get_pro).visibility = View.GONE
            view.findViewById<TextView>(ViewIds.why_pro).text = getString(R.string.get_pro_thanks)
        }
        else {
            view.findViewById<TextView>(ViewIds.why_pro).text = getString(R.string.why_get_pro) +
                    "\n\n" +
                    getString(R.string.get_pro_info)

            // This cast and the ones below expect the host to be a FeedbackActivity; any other
            // host makes the click throw ClassCastException.
            view.findViewById<Button>(ViewIds.bt_get_pro).setOnClickListener {
                (activity as FeedbackActivity).clickedBuyPro()
            }
        }
        // The share and issue buttons are wired whether or not the user has paid.
        view.findViewById<Button>(ViewIds.bt_review).setOnClickListener {
            (activity as FeedbackActivity).shareApp()
        }
        view.findViewById<Button>(ViewIds.bt_issue).setOnClickListener {
            buildSendReport()
        }

        return view
    }

    /**
     * Build an email to support with as much information as possible.
     */
    private fun buildSendReport() {

        // All collection runs inside one try block: an exception anywhere drops the whole report
        // and is only logged, and only when Logger.LOG is set.
        val context = requireContext()

        try {
            val report = StringBuilder()
            val packageName = requireContext().packageName

            val packageInfo = context.packageManager!!.getPackageInfo(packageName, 0)
            report.append("AppID: $packageName")
            report.append("\n")
            report.append("AppVersion: ${packageInfo.versionName}")
            report.append("\n")
            report.append("Locale: ${resources!!.configuration.locale}")
            report.append("\n")
            report.append("Manufacturer: ${Build.MANUFACTURER}")
            report.append("\n")
            report.append("RealName: ${Build.MODEL}")
            report.append("\n")
            report.append("DeviceCode: ${Build.DEVICE}")
            report.append("\n")
            report.append("OSVersion: ${Build.VERSION.RELEASE}")
            report.append("\n")
            report.append("Build: ${Build.DISPLAY}")
            report.append("\n")
            report.append("Tablet mode: ${resources.getBoolean(R.bool.tablet_large_screen)}")
            val rooted = isRooted()
            report.append("\n")
            report.append("Rooted: $rooted")
            report.append("\n")
            // This second package lookup has its own catch, so a failure here reports Internal
            // instead of abandoning the report.
            var runningOnExternalStorage: Boolean
            try {
                val pm = context.packageManager!!
                val pi: PackageInfo = pm.getPackageInfo(packageName, 0)
                runningOnExternalStorage = pi.applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE == 262144
            } catch (e: Exception) {
                runningOnExternalStorage = false
            }
            report.append("Storage: ${(if ((runningOnExternalStorage)) "SD External" else "Internal")}")
            report.append("\n")
            // Resolves the default home-screen activity; the launcher package stays ? if that
            // resolution fails.
            var launcherApp = "?"
            try {
                val home = Intent(Intent.ACTION_MAIN)
                home.addCategory(Intent.CATEGORY_HOME)
                val resolveInfo = context.packageManager!!
                    .resolveActivity(
                        home,
                        PackageManager.MATCH_DEFAULT_ONLY)
                launcherApp = resolveInfo.activityInfo.packageName
            } catch (e: Exception) { }
            report.append("Launcher: $launcherApp")
            report.append("\n")

            // report whether the user has purchased the product
            report.append("Version" + if (hasPaid) ": pro" else ": free")

            report.append("\n")
            // This is true only when prefTemp is the string 1, which is also the default when the
            // preference is unset.
            report.append("Metric: " + (prefs.getString("prefTemp", "1") == "1") )
            report.append("\n")
            // Values outside 1 to 6 append no text, which leaves an empty line.
            when (prefs.getString("prefWind", "1")!!)
            {
                "1" -> report.append("Wind speed:  kmh")
                "2" -> report.append("Wind speed:  mph")
                "3" -> report.append("Wind speed:  ms")
                "4" -> report.append("Wind speed:  ps")
                "5" -> report.append("Wind speed:  knots")
                "6" -> report.append("Wind speed:  Beaufort")
            }

            report.append("\n")
            val locations : LocationManager2.Location2?
            locations = LocationManager2.getInstance().defaultGPSLocation
            // Writes the default GPS location as its geo ID plus its name, or the word null when
            // there is none.
            report.append("GeoID: " + if (locations == null) "null" else locations!!.locGeoID.toString() + " " + locations!!.locationName)
            report.append("\n")

            if (locations == null)
                report.append("CityTimezone: -")
            else try {
                val tzCity = java.util.TimeZone.getTimeZone(locations!!.getTimeZone(context))
                val offsetCity = tzCity.rawOffset / (1000.0f * 3600.0f)
                var dstCity = 0.0f
                if (tzCity.inDaylightTime(Date())) {
                    dstCity = tzCity.dstSavings / (1000.0f * 3600.0f)
                }

                report.append("CityTimezone: " + locations!!.getTimeZone(context) + " Offset=" + offsetCity + " DST=" + dstCity)
            } catch (e: Exception) {
            }

            report.append("\n")
            // also send the GeoID and timezone of the location that is currently active
            // note that this information can be quite different from the above...
            val currentActiveLocation = LocationManager2.getInstance().curLocation
            // GeoIDActive is written only for type 4 locations, but the timezone block below runs
            // for any non-null active location.
            if (currentActiveLocation != null && currentActiveLocation.type == 4) {
                report.append("GeoIDActive: ")
                report.append(currentActiveLocation.locGeoID)
                report.append(" ")
                report.append(currentActiveLocation.locationName)
                report.append("\n")
            }

            // With no active location the !! throws, the catch swallows the exception and the
            // CityTimezoneActive line is left out.
            try {
                val tzCity = java.util.TimeZone.getTimeZone(currentActiveLocation!!.getTimeZone(context))
                val offsetCity = tzCity.rawOffset / (1000.0f * 3600.0f)
                var dstCity = 0.0f
                if (tzCity.inDaylightTime(Date())) {
                    dstCity = tzCity.dstSavings / (1000.0f * 3600.0f)
                }

                report.append("CityTimezoneActive: " + currentActiveLocation!!.getTimeZone(context) + " Offset=" + offsetCity + " DST=" + dstCity)
            } catch (e: java.lang.Exception) {
            }

            report.append("\n")
            // also send the device timezone
            val tz = java.util.TimeZone.getDefault()
            val offset = tz.rawOffset / (1000.0f * 3600.0f)
            var dst: Number = 0
            if (tz.inDaylightTime(Date())) {
                dst = tz.dstSavings / (1000.0f * 3600.0f)
            }
            report.append("DeviceTimezone: " + tz.displayName + " Offset=" + offset + " DST=" + dst)


            // The subject tag takes the first two letters of the uppercased locale, so en_US
            // becomes EN.
            var localeInfo = resources!!.configuration.locale.toString()
            localeInfo = localeInfo.uppercase()
            localeInfo = localeInfo.substring(0, 2);

            // SENDTO with a bare mailto: URI limits the candidate apps to email clients.
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse("mailto:")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Android," + localeInfo + ",WeatherXS]")
            emailIntent.putExtra(Intent.EXTRA_TEXT, report.toString())
            // When no email app is installed, nothing is started and the user sees no message.
            val canSendMail = emailIntent.resolveActivity(context.packageManager!!) != null
            if (canSendMail) {
                startActivity(emailIntent)
            }
        } catch (e: Exception) {
            if (Logger.LOG) Logger.e(TAG, e.message?:"")
        }
    }

    /**
     * Returns true when a file named su exists in any of the listed directories; an exception
     * during the scan ends it with false.
     */
    private fun isRooted(): Boolean {
        try {
            val suFiles = arrayOf("/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/",
                "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/")
            for (suFile in suFiles) {
                if (File(suFile + "su").exists()) {
                    return true
                }
            }
        } catch (e: Exception) {
        }
        return false
    }
}
