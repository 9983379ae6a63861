/*
 * Serializable request body holding only an optional note, which defaults to null.
 */
package online.evdebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeletionRequest(
    val note: String? = null,
)
