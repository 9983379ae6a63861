package online.evdebex.app.data

/**
 * Ошибка API-клиента: сырой ApiError + HTTP-код.
 * status == 0 — сетевой сбой до ответа сервера.
 */
class ApiException(
    val status: Int,
    val error: ApiError,
    cause: Throwable? = null,
) : Exception(error.message, cause) {
    /**
     * Null when the error body carried no code.
     */
    val code: String? get() = error.code
    /**
     * Status zero means the request failed before any server response arrived.
     */
    val isNetwork: Boolean get() = status == 0

    /**
     * Техническая причина сбоя (класс исключения + текст).
     */
    val detail: String? get() = cause?.let { "${it::class.java.simpleName}: ${it.message}" }
}
