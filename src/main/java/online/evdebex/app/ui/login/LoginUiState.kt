/*
 * Holds one immutable snapshot of the login screen: the entered inputs, the current step, the
 * contexts offered by the server, the loading flag and the error.
 */
package online.evdebex.app.ui.login

import online.evdebex.app.data.CustomerContext

/**
 * Defaults describe a blank Credentials step, and contactId stays null until a context is chosen.
 */
data class LoginUiState(
    val agent: Boolean = false,
    val email: String = "",
    val password: String = "",
    val serverUrl: String = "",
    val step: LoginStep = LoginStep.Credentials,
    val code: String = "",
    val useRecoveryCode: Boolean = false,
    val twoFactorByEmail: Boolean = false,
    val contexts: List<CustomerContext> = emptyList(),
    val contactId: Int? = null,
    val loading: Boolean = false,
    /** Raw server message (not translatable). */
    val error: String? = null,
    /** Translatable fallback when the server sent no message. */
    val errorRes: Int? = null,
    val setupRequired: Boolean = false,
)
