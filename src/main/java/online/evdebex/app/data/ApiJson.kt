package online.evdebex.app.data

import kotlinx.serialization.json.Json

/** The one JSON format of the API and the stored sessions; keys the app does not know are skipped. */
val apiJson: Json = Json { ignoreUnknownKeys = true }
