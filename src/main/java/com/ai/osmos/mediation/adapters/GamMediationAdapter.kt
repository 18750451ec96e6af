/*
 * Implements the OsmosAdapter contract for GAM. initialize must run before loads if bids are to be
 * recorded, because until then a no-op recorder is used. Both load paths check the winner payload
 * the same way: first the config block, then placementId. Any failure is reported as
 * GAM_CONFIG_MISSING, and the banner path returns null while the interstitial path returns false.
 * The banner path also requires a non-empty list of parsed ad sizes.
 */
package com.ai.osmos.mediation.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.ads.views.managers.InterstitialAdSettings
import com.ai.osmos.mediation.adapter.AdapterInitParams
import com.ai.osmos.mediation.adapter.BannerLoadParams
import com.ai.osmos.mediation.adapter.BidRecorder
import com.ai.osmos.mediation.adapter.InterstitialLoadParams
import com.ai.osmos.mediation.adapter.OsmosAdapter
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Google Ad Manager mediation adapter. Reads `placementId` (and `adSizes`
 * for banners) from the GAM config block in `winnerPayload` and hands
 * rendering to the GAM banner or interstitial renderer.
 */
internal class GamMediationAdapter : OsmosAdapter {

    override val providerKey: String = "GAM"

    /**
     * Makes sure the SDK initialization runs at most once per adapter instance.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Volatile so that a recorder set by initialize on one thread is seen by loads running on
     * another.
     */
    @Volatile private var bidRecorder: BidRecorder = BidRecorder { _, _, _ -> }

    override suspend fun initialize(context: Context, params: AdapterInitParams) {
        // The recorder is replaced before the once-only check, so a repeat call can still swap the
        // recorder without initializing the SDK again.
        bidRecorder = params.bidRecorder
        // Only the first caller starts MobileAds.initialize. A concurrent second caller returns at
        // once and does not wait for that initialization to finish.
        if (!initialized.compareAndSet(false, true)) return
        // Suspends until the SDK reports completion. If the caller is cancelled, the flag stays
        // true, so initialization is not attempted again.
        suspendCancellableCoroutine<Unit> { cont ->
            MobileAds.initialize(context, object : OnInitializationCompleteListener {
                override fun onInitializationComplete(status: InitializationStatus) {
                    if (cont.isActive) cont.resume(Unit)
                }
            })
        }
    }

    override suspend fun loadBannerAd(
        context: Context,
        loadParams: BannerLoadParams,
        settings: BannerAdSettings,
    ): View? {
        val config = GamConfigMapper.extractConfig(loadParams.winnerPayload)
        if (config == null) {
            settings.errorCallback?.onError("GAM_CONFIG_MISSING", "elements.config block missing from winner payload", null)
            return null
        }
        // A placementId that is not a string counts as missing, and so does a blank one such as "
        // ".
        val placementId = config["placementId"] as? String
        if (placementId.isNullOrBlank()) {
            settings.errorCallback?.onError("GAM_CONFIG_MISSING", "placementId missing from GAM config", null)
            return null
        }
        val sizes = GamConfigMapper.parseAdSizes(config["adSizes"])
        // Any result from parseAdSizes that yields no sizes is treated as a configuration error,
        // and no request is made.
        if (sizes.isEmpty()) {
            settings.errorCallback?.onError(
                "GAM_CONFIG_MISSING",
                "adSizes missing or malformed in GAM config (expected array of \"<w>x<h>\")",
                null,
            )
            return null
        }
        return GamBannerRenderer.render(context, placementId, sizes, loadParams, settings, bidRecorder)
    }

    override suspend fun loadInterstitialAd(
        activity: Activity,
        loadParams: InterstitialLoadParams,
        settings: InterstitialAdSettings,
    ): Boolean {
        // Interstitials need only placementId from the config; adSizes is not read here.
        val config = GamConfigMapper.extractConfig(loadParams.winnerPayload)
        if (config == null) {
            settings.errorCallback?.onError("GAM_CONFIG_MISSING", "elements.config block missing from winner payload", null)
            return false
        }
        val placementId = config["placementId"] as? String
        if (placementId.isNullOrBlank()) {
            settings.errorCallback?.onError("GAM_CONFIG_MISSING", "placementId missing from GAM config", null)
            return false
        }
        return GamInterstitialRenderer.render(activity, placementId, loadParams, settings, bidRecorder)
    }
}
