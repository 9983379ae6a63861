/*
 * Removes a device registration by wrapping the given token in a request.
 */
package online.evdebex.app.data

internal suspend fun ApiService.unregisterDeviceCall(token: String) = unregisterDevice(DeviceTokenRequest(token))
