package com.zalrelio.weatherxs

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.callbacks.ViewIds
import app.callbacks.WeatherPreferencesFragment

/**
 * Nav destination settingsActivity: hosts WeatherPreferencesFragment in the container `settings`. The fragment
 * reads the intent extra `ask_perm` (copied from the navigation arguments) itself.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(ViewIds.settings, WeatherPreferencesFragment())
                .commit()
        }

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }
}
