package online.evdebex.app.ui

/** Destinacije navigacije; detalj putanja po broju tiketa. */
object Routes {
    const val TICKETS = "tickets"
    const val DETAIL = "ticket/{number}"
    const val NEW = "new"
    const val ADD_ACCOUNT = "add-account"
    /**
     * Must match the DETAIL pattern, with the number in place of {number}.
     */
    fun detail(number: String) = "ticket/$number"
}
