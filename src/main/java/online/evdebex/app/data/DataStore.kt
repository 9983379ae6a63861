package online.evdebex.app.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's settings file "evdebex": sessions, server address, theme and ticket sort. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore("evdebex")
