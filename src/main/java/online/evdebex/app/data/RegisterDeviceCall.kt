/*
 * Registers the push token for an android device, sending the session token as a Bearer
 * authorization.
 */
package online.evdebex.app.data

internal suspend fun ApiService.registerDeviceCall(
    pushToken: String,
    repository: HelpdeskRepository,
    session: Session,
) = registerDevice(
    DeviceRequest("android", pushToken, repository.deviceName),
    "Bearer ${session.token}",
)
