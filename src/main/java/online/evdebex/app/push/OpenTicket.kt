package online.evdebex.app.push

/** A ticket a notification asks to open; [area] "agent" or "portal", [contactId] the customer contact. */
data class OpenTicket(val number: String, val area: String?, val contactId: Int?)
