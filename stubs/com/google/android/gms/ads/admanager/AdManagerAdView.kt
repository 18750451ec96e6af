// Stand-in for the Google Mobile Ads SDK: the members that the adapters call, answering at once.
package com.google.android.gms.ads.admanager

import android.app.Activity
import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.StandInAdServer

class AdManagerAdRequest(val customTargeting: Map<String, Any>) {
    class Builder {
        private val targeting = linkedMapOf<String, Any>()
        /**
         * Takes any value here; the SDK's builder takes only a String or a List<String>.
         */
        fun addCustomTargeting(key: String, value: Any) = apply { targeting[key] = value }
        fun build() = AdManagerAdRequest(targeting)
    }
}

class AdManagerAdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adSizes = listOf<AdSize>()
    var adListener = AdListener()
    var onPaidEventListener: OnPaidEventListener? = null
    var responseInfo: ResponseInfo? = null
    var request: AdManagerAdRequest? = null

    init { setOnClickListener { adListener.onAdClicked() } }

    fun setAdSizes(vararg sizes: AdSize) { adSizes = sizes.toList() }

    /**
     * This stub reports load, impression and paid value synchronously; the SDK's loadAd is
     * asynchronous and reports an impression later, once the ad is shown.
     */
    fun loadAd(request: AdManagerAdRequest) {
        this.request = request
        StandInAdServer.loadError?.let { return adListener.onAdFailedToLoad(it) }
        responseInfo = StandInAdServer.serve()
        adListener.onAdLoaded()
        adListener.onAdImpression()
        StandInAdServer.paidValue?.let { onPaidEventListener?.onPaidEvent(it) }
    }
}

abstract class AdManagerInterstitialAdLoadCallback {
    abstract fun onAdLoaded(ad: AdManagerInterstitialAd)
    abstract fun onAdFailedToLoad(error: LoadAdError)
}

class AdManagerInterstitialAd(val responseInfo: ResponseInfo) {
    var onPaidEventListener: OnPaidEventListener? = null
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        StandInAdServer.shownInterstitial = this
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        fullScreenContentCallback?.onAdImpression()
        StandInAdServer.paidValue?.let { onPaidEventListener?.onPaidEvent(it) }
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdManagerAdRequest, callback: AdManagerInterstitialAdLoadCallback) =
            StandInAdServer.loadError?.let { callback.onAdFailedToLoad(it) }
                ?: callback.onAdLoaded(AdManagerInterstitialAd(StandInAdServer.serve()))
    }
}
