package online.evdebex.app.data

/**
 * Operators available to assign on the ticket with the given [number].
 */
suspend fun loadAssignees(service: ApiService, number: String): RefList =
    service.assignees(number)
