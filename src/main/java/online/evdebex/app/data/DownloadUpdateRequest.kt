/*
 * Fetches the release's download URL through the API download call.
 */
package online.evdebex.app.data

internal suspend fun ApiService.downloadUpdateBody(release: AppRelease) = download(release.downloadUrl)
