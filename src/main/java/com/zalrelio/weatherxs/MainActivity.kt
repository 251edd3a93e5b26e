/*
 * Runs the app's main weather screen: it starts Play Billing, ads, Firebase Remote Config and
 * location lookup, then turns each chosen location into a load request on the weather view model.
 * A location comes from the launch intent, saved defaults, a GPS or network fix, or the favourites
 * list, and is registered on the UserLocation singleton before `viewModel.loadDataLoc` is called.
 * The view model's `status` LiveData drives the rest: it hides the loading animation, rebuilds the
 * display-data cache, starts ads, preloads the radar map, fetches alerts and redraws the home
 * header through `initHomeScreen`. Bottom navigation, the toolbar arc header and the collapsing
 * app bar are coordinated here with short delayed posts on a shared main-thread `handler`. Paid
 * status is kept in the `haspaid` preference and the `proVersion` field, and every ad path checks
 * it first.
 */
package com.zalrelio.weatherxs

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.format.DateFormat
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupWithNavController
import androidx.preference.PreferenceManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.zalrelio.weatherxs.common.AlertsViewModel
import com.zalrelio.weatherxs.ui.LockableNestedScrollView
import com.zalrelio.weatherxs.ui.ToolbarArcBackground
import com.zalrelio.weatherxs.widget.RefreshBroadcastReceiver
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

import app.settings.SettingsLoader as AppSettings
import app.settings.WeatherData

import app.forecast.ui.HourlyForecastAdapter as HomeUpdateState

import app.geo.GeoAddress as AddressData
import app.geo.LocationManager2 as UserLocation

import main.HomeNavDirections
import app.callbacks.ViewIds

import app.weather.DisplayUtils
import app.weather.WeatherForecast as DisplayDataProvider
import app.weather.GeoLocator as LocationUtils
import app.weather.Logger as LogUtils

import app.weather.data.WeatherDataCache as DisplayDataCache
import app.weather.data.WeatherViewModel as MainViewModel
import app.weather.data.MapViewModel
import app.weather.data.PlaceInfoProvider

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Acts as the listener for bottom-navigation clicks, favourite-location picks from
 * CitiesFavsFragment and Play Billing purchase updates, so all three routes end in the same
 * activity state.
 */
class MainActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener, CitiesFavsFragment.CityFavActionListener, PurchasesUpdatedListener {
    /**
     * Null while no banner exists. `initAds` creates it at most once per activity, and it is
     * destroyed when a purchase is detected or the activity finishes.
     */
    private var adView: AdView? = null
    private lateinit var billingClient: BillingClient
    private lateinit var currentTZ: TimeZone
    /**
     * Becomes true after the first successful status from the view model. Until then the options
     * menu is inert, the loading animation shows at once instead of after a delay, and a failed
     * auto-location closes the activity instead of retrying.
     */
    var dataLoadedOnce = false
    /**
     * True while the toolbar arc shows next-hour mode. While it is set, clock ticks and load
     * statuses leave the header alone. It is cleared when the app bar scrolls or the user moves to
     * another tab.
     */
    private var disableRealTimeClock = false
    private lateinit var displayDataProvider: DisplayDataProvider
    /**
     * Makes sure the banner's first-layout work (sizing and loading the ad) runs once, even if the
     * layout listener fires again. It is reset only when the activity finishes.
     */
    private var initialLayoutComplete = false
    private var interstitialAd: InterstitialAd? = null
    /**
     * Filled from Remote Config. When false, `initAds` skips all interstitial counting and
     * `checkShowInterstitial` never shows one.
     */
    private var interstitialEnabled = false
    /**
     * Public flag that `checkShowInterstitial` requires. This class only clears it after showing
     * an ad, so something outside these methods has to set it.
     */
    var interstitialIsReady = false
    /**
     * Limits the "location not detected" dialog to one showing per activity instance, however many
     * load statuses arrive.
     */
    private var issueWithLocMsgShown = false
    private lateinit var loadingAnimView: FrameLayout
    /**
     * The pending delayed "show loading" task, or null. Keeping it lets a quick finish cancel it
     * before the animation ever appears.
     */
    private var loadingRunnable: Runnable? = null
    /**
     * The locator used for the latest auto-location request. Its `usedHttpLoc` flag tells later
     * code whether the fix came from the network fallback instead of a device fix.
     */
    private var locationUtils: LocationUtils? = null
    /**
     * Per-instance flag, so it is false again on every new activity. The foreground disclosure
     * dialog can therefore appear on each launch until permission is granted or "never show again"
     * is chosen.
     */
    private var mForegroundDisclosureViewed = false
    private lateinit var mPrefs: SharedPreferences
    private lateinit var navController: NavController
    /**
     * Time of the last accepted bottom-navigation click. Clicks within 400 ms of it are ignored.
     */
    private var navigationItemChangeTime = 0L
    /**
     * Set when `onResume` picks up changed settings. `onStop` then sends the widget refresh
     * broadcast once and clears it.
     */
    private var sendRefreshBroadcast = false
    /**
     * Set before leaving for settings, about, feedback or another menu destination. The next
     * `onResume` then does not re-run the GPS lookup; it clears the flag each time.
     */
    private var skipOnResumeLocate = false
    /**
     * Holds the last SKU returned by the query. Purchase checks and `buyProVersion` do nothing
     * until it is initialized.
     */
    private lateinit var skuDetails: SkuDetails
    private var testCond = 0
    private val AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"
    /**
     * Number of day changes the app must see before an interstitial may load. Remote Config
     * overwrites this default in `onCreate`.
     */
    private var interstitialFreqDays: Long = 3
    /**
     * Minimum counted app openings before an interstitial is requested. It also comes from Remote
     * Config.
     */
    var interstitialMinOpening: Long = 10
    val TAG = "MainActivity"
    /**
     * Name of the location the header was last built for. `initHomeScreen` compares it with the
     * current location to decide between a full rebuild and a light refresh.
     */
    private var currentLocName = ""
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted here
     * runs on the main looper. Equal delays run in the order they were posted.
     */
    val handler = Handler()
    private val viewModel: MainViewModel by viewModels()
    private val alertViewModel: AlertsViewModel by viewModels()
    private val viewModelMap: MapViewModel by viewModels()
    /**
     * Starts true but is overwritten from the `haspaid` preference in `onCreate`. The billing
     * checks can then flip it either way.
     */
    private var proVersion = true
    /**
     * Delay in ms before app-bar expand or collapse runs after a navigation change, giving the
     * fragment switch time to begin first.
     */
    val collapseAnimTime = 100L

    /**
     * Leaves next-hour mode before navigating, so the header is back in normal time display when
     * the alerts detail screen opens.
     */
    fun displayAlertActivity() {
        findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).disableDisplayNextHourMode()

        val action = HomeNavDirections.actionHomeNavFragmentToAlertsDetailActivity()
        navController.navigate(action)
    }

    /**
     * Builds the billing client with this activity as purchase listener and connects
     * asynchronously. SKUs are queried only once setup reports OK. A disconnect is only logged,
     * and `onResume` retries `loadAllSKUs` whenever the client is ready.
     */
    private fun setupBillingClient() {
        try {
            billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        if (LogUtils.LOG) LogUtils.d(TAG, "BillingClient is ready")
                        loadAllSKUs()
                    }
                }

                override fun onBillingServiceDisconnected() {
                    if (LogUtils.LOG) LogUtils.d(TAG, "BillingClient service disconnected")
                }
            })
        } catch (e: Exception) {
            if (LogUtils.LOG) LogUtils.e(TAG, "BillingClient init error")
            e.printStackTrace()
        }
    }

    /**
     * Queries the single in-app SKU and, once details arrive, checks existing purchases so the
     * `haspaid` preference and `proVersion` match the store. A paid state with no purchase found
     * falls back to free. A free state with a purchase found switches to pro and removes the
     * banner.
     */
    private fun loadAllSKUs() {
        if (billingClient.isReady) {
            val skuList = listOf("weatherxs_pro")
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

            billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                if (LogUtils.LOG) LogUtils.d(TAG, "Billing querySkuDetailsAsync result")

                // Requires a non-null, non-empty list with an OK result. Otherwise `skuDetails`
                // keeps any earlier value, or stays uninitialized.
                if (skuDetailsList != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList.isNotEmpty()) {
                    for (curSkuDetails in skuDetailsList) {
                        // Only one SKU is requested, so the loop leaves `skuDetails` holding that
                        // entry. With several, the last one would win.
                        skuDetails = curSkuDetails
                        if (LogUtils.LOG) LogUtils.d(TAG, "Billing receiving skuDetails " + skuDetails.description)
                    }
                }

                // The purchase check is skipped entirely until some SKU details have been
                // received, so a failed first query changes no paid state.
                if (this::skuDetails.isInitialized) {
                    // Returns the purchases the billing client already holds, without a network
                    // round trip. Any one in PURCHASED state sets `haspaid`.
                    val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)

                    var purchaseFound = false
                    val purchasesList = purchasesResult.purchasesList
                    if (purchasesList != null) {
                        for (purchase in purchasesList) {
                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                mPrefs.edit().putBoolean("haspaid", true).apply()
                                if (LogUtils.LOG) LogUtils.d(TAG, "Billing purchase already PURCHASED")
                                purchaseFound = true
                            }
                        }
                    }

                    // Example: `haspaid` was true from an earlier run but no purchase is reported
                    // now, so the preference and field return to free. Ads then appear again from
                    // the next `initAds` call that finds `adView` null.
                    if (!purchaseFound && proVersion) {
                        if (LogUtils.LOG) LogUtils.d(TAG, "Billing was pro version but not purchase found, restore free version")
                        mPrefs.edit().putBoolean("haspaid", false).apply()
                        proVersion = false
                    } else if (!proVersion && purchaseFound) {
                        proVersion = true

                        // View changes are posted through `handler` so they run on the main
                        // looper. The destroy happens there too, while the field is cleared right
                        // away.
                        handler.post {
                            findViewById<FrameLayout>(ViewIds.ad_view_container).visibility = View.GONE
                            if (adView != null)
                                adView?.destroy()
                        }

                        adView = null
                    }
                }
            }
        } else {
            if (LogUtils.LOG) LogUtils.d(TAG, "Billing Client not ready")
        }
    }

    /**
     * Tells Play Billing the purchase has been granted, which Play Billing expects for every
     * completed in-app purchase. The result is not acted upon.
     */
    private fun acknowledgePurchase(purchaseToken: String) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            val debugMessage: String = billingResult.debugMessage
        }
    }

    /**
     * Shows the loaded interstitial only for free users when Remote Config allows it and the ad is
     * marked ready. It then zeroes the day-change counter, stamps today's day of year and resets
     * the opening counter, so the waiting cycle in `initAds` starts over.
     */
    fun checkShowInterstitial() {
        if (!proVersion && interstitialEnabled && interstitialIsReady && interstitialAd != null) {
            mPrefs.edit().putInt("interstitial_freq", 0).apply()
            mPrefs.edit().putInt("interstitial_day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).apply()
            mPrefs.edit().putInt("interstitial_app_opening", 0).apply()
            interstitialIsReady = false
            if (LogUtils.LOG) LogUtils.d(TAG, "checkShowInterstitial display interstitial")
            (interstitialAd as InterstitialAd).show()
        }
    }

    /**
     * Handles rotation and size changes in place. The home screen is told its new width and
     * reloaded. Elsewhere, the cached home view is dropped and the home header is rebuilt. Alerts
     * are refreshed if any are listed, and an out-of-memory state in the arc header leads to a
     * collapsed app bar.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        try {
            if (LogUtils.LOG) LogUtils.d(TAG, "onConfigurationChanged large screen=${resources.getBoolean(R.bool.tablet_large_screen)}")
            findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).disableDisplayNextHourMode()
            //notify current fragment for orientation change
            val currentDestination = navController.currentDestination

            // On the home tab the data is refreshed at the new width. On other tabs the home view
            // cache is discarded so it is rebuilt at the new size when home is shown again.
            if (currentDestination?.id == R.id.homeNavFragment) {
                HomeFragment.notifyNewScreenWidth()

                viewModel.refreshData()
            } else {
                //reset cache
                homeFragViewCache = null
                //restore original view
                initHomeScreen()
            }

            // Any failure in the alert refresh is swallowed, so it cannot stop the header recovery
            // below.
            try {
                if (AlertsViewModel.alertsList.size > 0)
                    alertViewModel.forceRefresh()
            } catch (ex: Exception) {
            }

            // Posted to the header view so the check runs after it has laid out and drawn at the
            // new size, which is when the out-of-memory flag can have been set.
            findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).post {
                if (ToolbarArcBackground.outofmem && ToolbarArcBackground.disabled) {
                    if (LogUtils.LOG) LogUtils.d(TAG, "onConfigurationChanged toolbarArcBackground OutOfMemoryError !")

                    ToolbarArcBackground.outofmem = false

                    // Waits one second before collapsing, then clears `outofmem` so the recovery
                    // runs once per failure. The app bar only collapses if the header is not
                    // already in reduced form.
                    handler.postDelayed({
                        try {
                            if (!findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).isReduced())
                                findViewById<AppBarLayout>(ViewIds.appbarLayout).setExpanded(false, false)
                            findViewById<FrameLayout>(ViewIds.collapsing_content).visibility = View.GONE
                        } catch (ignore: Exception) {
                        }
                    }, 1000)
                }
            }
        } catch (e: Exception) {
            if (LogUtils.LOG) LogUtils.d(TAG, "onConfigurationChanged error:" + e.message)
        }
    }

    /**
     * Setup order matters: preferences and night mode come before `super.onCreate`, layout before
     * any `findViewById`, unit preferences and Remote Config before the first location request,
     * and the nav controller before the LiveData observers that read its current destination.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // the saved theme is set before super.onCreate, so that AppCompat creates the activity once, in that theme
        mPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // A saved "hide landscape" preference switches off the arc header before any view is
        // created. `onResume` compares this static flag with the preference to detect later
        // changes.
        if (mPrefs.getBoolean("pref_hide_landscape", false)) {
            ToolbarArcBackground.disabled = true
        }

        // Theme preference: "1" follows the system on API 29+ and battery saver before that, "2"
        // forces light and "3" forces dark. Any other value leaves the night mode unchanged.
        when (mPrefs.getString("prefTheme", "1")!!) {
            "1" -> {
                AppCompatDelegate.setDefaultNightMode(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM else AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
                )
            }
            "2" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            "3" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }

        super.onCreate(savedInstanceState)

        val window = window

        // Clearing translucency and asking the window to draw system-bar backgrounds lets the
        // transparent `statusBarColor` set below take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // draw the layout behind the status bar
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT

        setContentView(R.layout.activity_main)

        // Cached in the companion so other screens can format hours without a Context.
        use24HourFormat = DateFormat.is24HourFormat(this)

        //init billing
        setupBillingClient()

        //check paying status and hide ad if needed
        proVersion = mPrefs.getBoolean("haspaid", false)

        // Paid users never see the banner container. Free users get the "get pro" label with every
        // "!" removed, and a missing label view is ignored.
        if (proVersion) {
            findViewById<FrameLayout>(ViewIds.ad_view_container).visibility = View.GONE
        } else {
            try {
                findViewById<TextView>(ViewIds.tv_get_pro).text = getString(R.string.get_pro_button).replace("!", "")
            } catch (ex: Exception) {
            }
        }

        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))

        loadingAnimView = findViewById(ViewIds.progressAnimSun)

        // Enables fragment transition animations from the first navigation. The flag lives in the
        // companion, so fragments can read it.
        setTransitionAnim(true)

        findViewById<ImageView>(ViewIds.sunLoading).setImageResource(R.drawable.ic_sun_loading)
        findViewById<ImageView>(ViewIds.cloudLoading).setImageResource(R.drawable.ic_cloud_loading)

        // The sun turns one full circle backwards every 30 s and the cloud slides 50 px and back
        // every 5 s. Both are capped at 1000 repeats and run together until the loading view is
        // hidden.
        val anim1 = ObjectAnimator.ofFloat(findViewById<ImageView>(ViewIds.sunLoading), "rotation", 360f, 0f)
        anim1.interpolator = LinearInterpolator()
        anim1.duration = 30000
        anim1.repeatCount = 1000

        val anim2 = ObjectAnimator.ofFloat(findViewById<ImageView>(ViewIds.cloudLoading), "translationX", 50f)
        anim2.repeatMode = ValueAnimator.REVERSE
        anim2.duration = 5000
        anim2.repeatCount = 1000

        val aSet = AnimatorSet()

        aSet.playTogether(anim1, anim2)
        aSet.start()

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val appbarLayout = findViewById<AppBarLayout>(R.id.appbarLayout)
        // Maps the app bar's collapse offset to a 0..1 scale for the arc header and adds elevation
        // only when fully collapsed.
        appbarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            var layoutScrollRange = -1

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // The scroll range is captured on the first callback and reused afterwards, so
                // later changes in header height do not change the divisor.
                if (layoutScrollRange == -1) {
                    layoutScrollRange = appBarLayout.totalScrollRange
                }
                // `verticalOffset` runs from 0 (expanded) down to minus the range. Example: range
                // 400 and offset -200 give a scale of 0.5, offset -400 gives 0, and offset 0 gives
                // 1. Any scroll away from fully expanded leaves next-hour mode.
                val scale = verticalOffset.toFloat() / layoutScrollRange + 1
                if (scale != 1f)
                    disableRealTimeClock = false

                findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).setScale(scale)

                if (scale <= 0f)
                    appbarLayout.elevation = 10f
                else
                    appbarLayout.elevation = 0f
            }
        }
        )

        // Tapping the header toggles next-hour mode. The return value decides whether the
        // real-time clock stays frozen. Entering the mode triggers a data refresh so the header
        // can show the next hours.
        findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).setOnClickListener {
            disableRealTimeClock = findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).switchDisplayNextHourMode(viewModel, true)
            if (disableRealTimeClock)
                viewModel.refreshData()
        }

        // The settings singleton has to exist before the location and unit calls below and before
        // any data load.
        AppSettings.initInstance(mPrefs, getString(R.string.def_json_settings))

        // Runs only on the first launch. It picks default units from the device locale, marks the
        // launch as done, and writes the system-following theme.
        if (!mPrefs.getBoolean("firstInit", false)) {
            mPrefs.edit().putBoolean("firstInit", true).apply()

            // The locale string is upper-cased and cut to its first two characters. Example:
            // "es_US" becomes "ES_US", so `user_locale` is "ES" and `country` is "US".
            val uppercase_user_locale = resources.configuration.locale.toString().uppercase(Locale.getDefault())
            val user_locale = uppercase_user_locale.substring(0, 2)
            val country = resources.configuration.locale.country

            // default units by country
            when (country) {
                "US", "MM", "LR", "ES" -> {
                    // Imperial units go to the US, Myanmar and Liberia unless the language is
                    // Spanish. A Spanish-speaking US device, or a device whose country is ES,
                    // writes no unit preferences here and keeps the defaults read below.
                    if (user_locale != "ES" && country != "ES") {
                        UserLocation.getInstance().setUseMetric(false)
                        UserLocation.getInstance().setWindSpeedType(2)

                        mPrefs.edit().putString("prefTemp", "2").apply()
                        mPrefs.edit().putString("prefPressure", "4").apply()
                        mPrefs.edit().putString("prefTempOrder", "2").apply()
                        mPrefs.edit().putString("prefWind", "2").apply()
                    }
                }
                else -> {
                    UserLocation.getInstance().setUseMetric(true)
                    UserLocation.getInstance().setWindSpeedType(1)

                    mPrefs.edit().putString("prefTemp", "1").apply()
                    mPrefs.edit().putString("prefTempOrder", "1").apply()
                    mPrefs.edit().putString("prefPressure", "1").apply()
                    mPrefs.edit().putString("prefWind", "1").apply()
                }
            }

            // Spanish speakers outside Spain get temperature order "2". Example: "es_MX" falls in
            // the metric branch above, then has its order switched here.
            if (user_locale == "ES" && country != "ES") {
                mPrefs.edit().putString("prefTempOrder", "2").apply()
            }

            // Country overrides applied after the general defaults: pressure unit "2" for BY, RU
            // and UA, and temperature order "2" for JP and BR.
            when (country) {
                "BY", "RU", "UA" -> mPrefs.edit().putString("prefPressure", "2").apply()
                "JP", "BR" -> mPrefs.edit().putString("prefTempOrder", "2").apply()
            }

            mPrefs.edit().putString("prefTheme", "1").apply()
        }

        // Runs on every launch, so first-run defaults and later user choices reach the location
        // singleton the same way. A non-numeric stored value would throw from `parseInt`.
        UserLocation.getInstance().setUseMetric(mPrefs.getString("prefTemp", "1") == "1")
        val windSpeedType = Integer.parseInt(mPrefs.getString("prefWind", "1")!!)
        UserLocation.getInstance().setWindSpeedType(windSpeedType)

        val pressureUnit = Integer.parseInt(mPrefs.getString("prefPressure", "1")!!)
        UserLocation.getInstance().setPressureUnit(pressureUnit)

        //remote config
        try {
            val remoteConfig = Firebase.remoteConfig

            val configSettings = remoteConfigSettings {
                // Remote Config fetches are throttled to at most one every 30 minutes.
                minimumFetchIntervalInSeconds = 1800
            }

            remoteConfig.setConfigSettingsAsync(configSettings)

            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

            // The fetch completes asynchronously. The listener overwrites the interstitial and
            // alert settings only after a successful fetch and activate.
            remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        val updated = task.result
                        if (LogUtils.LOG) LogUtils.d(TAG, "remoteConfig updated: $updated")

                        interstitialEnabled = remoteConfig.getBoolean("interstitial_enabled")
                        interstitialFreqDays = remoteConfig.getLong("interstitial_freq_days")
                        interstitialMinOpening = remoteConfig.getLong("interstitial_min_opening")

                        alertsEnabled = remoteConfig.getBoolean("alerts_enabled")
                        alertsAreas = remoteConfig.getString("alerts_areas")
                    } else {
                        if (LogUtils.LOG) LogUtils.d(TAG, "remoteConfig fetch failed")
                    }
                }

            // Read right away from whatever values are currently active, either earlier fetched
            // values or the XML defaults. The activity therefore has usable settings before the
            // network answers.
            interstitialEnabled = remoteConfig.getBoolean("interstitial_enabled")
            interstitialFreqDays = remoteConfig.getLong("interstitial_freq_days")
            interstitialMinOpening = remoteConfig.getLong("interstitial_min_opening")

            alertsEnabled = remoteConfig.getBoolean("alerts_enabled")
            alertsAreas = remoteConfig.getString("alerts_areas")

            if (LogUtils.LOG)
                LogUtils.d(TAG, "remoteConfig alerts_enabled =$alertsEnabled alertsAreas=$alertsAreas")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        //ask for permission before loading location
        askPermissionIfNeeded()

        // Requests location permission, or starts loading at once if it is granted. The load
        // result arrives through the `status` observer registered below.
        navController = Navigation.findNavController(findViewById(R.id.nav_host_fragment))

        // The graph is set in code, so the navigation host has no destinations until this point.
        navController.setGraph(R.xml.nav_graph, null)

        // Redraws the header's day arc on each clock tick, but only when sunrise and sunset data
        // exist, next-hour mode is off and the home tab is showing.
        viewModel.locTimeMills.observe(this, Observer<Long?> { locTimeMills ->
            if (locTimeMills != null) {
                if (this::displayDataProvider.isInitialized && displayDataProvider.isSunriseSunsetInitialized && !disableRealTimeClock) {
                    if (navController.currentDestination?.id != R.id.homeNavFragment) {
                        if (LogUtils.LOG) LogUtils.d(TAG, "received getLocTimeMills viewModel but skip home screen not visible")
                    } else {
                        findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).initCalendar(Calendar.getInstance(currentTZ), displayDataProvider.getSunriseHour(0), displayDataProvider.getSunriseMin(0), displayDataProvider.getSunsetHour(0), displayDataProvider.getSunsetMin(0))
                    }
                }
            }
        })

        // Called for every load result. Any status, including ERROR, hides the loading animation.
        // The heavier work below needs a non-error status, the normal clock mode and a current
        // location.
        viewModel.status.observe(this, Observer<MainViewModel.LoadStatus?> { status ->
            if (status != null) {
                setDisplayProgress(false)

                if (status != MainViewModel.LoadStatus.ERROR && !disableRealTimeClock && UserLocation.getInstance().curLocation != null) {
                    // Marks the home adapter state as being updated. `initHomeScreen` clears the
                    // mark again once the header has been rebuilt from fresh cache data.
                    HomeUpdateState.disabledForUpdate = true

                    // The cache is emptied and then filled again for the current location, so the
                    // header and fragments read the data just loaded.
                    DisplayDataCache.clearCache()
                    DisplayDataCache.getDisplayDataProvider(applicationContext, UserLocation.getInstance().curLocation.locationName)

                    // Ads start only after the first good load. `initAds` returns early for paid
                    // users or when a banner already exists.
                    initAds()

                    // Widgets are asked to refresh only once per activity, 1.5 s after the first
                    // good load. Later refreshes of settings go through `onStop`.
                    if (!dataLoadedOnce) {
                        handler.postDelayed({
                            if (LogUtils.LOG) LogUtils.d(TAG, "postDelayed refresh widgets")
                            try {
                                val intent = Intent(applicationContext, RefreshBroadcastReceiver::class.java)
                                intent.action = "com.zalrelio.weatherxs.app.RefreshBroadcastReceiver.init"
                                sendBroadcast(intent)
                            } catch (ignore: Exception) {
                            }
                        }, 1500)
                    }

                    dataLoadedOnce = true

                    // Started after every good load. Whether a running timer is restarted depends
                    // on the view model.
                    viewModel.initRefreshDataTimer(applicationContext)

                    try {
                        if (mPrefs.getBoolean("pref_radar_preload", false)) {
                            // `map_last_load` holds at least five colon-separated integers that
                            // are passed to the map preload in order, for example "a:b:c:d:e". A
                            // short or non-numeric value throws and is logged by the catch below.
                            val mapLastLoad = mPrefs.getString("map_last_load", "")!!
                            if (mapLastLoad != "") {
                                val values = mapLastLoad.split(":")
                                viewModelMap.fetchAll(UserLocation.getInstance().curLocation, values[0].toInt(), values[1].toInt(), values[2].toInt(), values[3].toInt(), values[4].toInt())
                            }
                        }
                    } catch (e: Exception) {
                        if (LogUtils.LOG) LogUtils.d(TAG, "preload map error: " + e.message)
                    }

                    if (alertsEnabled) {
                        // Alerts are fetched only if Remote Config enables them, the alerts
                        // preference is not "3", the location has a positive geo ID and that ID
                        // differs from the one the alerts model last loaded. Reloading the same
                        // place does not fetch again.
                        if (mPrefs.getString("prefWeatherAlerts", "1") != "3" && UserLocation.getInstance().curLocation != null && UserLocation.getInstance().curLocation.locGeoID > 0L && UserLocation.getInstance().curLocation.locGeoID != alertViewModel.latestGEOID) {
                            if (LogUtils.LOG) LogUtils.d(TAG, "alertViewModel new geoid " + UserLocation.getInstance().curLocation.locGeoID + " call fetch alert")

                            alertViewModel.loadAlerts(alertsAreas, this, UserLocation.getInstance().curLocation.locGeoID, UserLocation.getInstance().curLocation.latitude, UserLocation.getInstance().curLocation.longitude)
                        }
                    }

                    if (LogUtils.LOG) LogUtils.d(TAG, "received getStatus viewModel")

                    initHomeScreen()

                    // When the fix came from the network fallback, the user is offered the system
                    // location settings. Choosing "never show again" stores a preference that
                    // suppresses this dialog for good.
                    if (locationUtils != null && !issueWithLocMsgShown) {
                        if (locationUtils!!.usedHttpLoc) {
                            if (!mPrefs.getBoolean("never_show_again_errloc", false)) {
                                handler.post {
                                    try {
                                        val builder = AlertDialog.Builder(this@MainActivity, R.style.SystemDialog)

                                        builder.setMessage(getString(R.string.location_not_detected))

                                        builder.setPositiveButton(R.string.tab_settings) { dialog, i ->
                                            startActivityForResult(Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 100)
                                        }

                                        builder.setNeutralButton(R.string.never_show_again) { dialog, i ->
                                            mPrefs.edit().putBoolean("never_show_again_errloc", true).apply()
                                        }

                                        builder.setNegativeButton(R.string.cancel) { dialog, i ->
                                        }

                                        builder.show()
                                    } catch (ignore: Exception) {
                                    }

                                    // Set even if building the dialog threw, so the offer is tried
                                    // at most once per activity.
                                    issueWithLocMsgShown = true
                                }
                            }
                        }
                    }
                }
            }
        })

        val navView = findViewById<BottomNavigationView>(ViewIds.nav_view)

        // Links the bottom bar to the nav controller. Its item listener is replaced just below, so
        // clicks go through `onNavigationItemSelected`, which navigates itself.
        navView.setupWithNavController(navController)

        // Set up ActionBar
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)

        val appBarConfiguration = AppBarConfiguration(navController.graph)
        toolbar.setupWithNavController(navController, appBarConfiguration)

        // This replaces the listener that `setupWithNavController` installed, so the debounce and
        // header handling there are the only click path.
        findViewById<BottomNavigationView>(ViewIds.nav_view).setOnNavigationItemSelectedListener(this)

        // Each return to home puts back the clock header, the location title, a scrollable view
        // scrolled to the top, an expanded app bar and a visible bottom bar.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            if (destination.id == R.id.homeNavFragment) {
                if (LogUtils.LOG) LogUtils.d(TAG, "DestinationChanged home nav")

                findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).setTimeMode(true)

                supportActionBar!!.title = currentLocName

                findViewById<LockableNestedScrollView>(ViewIds.scroll_view).isSmoothScrollingEnabled = true
                findViewById<LockableNestedScrollView>(ViewIds.scroll_view).setScrollable(true)
                findViewById<LockableNestedScrollView>(ViewIds.scroll_view).scrollY = 0

                // Expands after `collapseAnimTime`. If the arc header is disabled, the collapse
                // below is posted later with the same delay, so it runs after this expand and
                // wins.
                handler.postDelayed({
                    appbarLayout.setExpanded(true, true)
                    findViewById<FrameLayout>(ViewIds.collapsing_content).visibility = View.VISIBLE
                }, collapseAnimTime)

                if (ToolbarArcBackground.disabled) {
                    handler.postDelayed({
                        if (!findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).isReduced())
                            appbarLayout.setExpanded(false, true)
                        findViewById<FrameLayout>(ViewIds.collapsing_content).visibility = View.GONE
                    }, collapseAnimTime)
                }

                // make sure the bottom navigation is visible again
                val layoutParams = findViewById<BottomNavigationView>(ViewIds.nav_view).layoutParams as CoordinatorLayout.LayoutParams
                // The cast assumes the layout gives the bottom bar a hide-on-scroll behavior. It
                // throws otherwise.
                val behavior = layoutParams.behavior as HideBottomViewOnScrollBehavior<View>
                behavior.slideUp(findViewById<BottomNavigationView>(ViewIds.nav_view))
            }
        }
    }

    /**
     * Public so fragments can set the toolbar title. It does nothing if there is no action bar.
     */
    fun setNewTitle(title: String) {
        supportActionBar?.title = title
    }

    /**
     * Only REQUEST_BUY_PRO is handled. The feedback screen is started with that same code, so a
     * RESULT_OK from it also starts the purchase flow.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_BUY_PRO) {
            if (resultCode == RESULT_OK) {
                if (LogUtils.LOG) LogUtils.d(TAG, "activity result buy pro")
                buyProVersion()
            }
        }
    }

    /**
     * Menu clicks are swallowed until data has loaded once. Each handled item leaves next-hour
     * mode first. Items that leave the screen set `skipOnResumeLocate` so coming back does not
     * re-locate.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (!dataLoadedOnce)
            return true

        findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).disableDisplayNextHourMode()

        return when {
            item?.itemId == R.id.menu_get_pro_version -> {
                if (LogUtils.LOG) LogUtils.d(TAG, "menu buy pro")
                buyProVersion()
                true
            }
            // A fresh locator is created so `usedHttpLoc` reflects this request. The address it
            // reports goes through `loadNewAutoLocation` like any other auto fix.
            item?.itemId == R.id.menu_localize -> {
                locationUtils = LocationUtils()

                setDisplayProgress(true)

                val liveData = locationUtils?.getLocation(this@MainActivity)
                liveData?.observe(this@MainActivity, Observer<AddressData?> { address ->
                    if (address != null) {
                        try {
                            // Only device fixes count as "localized" for the view model. A
                            // network-fallback address is still loaded.
                            if (!locationUtils?.usedHttpLoc!!)
                                viewModel.notifyLocalized()
                            loadNewAutoLocation(address)
                        } catch (ignore: Exception) {
                        }
                    }
                })
                true
            }
            item?.itemId == R.id.menu_feedbackActivity -> {
                skipOnResumeLocate = true
                startActivityForResult(
                    Intent(this@MainActivity, FeedbackActivity::class.java),
                    REQUEST_BUY_PRO
                )
                true
            }
            item?.itemId == R.id.action_home_to_settingsActivity -> {
                skipOnResumeLocate = true

                val action = HomeNavDirections.actionHomeToSettingsActivity()
                navController.navigate(action)
                true
            }
            item?.itemId == R.id.action_home_to_aboutActivity -> {
                skipOnResumeLocate = true

                val action = HomeNavDirections.actionHomeToAboutActivity()
                navController.navigate(action)
                true
            }
            else -> {
                // Any other item is passed to NavigationUI, which navigates if the item ID matches
                // a destination. Its result is returned as "handled".
                skipOnResumeLocate = true
                NavigationUI.onNavDestinationSelected(item!!, navController)
            }
        }
    }

    /**
     * Opening the overflow menu also leaves next-hour mode, so the header is back in clock mode
     * while a menu item may be chosen.
     */
    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).disableDisplayNextHourMode()

        return super.onMenuOpened(featureId, menu)
    }

    /**
     * Returns false to keep the bottom bar from selecting the item, either when it is already the
     * current destination or when it comes within 400 ms of the last accepted click.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        val currentDestination = navController.currentDestination
        if (currentDestination?.id == menuItem.itemId) {
            if (LogUtils.LOG) LogUtils.d(TAG, "onNavigationItemSelected no changes do nothing")
            return false //no changes
        }

        // Example: a click at t=1000 ms is accepted, one at t=1300 ms is rejected (300 ≤ 400), and
        // one at t=1500 ms is accepted again.
        if (System.currentTimeMillis() - navigationItemChangeTime > 400) {//fast click prevention
            navigationItemChangeTime = System.currentTimeMillis()

            setTransitionAnim(true)

            // Leaving home drops next-hour mode at once and lets the real-time clock run again.
            if (menuItem.itemId != R.id.homeNavFragment)
                findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).disableDisplayNextHourModeImmediate()

            if (menuItem.itemId != R.id.homeNavFragment)
                disableRealTimeClock = false

            when (menuItem.itemId) {
                R.id.homeNavFragment -> handler.post {
                    findViewById<LockableNestedScrollView>(ViewIds.scroll_view).setScrollable(true)
                    findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).setTimeMode(true)
                    supportActionBar!!.title = currentLocName
                }
                R.id.nextDaysNavFragment -> {
                    findViewById<LockableNestedScrollView>(ViewIds.scroll_view).setScrollable(true)
                    findViewById<LockableNestedScrollView>(ViewIds.scroll_view).scrollY = 0

                    handler.postDelayed({
                        supportActionBar!!.title = getString(R.string.forecast_10days_title)
                        if (!findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).isReduced())
                            findViewById<AppBarLayout>(ViewIds.appbarLayout).setExpanded(false, true)
                        findViewById<FrameLayout>(ViewIds.collapsing_content).visibility = View.GONE
                    }, collapseAnimTime)
                    // Free users may see an interstitial when opening the forecast or locations
                    // tab. `checkShowInterstitial` re-checks the paid state and readiness.
                    if (!proVersion)
                        checkShowInterstitial()
                }
                R.id.radarNavFragment -> {
                    // The radar and locations tabs lock the shared scroll view so their own
                    // content handles touches. The same delayed collapse as the forecast tab
                    // follows.
                    findViewById<LockableNestedScrollView>(ViewIds.scroll_view).setScrollable(false)

                    handler.postDelayed({
                        supportActionBar!!.title = getString(R.string.nav_title_radar)
                        if (!findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).isReduced())
                            findViewById<AppBarLayout>(ViewIds.appbarLayout).setExpanded(false, true)
                        findViewById<FrameLayout>(ViewIds.collapsing_content).visibility = View.GONE
                    }, collapseAnimTime)
                }
                R.id.locationsNavFragment -> {
                    findViewById<LockableNestedScrollView>(ViewIds.scroll_view).setScrollable(false)

                    handler.postDelayed({
                        supportActionBar!!.title = getString(R.string.title_fav_locations)
                        if (!findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).isReduced())
                            findViewById<AppBarLayout>(ViewIds.appbarLayout).setExpanded(false, true)
                        findViewById<FrameLayout>(ViewIds.collapsing_content).visibility = View.GONE
                    }, collapseAnimTime)
                    if (!proVersion)
                        checkShowInterstitial()
                }
            }

            // Navigation happens here because the default bottom-bar listener was replaced in
            // `onCreate`.
            NavigationUI.onNavDestinationSelected(menuItem, navController)

            return true
        } else {
            return false
        }
    }

    /**
     * Applies settings changed elsewhere, redraws the sunrise/sunset arc for the current time,
     * re-locates auto locations, re-checks purchases and handles a permission request passed in
     * the launch intent.
     */
    override fun onResume() {
        if (LogUtils.LOG) LogUtils.d(TAG, "onResume")

        super.onResume()

        // `pref_modified` greater than 0 means settings changed. It is reset to 0 right away so
        // the change is applied once.
        val prefModified = mPrefs.getInt("pref_modified", 0)
        if (prefModified > 0) { //load pref change
            sendRefreshBroadcast = true

            homeFragViewCache = null

            mPrefs.edit().putInt("pref_modified", 0).apply()

            val differentPrefLandscape = ToolbarArcBackground.disabled != mPrefs.getBoolean("pref_hide_landscape", false)
            // A value of 2, or a landscape preference that differs from the current static flag,
            // restarts the activity with its current intent. The new static value is stored first
            // so the next instance starts with it.
            if (prefModified == 2 || differentPrefLandscape) {
                if (differentPrefLandscape)
                    ToolbarArcBackground.disabled = mPrefs.getBoolean("pref_hide_landscape", false)

                //restart activity
                val intent = intent
                finish()
                startActivity(intent)
            } else {
                // Lighter changes only reload data. Alerts are cleared when preference "3" is
                // chosen, or reloaded for a location with a positive geo ID.
                if (dataLoadedOnce) {
                    viewModel.refreshData()
                    handler.post {
                        if (mPrefs.getString("prefWeatherAlerts", "1") == "3") {
                            if (AlertsViewModel.alertsList.size > 0) {
                                AlertsViewModel.alertsList.clear()
                                alertViewModel.forceRefresh()
                            }
                        } else if (UserLocation.getInstance().curLocation != null && UserLocation.getInstance().curLocation.locGeoID > 0L) {
                            alertViewModel.loadAlerts(alertsAreas, this, UserLocation.getInstance().curLocation.locGeoID, UserLocation.getInstance().curLocation.latitude, UserLocation.getInstance().curLocation.longitude)
                        }
                    }
                }
            }

            // With notifications enabled, a settings change also tells the notification receiver
            // to rebuild, with the `init` extra set.
            if (mPrefs.getBoolean("pref_notif_enabled", false)) {
                if (LogUtils.LOG) LogUtils.d(TAG, "onSharedPreferenceChanged notif enabled send broadcast")

                val intent = Intent(this, UpdateNotificationReceiver::class.java)
                intent.action = "com.zalrelio.weatherxs.UpdateNotificationReceiver.update"
                intent.putExtra("init", true)
                this@MainActivity.sendBroadcast(intent)
            }
        }

        // Redraws the arc from today's sunrise and sunset in the location's time zone, since time
        // may have passed while the activity was in the background.
        if (this::displayDataProvider.isInitialized && displayDataProvider.isSunriseSunsetInitialized) {
            //update sunrise-sunset if needed
            val toolbarArcBackgroundInstance = findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground)
            toolbarArcBackgroundInstance.initCalendar(Calendar.getInstance(currentTZ), displayDataProvider.getSunriseHour(0), displayDataProvider.getSunriseMin(0), displayDataProvider.getSunsetHour(0), displayDataProvider.getSunsetMin(0))
        }

        // Only auto locations (GPS or network type) are looked up again, and only after a first
        // load and when returning from something other than this activity's own menu screens.
        try {
            //Try to locate again if current loc is auto
            if (!skipOnResumeLocate && dataLoadedOnce && UserLocation.getInstance().curLocation != null && (UserLocation.getInstance().curLocation.type == UserLocation.Location2.TYPE_AUTO_GPS || UserLocation.getInstance().curLocation.type == UserLocation.Location2.TYPE_AUTO_LBS)) {//auto loc or http loc
                if (LogUtils.LOG) LogUtils.d(TAG, "OnResume cur loc GPS try to locate again")

                // Unlike the other lookups, a result is ignored once the activity is finishing, so
                // a late fix cannot start a load on a closing screen.
                locationUtils = LocationUtils()
                val liveData = locationUtils?.getLocation(this@MainActivity)
                liveData?.observe(this, Observer<AddressData?> { address ->
                    if (address != null && !isFinishing) {
                        try {
                            if (!locationUtils?.usedHttpLoc!!)
                                viewModel.notifyLocalized()
                            loadNewAutoLocation(address)
                        } catch (e: Exception) {
                            if (LogUtils.LOG) LogUtils.e(TAG, "error:" + e.message)
                        }
                    }
                })
            }
        } catch (e: Exception) {
            if (LogUtils.LOG) LogUtils.e(TAG, "error:" + e.message)
        }

        if (LogUtils.LOG) LogUtils.d(TAG, "OnResume skipOnResumeLocate was=$skipOnResumeLocate curloc was null?:" + (UserLocation.getInstance().curLocation == null))

        skipOnResumeLocate = false

        try {
            // Re-checking purchases on every resume picks up buys or refunds made outside the app.
            // It runs only once the billing client has connected.
            if (this::billingClient.isInitialized && billingClient.isReady)
                loadAllSKUs()
        } catch (ex: Exception) {
        }

        //open the settings when asked to by the intent
        if (intent != null && intent.hasExtra("ask_perm")) {
            // The extra is removed first so a later resume with the same intent does not open
            // settings again.
            intent.removeExtra("ask_perm")

            val bundle = Bundle()
            bundle.putBoolean("ask_perm", true)

            navController.navigate(R.id.action_home_to_settingsActivity, bundle, null)
        }
    }

    /**
     * Handles a new launch intent while the activity exists. Only a default location that is a
     * favourite is loaded here. No GPS lookup is started from this path.
     */
    public override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        val location = if (intent != null && intent.hasExtra("init_city")) {
            intent.getStringExtra("init_city")
        } else null

        // A null name asks the location singleton for its stored default. The result may be null,
        // in which case nothing is loaded.
        val defLoc = UserLocation.getInstance().loadDefaultLocation(mPrefs, location)
        if (defLoc != null) {
            if (LogUtils.LOG) LogUtils.d(TAG, "load default loc returned: " + defLoc.locationName)

            if (defLoc.isFav) {
                UserLocation.getInstance().addLocation(defLoc.locationName, defLoc)
                UserLocation.getInstance().setCurLocation(defLoc.locationName)
                WeatherData.createDataLocName(defLoc.locationName)

                viewModel.loadDataLoc(defLoc)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        if (LogUtils.LOG) LogUtils.d(TAG, "onStart")
    }

    override fun onPause() {
        if (LogUtils.LOG) LogUtils.d(TAG, "onPause")

        findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).disableDisplayNextHourMode()

        super.onPause()
    }

    /**
     * Sends any pending widget refresh. When the activity is really finishing, it resets the
     * companion caches and static header flags that would otherwise outlive it in the process,
     * frees the banner, and saves the location list and last location.
     */
    override fun onStop() {
        if (LogUtils.LOG) LogUtils.d(TAG, "onStop isFinishing:$isFinishing")

        super.onStop()

        // Sent here instead of at the moment of change, so widgets refresh once after the user
        // leaves the screen.
        if (sendRefreshBroadcast) {
            if (LogUtils.LOG) LogUtils.d(TAG, "onStop sendRefreshBroadcast notify widgets")
            sendRefreshBroadcast = false

            try {
                val intent = Intent(applicationContext, RefreshBroadcastReceiver::class.java)
                intent.action = "com.zalrelio.weatherxs.app.RefreshBroadcastReceiver.init"
                sendBroadcast(intent)
            } catch (ignore: Exception) {
            }
        }

        if (isFinishing) {
            dataLoadedOnce = false

            // Cached fragment views keep this activity's context, so they are dropped before the
            // activity goes away.
            homeFragViewCache = null
            nextDaysFragViewCache = null

            DisplayDataCache.clearCache()

            ToolbarArcBackground.outofmem = false

            adView?.destroy()
            adView = null
            initialLayoutComplete = false

            if (UserLocation.getInstance().curLocation != null) {
                // `last_loc` is stored under the current name. The location list is saved with the
                // final flag set to true.
                mPrefs.edit().putString("last_loc", UserLocation.getInstance().curLocation.locationName).apply()

                UserLocation.getInstance().saveAllLocations(this, mPrefs, true)
            }
        }
    }

    /**
     * Turns a reverse-geocoded address into an auto location, makes it current and starts a load.
     * If the coordinates are unusable, it shows an error dialog instead.
     */
    private fun loadNewAutoLocation(location: AddressData) {
        var errorLoc = false

        try {
            // Coordinates are invalid when latitude is empty, either value is exactly -1.0, or
            // either fails to parse (the catch). Example: "48.85" and "2.35" pass, while "" or
            // "-1" fails.
            if (location.mLat == "" || location.mLat.toDouble() == -1.0)
                errorLoc = true
            if (location.mLon.toDouble() == -1.0)
                errorLoc = true
        } catch (ov: Exception) {
            errorLoc = true
        }

        // After an earlier good load, the dialog retries location. On a first load there is
        // nothing to fall back to, so it closes the activity, and cancelling does the same.
        if (errorLoc) {
            setDisplayProgress(false)

            val builder = AlertDialog.Builder(this@MainActivity, R.style.SystemDialog)

            builder.setMessage(getString(R.string.loading_error))

            builder.setPositiveButton(getString(R.string.ok)) { dialog, i ->
                if (dataLoadedOnce)
                    initCityAfterPermissions()
                else
                    finish()
            }

            builder.setOnCancelListener {
                if (dataLoadedOnce)
                    initCityAfterPermissions()
                else
                    finish()
            }

            builder.show()

            return
        }

        // One space is appended to the formatted address, and that exact string is used as the key
        // in the location list and data store.
        val locName = location.mFormattedAddress + " "
        val locationData = UserLocation.Location2()
        locationData.setLocationName(locName)

        locationData.setGeoPos(location.mLat.toDouble(), location.mLon.toDouble())

        // Type 2 marks a network-fallback fix and 1 a device fix. `onCityFavListInteraction` uses
        // these values to decide whether to look up the location again.
        locationData.setType(if (locationUtils != null && locationUtils!!.usedHttpLoc) 2 else 1)

        // The device time zone is used, since an auto location is where the device is.
        locationData.setTimeZone(TimeZone.getDefault().id)

        locationData.setLocationCountry(location.mCountry)
        locationData.setLocationCountryCode(location.mCountryCode)

        if (LogUtils.LOG) LogUtils.d(TAG, "loadLocation $locName timezone default:" + TimeZone.getDefault().id + "  type=" + locationData.type)

        UserLocation.getInstance().addLocation(locName, locationData)
        UserLocation.getInstance().setCurLocation(locName)
        WeatherData.createDataLocName(locName)

        // `locales[0]` needs API 24. Older devices use the deprecated single locale.
        viewModel.initDB(if (Build.VERSION.SDK_INT < 24) resources.configuration.locale.country else resources.configuration.locales[0].country)

        viewModel.loadDataLoc(locationData)
    }

    /**
     * Creates the banner once, sizes and loads it after the container's first layout, and counts
     * days and openings to decide whether an interstitial should be requested.
     */
    private fun initAds() {
        if (proVersion)
            return

        if (adView != null)
            return

        try {
            if (LogUtils.LOG) LogUtils.d(TAG, "initAds")

            adView = AdView(this@MainActivity)

            adView!!.adUnitId = AD_UNIT_ID

            // Read before layout, when the container width may still be 0. In that case the getter
            // falls back to the full screen width.
            adView?.adSize = adSize

            findViewById<FrameLayout>(ViewIds.ad_view_container).addView(adView)

            // The listener removes itself on its first call. Together with
            // `initialLayoutComplete`, this keeps sizing and loading to one run.
            findViewById<FrameLayout>(ViewIds.ad_view_container).viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        findViewById<FrameLayout>(ViewIds.ad_view_container).viewTreeObserver.removeOnGlobalLayoutListener(this)

                        if (!initialLayoutComplete) {
                            initialLayoutComplete = true

                            if (LogUtils.LOG) LogUtils.d(TAG, "initAds load banner size " + adSize.width + " x " + adSize.height)

                            // On large screens the container and the "buy pro" banner are set to
                            // the ad height plus 1 dp, both converted to pixels, so the space
                            // matches the adaptive ad.
                            if (resources.getBoolean(R.bool.tablet_large_screen)) {
                                val layoutParamsFrameLayout = findViewById<FrameLayout>(ViewIds.ad_view_container).layoutParams

                                layoutParamsFrameLayout.height = DisplayUtils.DIPtoPX(adSize.height) + DisplayUtils.DIPtoPX(1)

                                findViewById<FrameLayout>(ViewIds.ad_view_container).layoutParams = layoutParamsFrameLayout

                                val layoutParams = findViewById<LinearLayout>(ViewIds.bannerBuyPro).layoutParams

                                layoutParams.height = DisplayUtils.DIPtoPX(adSize.height) + DisplayUtils.DIPtoPX(1)

                                findViewById<LinearLayout>(ViewIds.bannerBuyPro).layoutParams = layoutParams
                            }

                            // The ad request is sent only after the Mobile Ads SDK reports it is
                            // initialized. The activity's current `adView` is used, so the request
                            // is skipped if the view was cleared in the meantime.
                            MobileAds.initialize(applicationContext) {
                                this@MainActivity.adView?.loadAd(createAdRequest())
                            }

                            MobileAds.setAppMuted(true)
                        }
                    }
                }
            )

            // Counting runs once per banner creation, which is normally once per activity. Each
            // counted opening raises `interstitial_app_opening`, which only
            // `checkShowInterstitial` resets.
            if (interstitialEnabled) {
                val interstitialFreq = mPrefs.getInt("interstitial_freq", 0)
                val lastInterstitialDay = mPrefs.getInt("interstitial_day", 0)

                var appOpenings = mPrefs.getInt("interstitial_app_opening", 0)
                appOpenings++

                mPrefs.edit().putInt("interstitial_app_opening", appOpenings).apply()

                if (LogUtils.LOG) LogUtils.d(TAG, "interstitial lastInterstitialDay=$lastInterstitialDay lastInterstitialFreq=$interstitialFreq")

                // Calendar day of year starts at 1, so 0 can only mean no day has been stored yet.
                // The first start stamps today and begins with zero day changes.
                if (lastInterstitialDay == 0) { //first start
                    mPrefs.edit().putInt("interstitial_freq", 0).apply()
                    mPrefs.edit().putInt("interstitial_day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).apply()

                    if (LogUtils.LOG) LogUtils.d(TAG, "interstitial INIT")
                } else if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) != lastInterstitialDay) {//day changed
                    if (LogUtils.LOG) LogUtils.d(TAG, "interstitial DAY CHANGED")

                    // Example with the default of 3: after three counted day changes the stored
                    // count is 3. On the next new day an interstitial is requested if openings
                    // have reached `interstitialMinOpening`. Otherwise nothing happens and the day
                    // is not restamped, so the check repeats on the next launch.
                    if (interstitialFreq >= interstitialFreqDays) {//time to interstitial
                        if (LogUtils.LOG) LogUtils.d(TAG, "interstitial TIME TO interstitial! appOpening=$appOpenings")

                        val requestTime = System.currentTimeMillis()

                        if (appOpenings >= interstitialMinOpening) {
                            interstitialAd = InterstitialAd(this)
                            interstitialAd!!.adUnitId = "ca-app-pub-0000000000000000/0000000001"

                            interstitialAd!!.loadAd(createAdRequest())

                            // The listener is given the opening count and request time. The ad is
                            // loaded before the listener is attached.
                            interstitialAd!!.adListener = InterstitialAdListener(this, appOpenings, requestTime)
                        }
                    } else {//increase freq
                        // Restamping today means each day adds at most one to the count, however
                        // many times the app is opened that day.
                        mPrefs.edit().putInt("interstitial_day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).apply()

                        if (LogUtils.LOG) LogUtils.d(TAG, "interstitial interstitial_freq+1 = " + (interstitialFreq + 1) + "}")

                        mPrefs.edit().putInt("interstitial_freq", interstitialFreq + 1).apply()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the request shared by the banner and the interstitial. Ad type preference "2" adds
     * the AdMob `npa` extra, which asks for non-personalized ads.
     */
    private fun createAdRequest(): AdRequest {
        val adreq = AdRequest.Builder()

        val pref = mPrefs.getString("prefAdvType", "1")

        if (pref == "2") {
            val extras = Bundle()
            extras.putString("npa", "1")
            adreq.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        return adreq.build()
    }

    /**
     * Shows or hides the loading animation. The first load shows it at once. Later loads wait one
     * second, so quick refreshes never flash it. Hiding always cancels a pending show.
     */
    private fun setDisplayProgress(displaying: Boolean) {
        if (displaying) {
            if (!dataLoadedOnce) {//CASE 1 - first loading
                if (LogUtils.LOG) LogUtils.d(TAG, "loading show immediate")

                loadingAnimView.post {
                    loadingAnimView.visibility = View.VISIBLE
                }
            } else {//CASE 2 - new loading replace current anim
                // A newer request replaces the pending one, so two quick loads give one delayed
                // show measured from the second.
                if (loadingRunnable != null)
                    loadingAnimView.removeCallbacks(loadingRunnable)

                loadingRunnable = Runnable {
                    loadingAnimView.visibility = View.VISIBLE
                    loadingRunnable = null
                }

                if (LogUtils.LOG) LogUtils.d(TAG, "loading post delayed")
                // Example: a refresh that finishes after 600 ms calls the hide branch, which
                // removes this runnable before it runs, so the animation never appears.
                loadingAnimView.postDelayed(loadingRunnable, 1000)
            }
        } else {//hide
            // Visibility changes are posted to the view so they run on the main thread after any
            // layout already queued.
            if (loadingRunnable != null) {//CASE 2 - currently loading
                if (LogUtils.LOG) LogUtils.d(TAG, "loading remove previous delayed")
                loadingAnimView.removeCallbacks(loadingRunnable)
                loadingRunnable = null
            }

            if (LogUtils.LOG) LogUtils.d(TAG, "loading hide immediate")
            loadingAnimView.post {
                loadingAnimView.visibility = View.GONE
            }
        }
    }

    /**
     * Having either fine or coarse location is enough to start at once. Otherwise a disclosure
     * dialog is shown or permission is requested. Every button and a cancel still lead to
     * `initCityAfterPermissions`, so startup continues without permission.
     */
    private fun askPermissionIfNeeded() {
        val hasPermission = isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION) || isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)

        // The disclosure path runs when it has not been shown in this instance, or when Android
        // says a rationale should be shown. A rationale is only suggested after a plain earlier
        // denial.
        if (hasPermission) {
            initCityAfterPermissions()
        } else {
            //case 1 if first time simply ask permission
            if (!mForegroundDisclosureViewed || shouldShowPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) || shouldShowPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                mForegroundDisclosureViewed = true

                // With "never explain" stored, no dialog appears and loading starts from the saved
                // default or whatever location lookup can do without a prompt.
                if (!mPrefs.getBoolean("never_explain_loc_perm", false)) {
                    //case 2 foreground disclosure
                    val builder = AlertDialog.Builder(this@MainActivity, R.style.SystemDialog)

                    builder.setMessage(getString(R.string.in_app_disclosure_foreground_pos))

                    // Only the OK button triggers the system prompt. Its answer arrives in
                    // `onRequestPermissionsResult`.
                    builder.setPositiveButton(getString(R.string.ok)) { dialog, i ->
                        batchRequestPermissions(this, PERMISSIONS_LOC, REQUEST_LOC)
                    }

                    builder.setNegativeButton(getString(R.string.no_thanks)) { dialog, i ->
                        initCityAfterPermissions()
                    }

                    builder.setNeutralButton(getString(R.string.never_show_again)) { dialog, i ->
                        mPrefs.edit().putBoolean("never_explain_loc_perm", true).apply()

                        initCityAfterPermissions()
                    }

                    builder.setOnCancelListener {
                        initCityAfterPermissions()
                    }

                    builder.show()
                } else initCityAfterPermissions()
            } else {//case 3 if perm denied twice request perm
                batchRequestPermissions(this, PERMISSIONS_LOC, REQUEST_LOC)
            }
        }
    }

    /**
     * Location setup continues whether or not permission was granted. The result is only logged.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_LOC) {
            Log.i(TAG, "Received response for permission request.")

            // Check if a location permission has been granted
            val index = grantResults.indexOf(PackageManager.PERMISSION_GRANTED)

            // `indexOf` finds the first granted entry, so granting only coarse location still
            // counts as granted.
            if (index >= 0) {// Location permission has been granted
                Log.i(TAG, "permission granted")
            } else {
                Log.i(TAG, "permissions were NOT granted.")
            }

            // Loading always continues from here, so the first load does not depend on the user's
            // answer.
            initCityAfterPermissions()
        } else {
            // Defer other permissions to base
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Loads the launch or default location immediately if there is one. Unless it is a favourite,
     * it also starts a location lookup whose result replaces it. Errors anywhere are swallowed,
     * and the loading animation stays up until some status arrives.
     */
    private fun initCityAfterPermissions() {
        try {
            setDisplayProgress(true)

            var locName: String? = null
            // An `init_city` extra, for example from a widget, picks which stored location loads
            // first.
            if (intent != null && intent.hasExtra("init_city")) {
                locName = intent.getStringExtra("init_city")
            }

            // The location is registered, made current and given a data entry before the load
            // starts, because the load and the status observer read the current location.
            val defLoc = UserLocation.getInstance().loadDefaultLocation(mPrefs, locName)

            if (defLoc != null) {
                if (LogUtils.LOG) LogUtils.d(TAG, "load default loc returned:*${defLoc.locationName}*")
                UserLocation.getInstance().addLocation(defLoc.locationName, defLoc)
                UserLocation.getInstance().setCurLocation(defLoc.locationName)
                WeatherData.createDataLocName(defLoc.locationName)

                viewModel.loadDataLoc(defLoc)

                // A favourite is a fixed place, so no lookup is needed. A non-favourite default is
                // only shown while a new fix is pending.
                if (defLoc.isFav) { //no need to try to locate again!
                    return
                }
            }

            //init GPS location
            locationUtils = LocationUtils()
            // The same observer pattern as the menu and resume paths. Network-fallback fixes skip
            // `notifyLocalized` but still load.
            val liveData = locationUtils?.getLocation(this@MainActivity)
            liveData?.observe(this, Observer<AddressData?> { address ->
                if (address != null) {
                    try {
                        if (!locationUtils?.usedHttpLoc!!)
                            viewModel.notifyLocalized()
                        loadNewAutoLocation(address)
                    } catch (ignore: Exception) {
                    }
                }
            })
        } catch (ignore: Exception) {
        }
    }

    /**
     * Handles a pick from the favourites list by `mType`. Type 4 matching the current name returns
     * home. Types 1 and 2 are auto locations that may need a fresh lookup. Type -1 or a null entry
     * does nothing. Every other type loads as a fixed favourite.
     */
    override fun onCityFavListInteraction(location: AddressData?) {
        if (LogUtils.LOG) LogUtils.d(TAG, "clicked on : " + location?.mFormattedAddress + " type=" + location?.mType)

        // Picking the place already shown just returns to the home tab, without reloading.
        if (UserLocation.getInstance().curLocation != null && location?.mType == 4 && location.mFormattedAddress == UserLocation.getInstance().curLocation.locationName) {
            if (LogUtils.LOG) LogUtils.d(TAG, "onCityFav cur loc is identical do nothing")
            initHomeScreen()
            return
        }

        // A null location also lands here, because both comparisons are true for null, and it
        // returns without action.
        if (location?.mType != 2 && location?.mType != 1) {
            locationUtils = null

            // Building the favourite: the short address replaces the full one when present,
            // coordinates are set only if they parse, and the geo ID only when non-empty. A
            // non-numeric ID throws and cancels the whole selection.
            if (location != null && location.mType != -1) {
                try {
                    val locData = UserLocation.Location2()
                    locData.setType(UserLocation.Location2.TYPE_FAV)
                    if (location.mShortFormattedAddress != "")
                        location.mFormattedAddress = location.mShortFormattedAddress

                    locData.setLocationName(location.mFormattedAddress)
                    locData.setLocationCountry(location.mCountry)
                    locData.setLocationCountryCode(location.mCountryCode)

                    try {
                        locData.setGeoPos(location.mLat.toDouble(), location.mLon.toDouble())
                    } catch (ignore: Exception) {
                    }

                    if (location.mGeoID != "")
                        locData.setLocationGeoID(java.lang.Long.parseLong(location.mGeoID))

                    //force add to list
                    UserLocation.getInstance().addLocation(location.mFormattedAddress, locData)
                    UserLocation.getInstance().setCurLocation(locData.locationName)
                    WeatherData.createDataLocName(location.mFormattedAddress)

                    setDisplayProgress(true)

                    // The calendar timer is cancelled before loading so updates for the previous
                    // place stop first.
                    viewModel.cancelCalendarUpdateTimer()

                    viewModel.loadDataLoc(locData)
                } catch (ignore: Exception) {
                }
            }
            return
        }

        // The saved auto entry is looked up again when it came from the network fallback (type 2),
        // when it is a device fix but no locator exists in this activity, or when there is no
        // current location at all.
        val autoLocWithoutUtils = location?.mType == 1 && locationUtils == null
        if (location?.mType == 2 || autoLocWithoutUtils || UserLocation.getInstance().curLocation == null) {
            if (LogUtils.LOG) LogUtils.d(TAG, "onCityFavListInteraction locateAgain")

            locationUtils = LocationUtils()

            setDisplayProgress(true)

            val liveData = locationUtils?.getLocation(this@MainActivity)
            liveData?.observe(this, Observer<AddressData?> { address ->
                if (address != null) {
                    try {
                        if (!locationUtils?.usedHttpLoc!!)
                            viewModel.notifyLocalized()
                        loadNewAutoLocation(address)
                    } catch (ignore: Exception) {
                    }
                }
            })
        } else {
            // A device-fix auto location with a live locator is reused, so the home screen only
            // returns to it.
            if (LogUtils.LOG) LogUtils.d(TAG, "onCityFavListInteraction same auto loc do nothing")
            initHomeScreen()
        }
    }

    /**
     * Starts the Play purchase screen. Before the SKU details have loaded this does nothing, and
     * the result arrives later in `onPurchasesUpdated`.
     */
    private fun buyProVersion() {
        if (LogUtils.LOG) LogUtils.d(TAG, "buyProVersion")

        if (this::skuDetails.isInitialized) {
            val flowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetails)
                .build()

            billingClient.launchBillingFlow(this, flowParams)
        }
    }

    /**
     * Called by Play Billing after a purchase flow or a purchase change. Each PURCHASED entry is
     * acknowledged if needed and marks the app as paid. The free-to-pro switch removes the banner
     * and thanks the user once.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED)
                    continue

                // Only unacknowledged purchases are acknowledged, so repeated updates for the same
                // purchase do not call it again.
                if (!purchase.isAcknowledged)
                    acknowledgePurchase(purchase.purchaseToken)

                mPrefs.edit().putBoolean("haspaid", true).apply()

                if (LogUtils.LOG) LogUtils.d(TAG, "Billing onPurchasesUpdated")

                // The thank-you dialog and banner removal happen only on the change from free, so
                // restoring an already-paid state stays silent.
                if (!proVersion) {
                    proVersion = true

                    handler.post {
                        findViewById<FrameLayout>(ViewIds.ad_view_container).visibility = View.GONE
                        if (adView != null)
                            adView?.destroy()

                        // Skips the dialog on a closing activity. Any failure showing it is
                        // ignored.
                        if (!isFinishing) {
                            try {
                                val builder = AlertDialog.Builder(this@MainActivity, R.style.SystemDialog)
                                builder.setTitle(R.string.feedback_thankyou)
                                builder.setMessage(getString(R.string.get_pro_thanks))
                                builder.setPositiveButton(getString(R.string.ok)) { dialog, i ->
                                }
                                builder.show()
                            } catch (ignore: Exception) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by other screens. The snackbar is posted to the main thread and, for free users,
     * anchored above the ad container so the banner stays visible.
     */
    fun notifyAddedToFav() {
        handler.post {
            val snackbar = Snackbar.make(findViewById<FrameLayout>(ViewIds.MainRootFrameLayout), getString(R.string.favorites_added), Snackbar.LENGTH_SHORT)
            if (!proVersion)
                snackbar.setAnchorView(findViewById<FrameLayout>(ViewIds.ad_view_container))
            snackbar.show()
        }
    }

    /**
     * Entering the day selector switches the header to next-hour mode once, with the second
     * argument false instead of the true used by a header tap, and marks it as manual.
     */
    fun notifyStartDaySelector() {
        if (!ToolbarArcBackground.displayNextHours) {
            disableRealTimeClock = findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).switchDisplayNextHourMode(viewModel, false)
            ToolbarArcBackground.manualMode = true
        }
    }

    /**
     * Hides the loading animation and shows a snackbar that stays until dismissed. Its action
     * reloads the current location with the animation shown again.
     */
    fun notifyErrorConnec() {
        handler.post {
            setDisplayProgress(false)

            val snackbar = Snackbar.make(findViewById<FrameLayout>(ViewIds.MainRootFrameLayout), getString(R.string.loading_error), Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction(getString(R.string.tryagain)) {
                setDisplayProgress(true)
                viewModel.loadDataLoc(UserLocation.getInstance().curLocation)
            }
            if (!proVersion)
                snackbar.setAnchorView(findViewById<FrameLayout>(ViewIds.ad_view_container))
            snackbar.show()
        }
    }

    /**
     * Shown when there is no network. It stays until the user taps its action, which only
     * dismisses it.
     */
    fun notifyNeedConnec() {
        handler.post {
            val snackbar = Snackbar.make(findViewById<FrameLayout>(ViewIds.MainRootFrameLayout), getString(R.string.net_not_available), Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction(getString(R.string.cancel)) {
            }
            if (!proVersion)
                snackbar.setAnchorView(findViewById<FrameLayout>(ViewIds.ad_view_container))
            snackbar.show()
        }
    }

    /**
     * True only for an actual grant. A denied or never-asked permission gives false.
     */
    private fun isPermissionGranted(activity: AppCompatActivity, permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) ==
            PackageManager.PERMISSION_GRANTED

    private fun shouldShowPermissionRationale(activity: AppCompatActivity, permission: String) =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    /**
     * Requests every permission in the array in one system prompt. All answers arrive together
     * under `requestId`.
     */
    private fun batchRequestPermissions(activity: AppCompatActivity, permissions: Array<String>, requestId: Int) {
        ActivityCompat.requestPermissions(activity, permissions, requestId)
    }

    private fun requestPermission(activity: AppCompatActivity, permission: String, requestId: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestId)
    }

    /**
     * Brings the UI back to the current location's home state. If the location changed since the
     * last build, the time zone, display data and header are set up again. Otherwise the header is
     * only told that data was updated.
     */
    private fun initHomeScreen() {
        findViewById<BottomNavigationView>(ViewIds.nav_view).visibility = View.VISIBLE

        //pop back to home fragment if not already
        val controller = Navigation.findNavController(findViewById(R.id.nav_host_fragment))
        val currentDestination = controller.currentDestination
        // Only the locations tab is popped. Other tabs stay where they are.
        if (currentDestination?.id == R.id.locationsNavFragment) {
            controller.popBackStack()
        }

        // Rebuilds on first use or when the current name differs from the last one built, for
        // example after a favourite or a new auto fix becomes current.
        if (!this::displayDataProvider.isInitialized || UserLocation.getInstance().curLocation.locationName != currentLocName) {
            currentLocName = UserLocation.getInstance().curLocation.locationName

            title = currentLocName

            currentTZ = TimeZone.getTimeZone(UserLocation.getInstance().curLocation.getTimeZone(applicationContext))

            displayDataProvider = DisplayDataCache.getDisplayDataProvider(applicationContext, currentLocName)

            // Posted so the header rebuild runs after the current status callback returns. The
            // activity may be finishing by then, in which case it stops.
            handler.post {
                if (isFinishing)
                    return@post

                // Ends the update window opened by the status observer, now that the cache has
                // been refilled.
                HomeUpdateState.disabledForUpdate = false

                try {
                    findViewById<AppBarLayout>(ViewIds.appbarLayout).setBackgroundColor(resources.getColor(R.color.colorPrimary))

                    findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).setTimeMode(true)

                    val placeInfo = PlaceInfoProvider.getPlaceInfo(applicationContext, UserLocation.getInstance().curLocation.locGeoID)

                    if (LogUtils.LOG) LogUtils.d(TAG, "set weather condition geoid:" + UserLocation.getInstance().curLocation.locGeoID + " place type:" + placeInfo + " currentTZ=" + currentTZ.displayName)

                    // The weather background and day arc need sunrise and sunset data. Without it,
                    // only the color, clock mode and title are set.
                    if (this::displayDataProvider.isInitialized && displayDataProvider.isSunriseSunsetInitialized) {
                        findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).setWeatherCondition(displayDataProvider, placeInfo, null)

                        findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).initCalendar(Calendar.getInstance(currentTZ), displayDataProvider.getSunriseHour(0), displayDataProvider.getSunriseMin(0), displayDataProvider.getSunsetHour(0), displayDataProvider.getSunsetMin(0))
                    }

                    setNewTitle(currentLocName)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            // Same place as before: the header redraws from the refreshed cache without rebuilding
            // the provider or time zone.
            findViewById<ToolbarArcBackground>(ViewIds.toolbarArcBackground).notifyDataUpdated()

            HomeUpdateState.disabledForUpdate = false

            if (LogUtils.LOG) LogUtils.d(TAG, "init screen no changes detected do nothing")
        }
    }

    /**
     * Computes the banner size in dp from the container width, or from the screen width before
     * layout. Large screens get an adaptive anchored size, and other screens a fixed 50 dp height.
     */
    private val adSize: AdSize
        get() {
            // Determine the screen width (less decorations) to use for the ad width.
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density

            // The container width is 0 until its first layout, which is the case when the banner
            // is first created.
            var adWidthPixels = findViewById<FrameLayout>(ViewIds.ad_view_container).width.toFloat()

            if (adWidthPixels == 0f)
                adWidthPixels = outMetrics.widthPixels.toFloat()

            // Example: 1080 px at density 2.75 gives 392 dp, so phones get a 392x50 banner.
            val adWidth = (adWidthPixels / density).toInt()

            // Get adaptive ad size on large screens
            return if (resources.getBoolean(R.bool.tablet_large_screen)) {
                // On large screens the SDK picks the height for the current orientation. That is
                // why `initAds` sets the container height afterwards.
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
            } else AdSize(adWidth, 50)
        }

    /**
     * Writes the companion flag, so fragments see the same value through `getTransitionAnim` after
     * navigation.
     */
    fun setTransitionAnim(transitionAnimEnabled: Boolean) {
        MainActivity.transitionAnimEnabled = transitionAnimEnabled
    }

    fun getTransitionAnim(): Boolean {
        return transitionAnimEnabled
    }

    /**
     * Process-wide state shared with fragments and other screens. It outlives any single activity,
     * which is why `onStop` resets parts of it when the activity finishes.
     */
    companion object {
        const val MAP_PRELOAD = false

        private const val REQUEST_LOC = 1
        private const val REQUEST_BUY_PRO = 2

        /**
         * Fragment root views kept between tab switches. `onResume`, `onConfigurationChanged` and
         * `onStop` set them to null to force a rebuild.
         */
        var homeFragViewCache: View? = null
        var nextDaysFragViewCache: View? = null

        private val PERMISSIONS_LOC = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        /**
         * Starts true and is set true again on each accepted tab change and in `onCreate`.
         */
        private var transitionAnimEnabled = true

        /**
         * Set from the system 12/24-hour setting in each `onCreate`.
         */
        var use24HourFormat = true

        var DEBUG_CUR_COND = "d440"

        /**
         * Default used until Remote Config answers. It gates the alert fetch in the status
         * observer.
         */
        var alertsEnabled = true

        /**
         * Passed unchanged to every alert load. It stays empty until Remote Config supplies a
         * value.
         */
        var alertsAreas = ""
    }
}
