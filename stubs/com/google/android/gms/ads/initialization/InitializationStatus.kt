// Stand-in for the Google Mobile Ads SDK: the members that the adapters call.
package com.google.android.gms.ads.initialization

/**
 * Empty here; the SDK's interface exposes an adapter status map.
 */
interface InitializationStatus

interface OnInitializationCompleteListener { fun onInitializationComplete(status: InitializationStatus) }
