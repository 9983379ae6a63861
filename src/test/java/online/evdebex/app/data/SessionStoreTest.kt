/*
 * Exercises SessionStore directly under Robolectric: it keeps several sessions and tracks which
 * one is active. clear wipes the whole preferences DataStore before each test, so no test sees
 * another's sessions. emails reduces the sessions flow to (email, id) pairs in stored order, and
 * the asserts show the active session first. The last test writes the single token and account
 * keys by hand to check they are read and then folded in on the next save.
 */
package online.evdebex.app.data

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = SessionStore(context, apiJson)
    /**
     * The name follows from the id, for example N101, so two calls with the same arguments build
     * equal accounts for sessionKey.
     */
    private fun account(id: Int, type: String, email: String) = Account(id, type, "N$id", email)
    private fun emails() = runBlocking { store.sessions.first().map { it.account.email to it.account.id } }

    @Before
    fun clear() {
        // Runs before each test and removes every key, including the token and account keys the
        // last test writes.
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    @Test
    fun saveActivateAndRemoveKeepOneSessionPerLogin() = runBlocking {
        store.save("t1", account(101, "customer", "anna@x"))
        store.save("t2", account(1, "agent", "alex@x"))
        // The most recently saved session comes first.
        assertEquals(listOf("alex@x" to 1, "anna@x" to 101), emails())
        // Another contact of the same login replaces its session and becomes active.
        store.save("t3", account(102, "customer", "anna@x"))
        assertEquals(listOf("anna@x" to 102, "alex@x" to 1), emails())
        // An unknown key leaves the order and the active session unchanged rather than failing.
        store.activate("nobody")
        assertEquals("anna@x", emails().first().first)
        store.activate(sessionKey(account(1, "agent", "alex@x")))
        assertEquals("alex@x", emails().first().first)
        // Removing the active session leaves the remaining one first.
        store.remove(sessionKey(account(1, "agent", "alex@x")))
        assertEquals(listOf("anna@x" to 102), emails())
        store.remove(sessionKey(account(102, "customer", "anna@x")))
        assertEquals(emptyList<Pair<String, Int>>(), emails())
    }

    @Test
    fun anAccountRefreshedBeforeASwitchUpdatesOnlyItself() = runBlocking {
        store.save("t1", account(101, "customer", "anna@x"))
        store.save("t2", account(1, "agent", "alex@x"))
        store.activate(sessionKey(account(101, "customer", "anna@x")))
        // The agent's session is not active, yet it is the one renamed. The order stays, with the
        // customer first, and only the last entry carries the new name.
        store.updateAccount(account(1, "agent", "alex@x").copy(name = "Alex"))
        assertEquals(listOf("anna@x" to 101, "alex@x" to 1), emails())
        assertEquals("Alex", store.sessions.first().last().account.name)
    }

    @Test
    fun legacySingleAccountIsReadAndMigratedOnTheNextChange() = runBlocking {
        // Writes the single token and account keys directly, bypassing SessionStore.
        context.dataStore.edit {
            it[stringPreferencesKey("token")] = "old"
            it[stringPreferencesKey("account")] = apiJson.encodeToString(Account.serializer(), account(101, "customer", "anna@x"))
        }
        assertEquals(listOf("anna@x" to 101), emails())
        // The first save afterwards converts the store. The token key is then gone, yet the old
        // session still has its token.
        store.save("t2", account(1, "agent", "alex@x"))
        assertEquals(listOf("alex@x" to 1, "anna@x" to 101), emails())
        val prefs = context.dataStore.data.first()
        assertEquals(null, prefs[stringPreferencesKey("token")])
        assertEquals("old", store.sessions.first().last().token)
    }
}
