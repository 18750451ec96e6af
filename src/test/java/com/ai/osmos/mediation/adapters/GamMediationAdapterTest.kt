/*
 * Drives GamMediationAdapter through Robolectric against StandInAdServer, whose fields decide
 * whether a load fills, fails or pays. Every host callback appends to one shared events list, so
 * each test asserts the exact order of errors, impressions, bids and clicks. The init block resets
 * the server's fields and initializes the adapter before each test.
 */
package com.ai.osmos.mediation.adapters

import android.app.Activity
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.ads.views.managers.ErrorCallback
import com.ai.osmos.ads.views.managers.InterstitialAdSettings
import com.ai.osmos.mediation.adapter.AdapterInitParams
import com.ai.osmos.mediation.adapter.BannerLoadParams
import com.ai.osmos.mediation.adapter.InterstitialLoadParams
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.StandInAdServer
import com.google.android.gms.ads.admanager.AdManagerAdView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GamMediationAdapterTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val adapter = GamMediationAdapter()
    private val events = mutableListOf<String>()
    /**
     * Only "320x50" and "300x250" parse as sizes, and "bad" is dropped; uclid sits beside elements
     * at the top level, yet still appears in the expected metadata.
     */
    private val payload = gam(mapOf("placementId" to "/1/home", "adSizes" to listOf("320x50", "bad", "300x250"))) + ("uclid" to "u1")

    private fun gam(config: Any) = mapOf("elements" to mapOf("config" to config))

    /**
     * Error codes are logged bare, while impressions and clicks carry their metadata map, so
     * assertions can compare its printed form.
     */
    private fun banner(payload: Map<String, Any?>, params: BannerLoadParams = BannerLoadParams("b", "home", payload)): Any? = runBlocking {
        adapter.loadBannerAd(activity, params, BannerAdSettings({ code, _, _ -> events += code }, { events += "impression $it" }, { events += "click $it" }))
    }

    private fun interstitial(payload: Map<String, Any?> = this.payload, on: Activity = activity) = runBlocking {
        // Unlike the banner settings, the interstitial click callback drops its metadata, so a
        // click shows up as plain "click".
        val settings = InterstitialAdSettings({ code, _, _ -> events += code }, { events += "shown" }, { events += "dismissed" }, { events += "impression $it" }, { events += "click" })
        adapter.loadInterstitialAd(on, InterstitialLoadParams("i", "home", payload), settings)
    }

    /**
     * StandInAdServer is one object shared by all tests, so its fields are reset here; JUnit
     * builds a new instance per test, so this runs before each one.
     */
    init {
        StandInAdServer.loadError = null
        // A precise value of 1,500,000 micros is expected to reach the bid recorder as CPM 1.5.
        StandInAdServer.paidValue = AdValue(AdValue.PrecisionType.PRECISE, 1_500_000)
        runBlocking { adapter.initialize(activity, AdapterInitParams { adUnit, provider, cpm -> events += "bid $adUnit $provider $cpm" }) }
    }

    @Test
    fun secondInitializeReplacesTheRecorder() {
        runBlocking { adapter.initialize(activity, AdapterInitParams { _, _, cpm -> events += "later $cpm" }) }
        interstitial()
        // The interstitial's bid is the last event, so it must come from the recorder passed in
        // second.
        assertEquals("later 1.5", events.last())
    }

    @Test
    fun bannerLoads() {
        val targeting = mapOf("c" to "shoes", "brands" to listOf("x", "y"))
        val params = BannerLoadParams("b", "home", payload, targeting)
        val view = banner(payload, params) as AdManagerAdView
        view.performClick()
        // The request's custom targeting is expected to equal the params unchanged, with
        // unprefixed keys.
        assertEquals(listOf("/1/home", listOf(AdSize(320, 50), AdSize(300, 250)), targeting), listOf(view.adUnitId, view.adSizes, view.request!!.customTargeting))
        val metadata = "{provider=GAM, au=b, pt=home, uclid=u1}"
        // The impression comes before the bid because AdManagerAdView fires onAdImpression before
        // the paid event inside loadAd.
        assertEquals(listOf("impression $metadata", "bid b GAM 1.5", "click $metadata"), events)
        assertEquals(listOf(false, 1, view.responseInfo!!.responseId), listOf("timedOut", "impressions", "responseId").map(params.metrics::get))
    }

    @Test
    fun interstitialShows() {
        assertEquals(true, interstitial())
        // The click and the dismissal are fired by hand through the callback the adapter installed
        // on the shown ad.
        StandInAdServer.shownInterstitial!!.fullScreenContentCallback!!.run { onAdClicked(); onAdDismissedFullScreenContent() }
        assertEquals(listOf("shown", "impression {provider=GAM, au=i, pt=home, uclid=u1}", "bid i GAM 1.5", "click", "dismissed"), events)
    }

    @Test
    fun unusableConfigGivesConfigMissing() {
        val noSizes = mapOf("placementId" to "/1/home", "adSizes" to listOf("320", "x50"))
        // These payloads have no elements, a blank placementId, a non-string placementId, or no
        // parseable size; the interstitial cases add a non-map elements and an empty config.
        val banners = listOf(mapOf("uclid" to "u1"), gam(mapOf("placementId" to " ")), gam(mapOf("placementId" to 42)), gam(noSizes))
        val results = banners.map(::banner) + interstitial(mapOf("elements" to "config")) + interstitial(gam(emptyMap<String, Any>()))
        assertEquals(listOf(null, null, null, null, false, false), results)
        // The events hold only the six codes, so no case went on to fire impression or bid events.
        assertEquals(List(6) { "GAM_CONFIG_MISSING" }, events)
    }

    @Test
    fun estimatedPaidValueRecordsNoBid() {
        StandInAdServer.paidValue = AdValue(AdValue.PrecisionType.ESTIMATED, 1_500_000)
        interstitial()
        // With an estimated value no bid is recorded, so the impression stays the last event.
        assertEquals("impression", events.last().substringBefore(" "))
    }

    @Test
    fun loadAndShowErrorsReachTheErrorCallback() {
        StandInAdServer.loadError = LoadAdError(3, "No fill", "gam")
        assertEquals(listOf(null, false), listOf(banner(payload), interstitial()))
        StandInAdServer.loadError = null
        // A finished activity makes the adapter skip showing, giving false and GAM_SHOW_SKIPPED.
        activity.finish()
        assertEquals(false, interstitial())
        // A fresh, live activity lets load and show succeed, so the show failure can then be
        // raised on the shown ad.
        interstitial(on = Robolectric.buildActivity(Activity::class.java).setup().get())
        StandInAdServer.shownInterstitial!!.fullScreenContentCallback!!.onAdFailedToShowFullScreenContent(AdError(1, "shown", "gam"))
        assertEquals(listOf("GAM_LOAD_FAILED", "GAM_LOAD_FAILED", "GAM_SHOW_SKIPPED", "GAM_SHOW_FAILED"), events.filter { it.startsWith("GAM") })
    }
}

/** Plays the host, which creates the adapter and calls it; the README's command runs it alone. */
@RunWith(RobolectricTestRunner::class)
class GamAdapterExample {

    @Test
    fun run(): Unit = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = GamMediationAdapter()
        adapter.initialize(activity, AdapterInitParams { adUnit, provider, cpm -> println("bid $adUnit $provider $cpm") })
        // Set before the loads, because AdManagerAdView and the interstitial read paidValue when
        // they load or show.
        StandInAdServer.paidValue = AdValue(AdValue.PrecisionType.PRECISE, 2_250_000)
        val onError = ErrorCallback { code, message, _ -> println("$code $message") }
        val config = mapOf("placementId" to "/6499/banner", "adSizes" to listOf("320x50", "300x250"))
        val payload = mapOf("elements" to mapOf("config" to config), "uclid" to "u-42")
        val targeting = mapOf("category" to "shoes", "brands" to listOf("a", "b"))
        val banner = adapter.loadBannerAd(
            activity, BannerLoadParams("banner", "home", payload, targeting),
            BannerAdSettings(onError, { println("impression $it") }, { println("click $it") }),
        ) as AdManagerAdView
        println("banner ${banner.adUnitId} ${banner.adSizes} ${banner.request?.customTargeting}")
        banner.performClick()
        val settings = InterstitialAdSettings(onError, { println("shown") }, { println("dismissed") }, { println("impression $it") }, { println("click $it") })
        adapter.loadInterstitialAd(activity, InterstitialLoadParams("interstitial", "home", payload), settings)
        // Nothing dismisses the interstitial on its own, so the example closes it to fire the
        // dismissed callback.
        StandInAdServer.shownInterstitial?.fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }
}
