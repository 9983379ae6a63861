/*
 * Serializable wrapper holding a list of contact options under the data key.
 */
package online.evdebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ContactPage(
    val data: List<ContactOption>
)
