/*
 * A null map yields an empty one and values pass through unchanged, so {c=shoes} becomes
 * {f.c=shoes}.
 */
package com.ai.osmos.models.ads

object TargetingParamsBuilder {

    /** The targeting params as an ad request's filters, each key prefixed "f.". */
    fun from(targetingParams: Map<String, Any>?): Map<String, Any> = targetingParams.orEmpty().mapKeys { "f.${it.key}" }
}
