package online.evdebex.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Session state derived from the stored sessions list. */
class SessionStateFlow(
    private val sessions: Flow<List<Session>>
) : Flow<SessionState> {
    /**
     * Each collection starts a new collection of the source flow, so every collector sees every
     * stored list mapped independently.
     */
    override suspend fun collect(collector: FlowCollector<SessionState>) = sessions.collect(
        SessionStateCollector(collector)
    )
}
