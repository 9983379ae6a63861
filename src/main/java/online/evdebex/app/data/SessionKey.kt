package online.evdebex.app.data

/**
 * One key per login: a customer's contexts share it, so a context switch replaces the stored
 * session instead of adding one.
 */
fun sessionKey(account: Account): String = "${account.type}:${account.email}"
