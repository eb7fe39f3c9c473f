/*
 * Declares the device-management endpoints as serializable Ktor resources: list devices, get one,
 * rename one, delete one and delete several. The `{deviceId}` path segment is filled from the
 * constructor property. `Device` is the shared shape returned by both the list and the single
 * lookup. The two delete endpoints implement `MatrixUIAEndpoint`.
 */
package net.alvetra.trixnity.clientserverapi.model.devices

import io.ktor.resources.Resource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.alvetra.trixnity.clientserverapi.model.uia.MatrixUIAEndpoint
import net.alvetra.trixnity.core.HttpMethod
import net.alvetra.trixnity.core.HttpMethodType

/** A device of the user, as the server knows it. */
@Serializable
data class Device(
    @SerialName("device_id") val deviceId: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("last_seen_ip") val lastSeenIp: String? = null,
    @SerialName("last_seen_ts") val lastSeenTs: Long? = null,
)

/** `GET /_matrix/client/v3/devices` */
@Serializable
@Resource("/_matrix/client/v3/devices")
@HttpMethod(HttpMethodType.GET)
object GetDevices {
    /**
     * `devices` is required. Each entry needs only `device_id`; its other fields decode to null
     * when absent.
     */
    @Serializable
    data class Response(val devices: List<Device>)
}

/** `GET /_matrix/client/v3/devices/{deviceId}`, answered by a [Device]. */
@Serializable
@Resource("/_matrix/client/v3/devices/{deviceId}")
@HttpMethod(HttpMethodType.GET)
data class GetDevice(val deviceId: String)

/** `PUT /_matrix/client/v3/devices/{deviceId}` */
@Serializable
@Resource("/_matrix/client/v3/devices/{deviceId}")
@HttpMethod(HttpMethodType.PUT)
data class UpdateDevice(val deviceId: String) {
    /**
     * `display_name` is non-null, so every update sends a name and a request cannot clear it.
     */
    @Serializable
    data class Request(@SerialName("display_name") val displayName: String)
}

/** `DELETE /_matrix/client/v3/devices/{deviceId}` with `{auth?}` (UIA). */
@Serializable
@Resource("/_matrix/client/v3/devices/{deviceId}")
@HttpMethod(HttpMethodType.DELETE)
data class DeleteDevice(val deviceId: String) : MatrixUIAEndpoint

/** `POST /_matrix/client/v3/delete_devices` with `{devices, auth?}` (UIA). */
@Serializable
@Resource("/_matrix/client/v3/delete_devices")
@HttpMethod(HttpMethodType.POST)
object DeleteDevices : MatrixUIAEndpoint {
    /**
     * This is a list of device ids. An empty list is allowed by the type and is not checked here.
     */
    @Serializable
    data class Request(val devices: List<String>)
}
