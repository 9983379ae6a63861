/*
 * Builds the app-wide objects once per process: a helpdesk repository backed by a session store,
 * an updater that depends on that repository, and the push notification channel, which is created
 * after both.
 */
package online.evdebex.app

import android.app.Application
import android.os.Build
import online.evdebex.app.data.HelpdeskRepository
import online.evdebex.app.data.SessionStore
import online.evdebex.app.data.apiJson
import online.evdebex.app.push.PushNotifications
import online.evdebex.app.update.AppUpdater

class EvdeBexApplication : Application() {

    lateinit var repository: HelpdeskRepository
        private set
    lateinit var updater: AppUpdater
        private set

    override fun onCreate() {
        super.onCreate()
        val json = apiJson
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        // Because distinct drops the model when it exactly equals the capitalised manufacturer, a
        // device reporting "Acme" for both gives "Acme" rather than "Acme Acme".
        val deviceName = listOf(manufacturer, Build.MODEL).distinct().joinToString(" ")
        repository = HelpdeskRepository(this, SessionStore(this, json), json, deviceName)
        updater = AppUpdater(this, repository)
        PushNotifications.createChannel(this)
    }
}
