package online.evdebex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One contact of a customer login: the company and service it belongs to. */
@Serializable
data class CustomerContext(
    @SerialName("contact_id") val contactId: Int,
    val company: Ref,
    val service: Ref,
)
