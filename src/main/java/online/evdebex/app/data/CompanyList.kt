/*
 * Wraps company options in one serializable object, with the list kept under a data field.
 */
package online.evdebex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CompanyList(val data: List<CompanyOption>)
