/*
 * Extension that fetches one ticket envelope by its number by delegating to ticket.
 */
package online.evdebex.app.data

internal suspend fun ApiService.ticketResponse(number: String): TicketDetailEnvelope = ticket(number)
