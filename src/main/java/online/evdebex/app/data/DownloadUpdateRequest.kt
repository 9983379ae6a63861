package online.evdebex.app.data

/**
 * Fetches the release file from its download URL.
 */
private suspend fun ApiService.downloadUpdateBody(release: AppRelease) = download(release.downloadUrl)
