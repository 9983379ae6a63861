package online.evdebex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Тело ошибки API:
 * { message, code?, errors?, two_factor_method?, contexts? }.
 */
@Serializable
data class ApiError(
    val message: String = "",
    val code: String? = null,
    val errors: Map<String, List<String>> = emptyMap(),
    @SerialName("two_factor_method") val twoFactorMethod: String? = null,
    val contexts: List<CustomerContext> = emptyList(),
)
