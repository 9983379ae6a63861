package online.evdebex.app.data

import kotlinx.serialization.Serializable

/**
 * Ulozeny stav prihlasenia. Token + ucet uzivatela.
 */
@Serializable
data class StoredSession(
    val token: String,
    val account: Account,
)
