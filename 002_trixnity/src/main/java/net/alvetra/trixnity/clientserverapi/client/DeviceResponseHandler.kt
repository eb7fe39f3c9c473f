/*
 * Decodes an HTTP response into a Device, passes it to responseHandler and returns the handler's
 * result. When forceJson is set, the raw text is decoded with client.json, using
 * Device.serializer() if no serializer is given. Otherwise, without a custom serializer, Ktor's
 * body<Device>() is used; with one, the body is read as a JsonElement and decoded by that
 * serializer.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.devices.Device

public class DeviceResponseHandler(
    private val responseHandler: suspend (Device) -> Device,
    private val forceJson: Boolean,
    private val client: MatrixApiClient,
    private val responseSerializer: KSerializer<Device>?
) {
    public suspend operator fun invoke(response: HttpResponse): Device =
        if (forceJson) {
            responseHandler(
                client.json.decodeFromString(
                    responseSerializer ?: Device.serializer()
                    , response.bodyAsText()
                )
            )
        } else if (responseSerializer == null) {
            responseHandler(
                response.body<Device>()
            )
        } else {
            responseHandler(
                client.json.decodeFromJsonElement(
                    responseSerializer
                    , response.body<JsonElement>()
                )
            )
        }
}
