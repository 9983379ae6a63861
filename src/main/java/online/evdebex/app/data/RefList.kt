/*
 * Serializable wrapper that carries a list of Ref values under data.
 */
package online.evdebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RefList(val data: List<Ref>)
