/*
 * Bundles the optional host callbacks for banner and interstitial loads; any left null is skipped,
 * and errors arrive as a code string, a message and an optional cause.
 */
package com.ai.osmos.ads.views.managers

fun interface ErrorCallback {
    fun onError(code: String, message: String, cause: Throwable?)
}

class InterstitialAdSettings(
    val errorCallback: ErrorCallback? = null,
    val onAdShown: (() -> Unit)? = null,
    val onAdDismissed: (() -> Unit)? = null,
    val onAdImpression: ((Map<String, Any?>) -> Unit)? = null,
    val onAdClicked: ((Map<String, Any?>) -> Unit)? = null,
)

class BannerAdSettings(
    val errorCallback: ErrorCallback? = null,
    val onAdImpression: ((Map<String, Any?>) -> Unit)? = null,
    val onAdClicked: ((Map<String, Any?>) -> Unit)? = null,
)
