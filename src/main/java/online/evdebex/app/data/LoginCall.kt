/*
 * Sends a login request with the trimmed email and the repository's device name; the optional
 * codes and contact id pass through unchanged.
 */
package online.evdebex.app.data

internal suspend fun ApiService.loginResponse(
    area: String,
    email: String,
    password: String,
    repository: HelpdeskRepository,
    code: String?,
    recoveryCode: String?,
    contactId: Int?,
) = login(
    LoginRequest(
        area,
        email.trim(),
        password,
        repository.deviceName,
        code,
        recoveryCode,
        contactId,
    ),
)
