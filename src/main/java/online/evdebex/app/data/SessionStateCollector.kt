package online.evdebex.app.data

import kotlinx.coroutines.flow.FlowCollector

/** Maps the emitted session list to the public session state: the first session is the active one. */
class SessionStateCollector(
    private val collector: FlowCollector<SessionState>
) : FlowCollector<List<Session>> {
    /**
     * An empty list gives SignedOut, otherwise the remaining sessions follow the first, e.g.
     * [a, b, c] gives SignedIn(a, [b, c]).
     */
    override suspend fun emit(value: List<Session>) = collector.emit(
        value.firstOrNull()
            ?.let { SessionState.SignedIn(it, value.drop(1)) }
            ?: SessionState.SignedOut
    )
}
