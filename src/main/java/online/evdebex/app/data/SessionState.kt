package online.evdebex.app.data

/**
 * Session state: an active [SignedIn] session plus the other signed-in sessions.
 */
sealed interface SessionState {
    /**
     * Loading is distinct from SignedOut so no session decision is made before state is known.
     */
    data object Loading : SessionState
    data class SignedIn(val session: Session, val others: List<Session> = emptyList()) : SessionState
    data object SignedOut : SessionState
}
