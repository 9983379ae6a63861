package online.evdebex.app.data

import kotlinx.coroutines.flow.FlowCollector

/** Maps the emitted session list to the public session state: the first session is the active one. */
class HelpdeskRepositorySpecialMap1Collector<T>(
    private val collector: FlowCollector<SessionState>
) : FlowCollector<T> {
    /**
     * The cast to List<Session> is unchecked; an empty list gives SignedOut, otherwise the
     * remaining sessions follow the first, e.g. [a, b, c] gives SignedIn(a, [b, c]).
     */
    override suspend fun emit(value: T) = collector.emit(
        (value as List<Session>).let { currentSessions ->
            currentSessions.firstOrNull()
                ?.let { SessionState.SignedIn(it, currentSessions.drop(1)) }
                ?: SessionState.SignedOut
        }
    )
}
