package online.evdebex.app.ui

import online.evdebex.app.data.HelpdeskRepository

/** Prebacuje na spremljeni račun po ključu. */
internal suspend fun switchToAccount(repo: HelpdeskRepository, key: String) {
    // Adds no checks of its own on key.
    repo.switchAccount(key)
}
