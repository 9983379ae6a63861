/*
 * Extension that passes the query map unchanged to tickets and returns its TicketPage.
 */
package online.evdebex.app.data

internal suspend fun ApiService.ticketsResponse(query: Map<String, String>): TicketPage = tickets(query)
