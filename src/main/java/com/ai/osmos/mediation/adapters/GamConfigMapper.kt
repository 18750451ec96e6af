/*
 * Finds the config map under the payload's elements, giving null if either level is not a map, and
 * parses its size strings into AdSize values.
 */
package com.ai.osmos.mediation.adapters

import com.google.android.gms.ads.AdSize

internal object GamConfigMapper {

    /**
     * At most five digits per side keeps toInt inside Int range; "320x50" gives AdSize(320, 50).
     */
    private val sizePattern = Regex("""(\d{1,5})x(\d{1,5})""")

    fun extractConfig(winnerPayload: Map<String, Any?>): Map<*, *>? =
        (winnerPayload["elements"] as? Map<*, *>)?.get("config") as? Map<*, *>

    /** Each malformed "<w>x<h>" entry is left out, so an empty list means no usable size. */
    fun parseAdSizes(raw: Any?): List<AdSize> = (raw as? List<*>).orEmpty().mapNotNull { entry ->
        sizePattern.matchEntire(entry as? String ?: "")?.destructured?.let { (width, height) -> AdSize(width.toInt(), height.toInt()) }
    }
}
