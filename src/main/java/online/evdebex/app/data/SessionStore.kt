package online.evdebex.app.data

import android.content.Context

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Keeps the signed-in accounts, the active account, the server address, the theme and the
 * ticket sort order in DataStore.
 */
class SessionStore(private val context: Context, private val json: Json) {

    private val sessionsKey = stringPreferencesKey("sessions")
    private val activeKey = stringPreferencesKey("active")
    private val serverKey = stringPreferencesKey("server")
    // Single-account keys, read only as a fallback and removed on the next change.
    private val legacyTokenKey = stringPreferencesKey("token")
    private val legacyAccountKey = stringPreferencesKey("account")
    private val listSerializer = ListSerializer(StoredSession.serializer())

    /** All stored accounts, the active one first. */
    val sessions: Flow<List<Session>> = context.dataStore.data.map { prefs ->
        val server = prefs[serverKey] ?: "https://api-host.example/api/v1/"
        // Every session gets the same server address, so changing it affects all accounts at once.
        stored(prefs).map { Session(it.token, it.account, server) }
            .sortedByDescending { it.key == prefs[activeKey] }
    }

    /**
     * Same default as in sessions, so both flows agree before any address is set.
     */
    val serverUrl: Flow<String> = context.dataStore.data.map { it[serverKey] ?: "https://api-host.example/api/v1/" }

    private fun stored(prefs: Preferences): List<StoredSession> {
        prefs[sessionsKey]?.let {
            // Unreadable list data yields no accounts rather than an error; the next change then
            // overwrites it with an empty or new list.
            return runCatching { json.decodeFromString(listSerializer, it) }.getOrElse { emptyList() }
        }
        // Fallback to the legacy single-account storage.
        val token = prefs[legacyTokenKey] ?: return emptyList()
        // A token without a readable account is treated as no session at all.
        val account = prefs[legacyAccountKey]?.let {
            runCatching { json.decodeFromString(Account.serializer(), it) }.getOrElse { null }
        } ?: return emptyList()
        return listOf(StoredSession(token, account))
    }

    /**
     * Reads, transforms and writes inside one edit call, so concurrent saves and removals cannot
     * interleave and lose an update.
     */
    private suspend fun change(transform: (List<StoredSession>, String?) -> Pair<List<StoredSession>, String?>) {
        context.dataStore.edit { prefs ->
            val current = stored(prefs)
            // With no stored active key, the first stored account counts as active, so a legacy
            // single account becomes active on its first change.
            val active = prefs[activeKey] ?: current.firstOrNull()?.let { sessionKey(it.account) }
            val (list, newActive) = transform(current, active)
            prefs[sessionsKey] = json.encodeToString(listSerializer, list)
            if (newActive != null) prefs[activeKey] = newActive else prefs.remove(activeKey)
            // Every change rewrites the list under the new key, so the legacy keys are dropped
            // once their content has been carried over.
            prefs.remove(legacyTokenKey); prefs.remove(legacyAccountKey) // purge migrated keys
        }
    }

    /** Stores (or refreshes) an account and makes it the active one. */
    suspend fun save(token: String, account: Account) = change { list, _ ->
        val k = sessionKey(account)
        (list.filterNot { sessionKey(it.account) == k } + StoredSession(token, account)) to k
    }

    /**
     * Replaces the stored data of the same account, keeping its token; an account fetched before a
     * switch does not overwrite the one active now.
     */
    suspend fun updateAccount(account: Account) = change { list, active ->
        val k = sessionKey(account)
        list.map { if (sessionKey(it.account) == k) it.copy(account = account) else it } to active
    }

    /** Makes an already stored account active; an unknown key leaves the active account unchanged. */
    suspend fun activate(key: String) = change { list, active ->
        list to (if (list.any { sessionKey(it.account) == key }) key else active)
    }

    /** Removes one account; if it was the active one, the first remaining becomes active. */
    suspend fun remove(key: String) = change { list, active ->
        val rest = list.filterNot { sessionKey(it.account) == key }
        // The active account stays active if it survives the removal; removing the last account
        // clears the active key.
        val newActive = if (rest.any { sessionKey(it.account) == active }) active
        else rest.firstOrNull()?.let { sessionKey(it.account) }
        rest to newActive
    }

    suspend fun setServerUrl(url: String) { context.dataStore.edit { it[serverKey] = url } }

    private val themeKey = stringPreferencesKey("theme")

    /** Theme setting, "system" by default. */
    val theme: Flow<String> = context.dataStore.data.map { it[themeKey] ?: "system" }

    suspend fun setTheme(theme: String) { context.dataStore.edit { it[themeKey] = theme } }

    private val ticketSortKey = stringPreferencesKey("ticket_sort")

    /** Ticket list sort order, "last" by default. */
    val ticketSort: Flow<String> = context.dataStore.data.map { it[ticketSortKey] ?: "last" }

    suspend fun setTicketSort(sort: String) { context.dataStore.edit { it[ticketSortKey] = sort } }
}
