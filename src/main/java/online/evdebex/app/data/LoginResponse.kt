package online.evdebex.app.data

import kotlinx.serialization.Serializable

/** A new session: its bearer token and the signed-in account. */
@Serializable
data class LoginResponse(val token: String, val account: Account)
