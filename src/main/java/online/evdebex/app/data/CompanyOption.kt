/*
 * Defines a serializable company option, with an id, a name and an optional service reference.
 */
package online.evdebex.app.data

import kotlinx.serialization.Serializable

/**
 * The service property has a default, so input without a service key still decodes, leaving
 * service null.
 */
@Serializable data class CompanyOption(val id:Int, val name:String, val service: Ref? = null)
