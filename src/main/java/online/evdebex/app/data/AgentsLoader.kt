package online.evdebex.app.data

/** Список сотрудников-операторов. `search` передаётся в запрос; пустую строку не шлём. */
suspend fun loadAgents(service: ApiService, search: String): AgentsEnvelope =
    service.agents(search.ifBlank { null })
