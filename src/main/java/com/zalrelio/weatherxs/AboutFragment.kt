/*
 * Inflates the about layout, fills in the description and the installed version name, and gives
 * each of the two buttons an AboutClickListener with index 0 or 1. openWebsite and openTwitter
 * each read a URL string resource and open it through openUrl.
 */
package com.zalrelio.weatherxs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.callbacks.AboutClickListener
import app.callbacks.ViewIds

/**
 * About screen: the app description and version, and buttons to the web site and the Twitter page.
 */
class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.about, container, false)

        val context = requireContext()
        view.findViewById<TextView>(ViewIds.tv_about).text = getString(R.string.about_txt)
        // The version name is read from the package manager for this app's own package, so it
        // matches the installed build.
        view.findViewById<TextView>(ViewIds.tv_version).text =
            context.packageManager.getPackageInfo(context.packageName, 0).versionName

        view.findViewById<Button>(ViewIds.bt_about_website).setOnClickListener(AboutClickListener(this, 0))
        view.findViewById<Button>(ViewIds.bt_about_twitter).setOnClickListener(AboutClickListener(this, 1))

        return view
    }

    /**
     * Any failure to start a viewer, such as no app handling the link, is only printed, so the tap
     * has no visible effect.
     */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        @JvmStatic
        fun openWebsite(fragment: AboutFragment, v: View) {
            fragment.openUrl(fragment.getString(R.string.app_web_url))
        }

        @JvmStatic
        fun openTwitter(fragment: AboutFragment, v: View) {
            fragment.openUrl(fragment.getString(R.string.app_twitter_url))
        }
    }
}
