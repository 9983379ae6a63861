/*
 * Serializable author record, where isAgent is true only when type exactly equals "agent",
 * matching case.
 */
package online.evdebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Author(val type: String, val id: Int, val name: String) {
    val isAgent get() = type == "agent"
}
