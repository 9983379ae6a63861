/*
 * Wraps an optional AppRelease under a data key, and decodes to null when that key is absent.
 */
package online.evdebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AppReleaseEnvelope(val data: AppRelease? = null)
