package online.evdebex.app.ui.create

import kotlinx.coroutines.flow.FlowCollector

/** Passes each emitted value on to onCreated. */
internal class NewTicketScreenCollector(
    private val onCreated: (String) -> Unit,
) : FlowCollector<String> {
    /**
     * Runs onCreated on the collecting coroutine for every emission, in order, with no filtering
     * of duplicate or empty values.
     */
    override suspend fun emit(value: String) { onCreated(value) }
}
