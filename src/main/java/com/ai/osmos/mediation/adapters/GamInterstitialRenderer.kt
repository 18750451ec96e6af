/*
 * Loads a Google Ad Manager interstitial for one placement, attaches callbacks and shows it as
 * soon as it loads, all within a single suspending call. The caller's coroutine waits for the load
 * outcome and resumes with true once show() has been requested, or with false if loading fails or
 * the activity is gone. Paid events become bid records only when their precision is exact or
 * publisher provided. Targeting parameters are flattened into custom targeting with any "f." key
 * prefix removed, and clicks and impressions receive a small metadata map naming the provider, ad
 * unit and page type.
 */
package com.ai.osmos.mediation.adapters

import android.app.Activity
import com.ai.osmos.ads.views.managers.InterstitialAdSettings
import com.ai.osmos.mediation.adapter.BidRecorder
import com.ai.osmos.mediation.adapter.InterstitialLoadParams
import com.ai.osmos.mediation.adapter.MediationMetricsRecorder
import com.ai.osmos.models.ads.TargetingParamsBuilder
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal object GamInterstitialRenderer {

    /**
     * Cancelling the caller's coroutine does not stop the GAM load. Every resume is therefore
     * guarded by isActive, so a late callback never resumes a continuation that is already
     * finished or cancelled.
     */
    suspend fun render(
        activity: Activity,
        placementId: String,
        loadParams: InterstitialLoadParams,
        settings: InterstitialAdSettings,
        bidRecorder: BidRecorder,
    ): Boolean = suspendCancellableCoroutine { cont ->
        val loadStart = System.currentTimeMillis()
        AdManagerInterstitialAd.load(
            activity, placementId, buildGamRequest(loadParams.targetingParams),
            object : AdManagerInterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: AdManagerInterstitialAd) {
                    // The load time is measured from loadStart, which is captured just before
                    // load() is called.
                    MediationMetricsRecorder.recordLoad(loadParams.metrics, loadStart, false)
                    // The paid listener and the full-screen callback are attached before show(),
                    // so events from this showing reach bidRecorder and settings.
                    ad.onPaidEventListener = paidEventListener(loadParams.adUnit, bidRecorder)
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdShowedFullScreenContent() {
                            settings.onAdShown?.invoke()
                        }
                        override fun onAdDismissedFullScreenContent() {
                            settings.onAdDismissed?.invoke()
                        }
                        // The impression is recorded against the GAM response id before the host
                        // callback receives the metadata.
                        override fun onAdImpression() {
                            MediationMetricsRecorder.recordImpression(
                                loadParams.metrics,
                                ad.responseInfo.responseId,
                            )
                            settings.onAdImpression?.invoke(buildMetadata(loadParams.adUnit, loadParams.pageType, loadParams.winnerPayload))
                        }
                        override fun onAdClicked() {
                            settings.onAdClicked?.invoke(buildMetadata(loadParams.adUnit, loadParams.pageType, loadParams.winnerPayload))
                        }
                        // This can fire after render has already returned true, because true means
                        // only that show() was called.
                        override fun onAdFailedToShowFullScreenContent(error: AdError) {
                            settings.errorCallback?.onError(
                                "GAM_SHOW_FAILED",
                                "code=${error.code} msg=${error.message} domain=${error.domain}",
                                null,
                            )
                        }
                    }
                    // The activity may finish while the load is still running. In that case the
                    // loaded ad is dropped without being shown, and the call reports a skip and
                    // resolves to false.
                    if (activity.isFinishing || activity.isDestroyed) {
                        settings.errorCallback?.onError(
                            "GAM_SHOW_SKIPPED",
                            "Activity no longer valid when ad finished loading",
                            null,
                        )
                        if (cont.isActive) cont.resume(false)
                        return
                    }
                    ad.show(activity)
                    if (cont.isActive) cont.resume(true)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    settings.errorCallback?.onError(
                        "GAM_LOAD_FAILED",
                        "code=${error.code} msg=${error.message} domain=${error.domain}",
                        null,
                    )
                    if (cont.isActive) cont.resume(false)
                }
            }
        )
    }

    /**
     * Converts micros to whole currency units, so 2_500_000 micros becomes 2.5. Events with any
     * other precision, such as estimated, are ignored.
     */
    fun paidEventListener(adUnit: String, bidRecorder: BidRecorder) = OnPaidEventListener { value ->
        val cpm = value.valueMicros.toDouble() / 1_000_000.0
        if (value.precisionType == AdValue.PrecisionType.PRECISE ||
            value.precisionType == AdValue.PrecisionType.PUBLISHER_PROVIDED
        ) {
            bidRecorder.record(adUnit, "GAM", cpm)
        }
    }

    /**
     * Keys lose a leading "f.", so "f.brand" is sent as "brand". List values are sent as several
     * string values, and any other value is sent as its toString().
     */
    fun buildGamRequest(targetingParams: Map<String, Any>?): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
        TargetingParamsBuilder.from(targetingParams).toMap().forEach { (key, value) ->
            val targetingKey = key.removePrefix("f.")
            when (value) {
                is List<*> -> builder.addCustomTargeting(targetingKey, value.map { it.toString() })
                else -> builder.addCustomTargeting(targetingKey, value.toString())
            }
        }
        return builder.build()
    }

    /**
     * "uclid" is copied only when the winner payload has a non-null value for it.
     */
    fun buildMetadata(adUnit: String, pageType: String, winnerPayload: Map<String, Any?>): Map<String, Any?> =
        buildMap {
            put("provider", "GAM")
            put("au", adUnit)
            put("pt", pageType)
            winnerPayload["uclid"]?.let { put("uclid", it) }
        }
}
