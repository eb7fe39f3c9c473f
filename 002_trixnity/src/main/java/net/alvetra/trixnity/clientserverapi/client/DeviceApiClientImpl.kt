/*
 * Each method sends one device endpoint through the shared baseClient inside runCatching, so any
 * exception thrown while sending or decoding comes back as a failed Result. Plain requests pass a
 * lambda that turns the HttpResponse into the result. The two deletions instead go through
 * uiaRequest with a starting JSON object body, a send function taking that body, and a decode that
 * yields Unit.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import net.alvetra.trixnity.clientserverapi.model.devices.DeleteDevice
import net.alvetra.trixnity.clientserverapi.model.devices.DeleteDevices
import net.alvetra.trixnity.clientserverapi.model.devices.Device
import net.alvetra.trixnity.clientserverapi.model.devices.GetDevice
import net.alvetra.trixnity.clientserverapi.model.devices.GetDevices
import net.alvetra.trixnity.clientserverapi.model.devices.UpdateDevice
import net.alvetra.trixnity.clientserverapi.model.uia.UIA

/** The devices of the user; deleting them needs user-interactive authentication. */
class DeviceApiClientImpl(private val baseClient: MatrixClientServerApiBaseClient) {

    /**
     * Ktor decodes the body as GetDevices.Response and GetDevicesResponseIdentity is applied to
     * it; only the devices list of that result is returned.
     */
    suspend fun getDevices(): Result<List<Device>> = runCatching {
        baseClient.request(GetDevices, GetDevices.serializer()) { response ->
            GetDevicesResponseIdentity()(response.body<GetDevices.Response>())
        }.devices
    }

    suspend fun getDevice(deviceId: String): Result<Device> = runCatching {
        // DeviceResponseHandler is built with forceJson false and no custom serializer, then
        // invoked directly on the response.
        baseClient.request(GetDevice(deviceId), GetDevice.serializer()) { response ->
            DeviceResponseHandler(DeviceIdentity()::invoke, false, baseClient, null)(response)
        }
    }

    /**
     * The display name is the only field of the request body, and Ktor reads the response as Unit.
     */
    suspend fun updateDevice(deviceId: String, displayName: String): Result<Unit> = runCatching {
        baseClient.request(
            UpdateDevice(deviceId),
            UpdateDevice.serializer(),
            UpdateDevice.Request(displayName),
            typeInfo<UpdateDevice.Request>(),
        ) { response -> response.body<Unit>() }
    }

    suspend fun deleteDevice(deviceId: String): Result<UIA<Unit>> = runCatching {
        baseClient.uiaRequest(
            // the request class fails on a null body, so the first step sends `{}`
            JsonObject(emptyMap()),
            send = { body -> DeleteDeviceRequest(baseClient, DeleteDevice(deviceId)) {}(body) },
            decode = {},
        )
    }

    /**
     * The device ids are encoded with the request's own serializer into a JsonObject, which is the
     * first body uiaRequest hands to send.
     */
    suspend fun deleteDevices(devices: List<String>): Result<UIA<Unit>> = runCatching {
        baseClient.uiaRequest(
            baseClient.json.encodeToJsonElement(DeleteDevices.Request.serializer(), DeleteDevices.Request(devices))
                .jsonObject,
            send = { body -> DeleteDevicesRequest(baseClient, DeleteDevices) {}(body) },
            decode = {},
        )
    }
}
