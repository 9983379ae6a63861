/*
 * Drives a multi-step login against the helpdesk repository and exposes its progress as a single
 * state flow. The screen edits fields through update and then calls submit. Submit sends a
 * snapshot of the state, and on an ApiException, failed moves the state to a context choice, a
 * two-factor step or an error. chooseContext, or a resubmit with a code, continues the same login,
 * while back returns to the credentials step.
 */
package online.evdebex.app.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import online.evdebex.app.R
import online.evdebex.app.data.ApiException
import online.evdebex.app.data.HelpdeskRepository

class LoginViewModel(private val repository: HelpdeskRepository) : ViewModel() {
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /**
     * Loads the stored server URL once, from the first value the flow emits, so later changes to
     * it are not picked up here.
     */
    init {
        viewModelScope.launch {
            val url = repository.getServerUrl().first()
            _state.update { it.copy(serverUrl = url) }
        }
    }

    /**
     * Lets the screen apply any copy to the state, for example update { copy(email = typed) }.
     */
    fun update(transform: LoginUiState.() -> LoginUiState) = _state.update(transform)

    fun submit() {
        val current = _state.value
        // Ignores taps while a request runs or while either credential is blank, so no duplicate
        // or empty login is sent.
        if (current.loading || current.email.isBlank() || current.password.isBlank()) return
        // Clears old errors up front so a stale message is not shown beside the new result.
        _state.update { it.copy(loading = true, error = null, errorRes = null, setupRequired = false) }
        viewModelScope.launch {
            try {
                // the entered code only counts on the two-factor step
                val code = current.code.trim().takeIf { current.step == LoginStep.TwoFactor && it.isNotEmpty() }
                // The trimmed code goes to recoveryCode when that toggle is on and to code
                // otherwise. For example, " 123456 " on TwoFactor sends code="123456", while on
                // other steps both are null.
                repository.login(
                    area = if (current.agent) "agent" else "portal",
                    email = current.email,
                    password = current.password,
                    code = if (!current.useRecoveryCode) code else null,
                    recoveryCode = if (current.useRecoveryCode) code else null,
                    contactId = current.contactId,
                )
                // keep only the identity fields after a successful login
                _state.update { LoginUiState(agent = it.agent, email = it.email, serverUrl = it.serverUrl) }
            } catch (e: ApiException) {
                _state.update { it.failed(e) }
            }
        }
    }

    /**
     * Chooses the next state from the server's error code, and every branch clears loading so the
     * screen can be used again.
     */
    private fun LoginUiState.failed(e: ApiException): LoginUiState = when (e.code) {
        "context_required" -> copy(
            step = LoginStep.ChooseContext,
            contexts = e.error.contexts,
            loading = false,
        )
        "two_factor_required" -> copy(
            step = LoginStep.TwoFactor,
            code = "",
            twoFactorByEmail = e.error.twoFactorMethod == "email",
            loading = false,
        )
        "account_setup_required" -> copy(
            error = e.message,
            setupRequired = true,
            loading = false,
        )
        else -> copy(
            loading = false,
            error = e.error.message.takeIf { it.isNotBlank() },
            // translatable resource for network failures, or when the
            // server sent no message
            errorRes = when {
                // A network failure always gets error_network, even if the server also sent a
                // message. A blank message that is not a network failure gets error_unknown, and a
                // non-blank one gets no resource.
                e.isNetwork -> R.string.error_network
                e.error.message.isNotBlank() -> null
                else -> R.string.error_unknown
            },
        )
    }

    /**
     * The contactId is written before submit, which reads _state.value right away, so the resubmit
     * carries the chosen context.
     */
    fun chooseContext(contactId: Int) {
        _state.update { it.copy(contactId = contactId) }
        submit()
    }

    /**
     * Keeps agent, email and password so the user can retry. Clearing contactId stops a later
     * submit from reusing the old context.
     */
    fun back() {
        _state.update {
            it.copy(
                step = LoginStep.Credentials, code = "", useRecoveryCode = false,
                contactId = null, error = null, errorRes = null,
            )
        }
    }
}
