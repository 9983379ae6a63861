package online.evdebex.app.data

import okhttp3.ResponseBody

/**
 * The download response of [attachment], fetched from its `downloadUrl` and returned as the
 * [ResponseBody] for [downloadToFile].
 */
suspend fun loadDownloadBody(service: ApiService, attachment: Attachment): ResponseBody =
    service.download(attachment.downloadUrl)
