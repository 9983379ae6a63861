/*
 * Describes a published Android build decoded from JSON. Absent fields take the defaults below, so
 * versionCode and versionName can be null.
 */
package online.evdebex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    @SerialName("version_code") val versionCode: Int? = null,
    @SerialName("version_name") val versionName: String? = null,
    val size: Long = 0,
    val sha256: String = "",
    @SerialName("download_url") val downloadUrl: String = "",
    @SerialName("min_version_code") val minVersionCode: Int = 0,
)
