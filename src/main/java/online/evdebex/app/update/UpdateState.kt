package online.evdebex.app.update

import androidx.annotation.StringRes

import online.evdebex.app.data.AppRelease

/**
 * [available] is a release newer than this build; [required] when this build is below its minimum.
 * [dismissed] hides the optional prompt while the app runs ("later").
 */
data class UpdateState(
    val available: AppRelease? = null,
    val required: Boolean = false,
    val downloading: Boolean = false,
    val progress: Float = 0f,
    @StringRes val error: Int? = null,
    val dismissed: Boolean = false,
)
