/*
 * Serializable contact record; email defaults to empty and service to null when missing from
 * input.
 */
package online.evdebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ContactOption(
    val id: Int,
    val name: String,
    val email: String = "",
    val company: Ref,
    val service: Ref? = null
)
