/*
 * Writes load timing and impression counts into the metrics map the caller owns.
 */
package com.ai.osmos.mediation.adapter

internal object MediationMetricsRecorder {

    fun recordLoad(metrics: MutableMap<String, Any?>, loadStart: Long, timedOut: Boolean) {
        metrics["loadTimeMs"] = System.currentTimeMillis() - loadStart
        metrics["timedOut"] = timedOut
    }

    fun recordImpression(metrics: MutableMap<String, Any?>, responseId: String?) {
        // A missing or non-Int count starts from 0, so the first impression stores 1.
        metrics["impressions"] = (metrics["impressions"] as? Int ?: 0) + 1
        metrics["responseId"] = responseId
    }
}
