package online.evdebex.app.data

/** A signed-in account on a particular server. */
data class Session(val token: String, val account: Account, val serverUrl: String) {
    /**
     * Derived from the account alone, so one account on two servers shares a key.
     */
    val key: String get() = sessionKey(account)
}
