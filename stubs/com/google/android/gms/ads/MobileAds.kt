// Stand-in for the Google Mobile Ads SDK: the members that the adapters call, answering at once.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    /**
     * Calls the listener at once, inside initialize, with an empty status; the real
     * MobileAds.initialize finishes asynchronously and reports adapter statuses.
     */
    fun initialize(context: Context, listener: OnInitializationCompleteListener) =
        listener.onInitializationComplete(object : InitializationStatus {})
}

/** What the ad server answers: a fill or [loadError], and the [paidValue] of a shown ad. */
object StandInAdServer {
    var loadError: LoadAdError? = null
    var paidValue: AdValue? = null
    var shownInterstitial: AdManagerInterstitialAd? = null
    private var served = 0
    fun serve() = ResponseInfo("response-${++served}")
}

open class AdError(val code: Int, val message: String, val domain: String)
class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)
class ResponseInfo(val responseId: String?)
data class AdSize(val width: Int, val height: Int)

class AdValue(val precisionType: PrecisionType, val valueMicros: Long) {
    enum class PrecisionType { UNKNOWN, ESTIMATED, PUBLISHER_PROVIDED, PRECISE }
}

fun interface OnPaidEventListener { fun onPaidEvent(value: AdValue) }

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
}

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}
