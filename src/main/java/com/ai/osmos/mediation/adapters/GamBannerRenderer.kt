/*
 * Loads one Google Ad Manager banner for the winning bid and turns the listener-based SDK into a
 * suspending call. Before loading, the view is given its placement, its sizes and a paid-event
 * hook. Its listener then records load time and impressions into the load params' metrics. It also
 * forwards impressions and clicks to the host settings, passing the same ad metadata each time.
 */
package com.ai.osmos.mediation.adapters

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.mediation.adapter.BannerLoadParams
import com.ai.osmos.mediation.adapter.BidRecorder
import com.ai.osmos.mediation.adapter.MediationMetricsRecorder
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal object GamBannerRenderer {

    /** Suspends until GAM reports the load result: the view once loaded, null on load failure. */
    suspend fun render(
        context: Context,
        placementId: String,
        sizes: List<AdSize>,
        loadParams: BannerLoadParams,
        settings: BannerAdSettings,
        bidRecorder: BidRecorder,
    ): View? = suspendCancellableCoroutine { cont ->
        val loadStart = System.currentTimeMillis()
        val metadata = GamInterstitialRenderer.buildMetadata(loadParams.adUnit, loadParams.pageType, loadParams.winnerPayload)
        val adView = AdManagerAdView(context)
        adView.adUnitId = placementId
        adView.setAdSizes(*sizes.toTypedArray())
        adView.onPaidEventListener = GamInterstitialRenderer.paidEventListener(loadParams.adUnit, bidRecorder)
        // The listener is attached before loadAd, so results reported during that call still reach
        // it.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                MediationMetricsRecorder.recordLoad(loadParams.metrics, loadStart, false)
                // The isActive check lets only the first result resume the coroutine, since
                // resuming twice would throw; later impressions and clicks reuse the listener
                // without resuming.
                if (cont.isActive) cont.resume(adView)
            }
            override fun onAdFailedToLoad(error: LoadAdError) {
                // A failure skips recordLoad, so the metrics map gets no load time; the SDK's
                // code, message and domain go into the text, and the cause is null.
                settings.errorCallback?.onError("GAM_LOAD_FAILED", "code=${error.code} msg=${error.message} domain=${error.domain}", null)
                if (cont.isActive) cont.resume(null)
            }
            override fun onAdImpression() {
                MediationMetricsRecorder.recordImpression(loadParams.metrics, adView.responseInfo?.responseId)
                settings.onAdImpression?.invoke(metadata)
            }
            override fun onAdClicked() {
                settings.onAdClicked?.invoke(metadata)
            }
        }
        adView.loadAd(GamInterstitialRenderer.buildGamRequest(loadParams.targetingParams))
    }
}
