/*
 * Defines the contract between the mediation layer and one ad provider. The host first initializes
 * the adapter with a bid recorder. It then asks for a banner, which comes back as a view or null,
 * or for an interstitial, which comes back as true or false. Load params carry the winning bid's
 * payload and a metrics map that the adapter fills in for the caller to read back.
 */
package com.ai.osmos.mediation.adapter

import android.app.Activity
import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.ads.views.managers.InterstitialAdSettings

/**
 * What the mediation layer calls on a provider's adapter once that provider's bid has won.
 */
interface OsmosAdapter {
    val providerKey: String
    suspend fun initialize(context: Context, params: AdapterInitParams)
    suspend fun loadBannerAd(context: Context, loadParams: BannerLoadParams, settings: BannerAdSettings): View?
    suspend fun loadInterstitialAd(activity: Activity, loadParams: InterstitialLoadParams, settings: InterstitialAdSettings): Boolean
}

/**
 * Called with the ad unit, the provider key and the CPM of a paid event, as in "b GAM 1.5".
 */
fun interface BidRecorder {
    fun record(adUnit: String, provider: String, cpm: Double)
}

class AdapterInitParams(val bidRecorder: BidRecorder)

class BannerLoadParams(
    val adUnit: String,
    val pageType: String,
    val winnerPayload: Map<String, Any?>,
    val targetingParams: Map<String, Any>? = null,
    val metrics: MutableMap<String, Any?> = mutableMapOf(),
)

class InterstitialLoadParams(
    val adUnit: String,
    val pageType: String,
    val winnerPayload: Map<String, Any?>,
    val targetingParams: Map<String, Any>? = null,
    val metrics: MutableMap<String, Any?> = mutableMapOf(),
)
