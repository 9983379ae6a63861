package online.evdebex.app.data

/** A contact created together with a new ticket; [invite] sends it a portal invitation. */
data class NewContact(
    val company: CompanyOption,
    val name: String,
    val email: String,
    val phone: String,
    val invite: Boolean,
)
