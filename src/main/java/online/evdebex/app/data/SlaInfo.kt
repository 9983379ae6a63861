/*
 * Wraps an optional current SLA, so a missing "current" field decodes as null.
 */
package online.evdebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SlaInfo(
    val current: SlaCurrent? = null,
)
