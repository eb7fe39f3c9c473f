/*
 * Builds and sends one request for the DeleteDevice endpoint and returns the response decoded as a
 * JsonObject. The URL comes from serializing the endpoint through the client's Resources plugin.
 * The HTTP method and the auth requirement come from annotations on the DeleteDevice serializer,
 * and the content types come from the endpoint. The caller's body is attached, the caller's
 * requestBuilder runs last, and the finished statement is executed once.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.statement.HttpStatement
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.resources.href
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import kotlinx.serialization.json.JsonObject
import net.alvetra.trixnity.clientserverapi.model.devices.DeleteDevice
import net.alvetra.trixnity.clientserverapi.model.uia.MatrixUIAEndpoint
import net.alvetra.trixnity.core.AuthRequired

public class DeleteDeviceRequest(
    private val client: MatrixClientServerApiBaseClient,
    private val endpoint: MatrixUIAEndpoint,
    private val requestBuilder: HttpRequestBuilder.() -> Unit
) {
    public suspend operator fun invoke(body: JsonObject?): JsonObject {
        val baseClient = client.baseClient
        val resources = baseClient.plugin(Resources)
        // Assigned inside apply, which runs synchronously, so it is set before execute is called.
        lateinit var statement: HttpStatement
        HttpRequestBuilder()
            .apply {
                // Writes the endpoint's path and query into the builder's url. The cast throws
                // ClassCastException if endpoint is any other MatrixUIAEndpoint.
                href(
                    resources.resourcesFormat,
                    DeleteDevice.serializer(),
                    endpoint as DeleteDevice,
                    this.url
                )
                // Only the first HttpMethod annotation counts. Without one,
                // IllegalArgumentException is thrown and nothing is sent.
                val methodAnnotation = DeleteDevice.serializer().descriptor.annotations
                    .filterIsInstance<net.alvetra.trixnity.core.HttpMethod>()
                    .firstOrNull() ?: throw IllegalArgumentException("matrix endpoint needs @Method annotation")
                val authAnnotation = DeleteDevice.serializer().descriptor.annotations
                    .filterIsInstance<net.alvetra.trixnity.core.Auth>()
                    .firstOrNull()

                // Without an Auth annotation, the request is marked AuthRequired.YES.
                attributes
                    .put(
                        AuthRequired.attributeKey,
                        authAnnotation?.required ?: AuthRequired.YES
                    )
                method = io.ktor.http.HttpMethod(methodAnnotation.type.name)
                // A null content type leaves that header unset.
                endpoint.requestContentType?.let { contentType(it) }
                endpoint.responseContentType?.let { accept(it) }

                val bodyBeforeRequestHook: Any? = body
                // A null body is sent as NullBody, so the request carries no payload.
                if (bodyBeforeRequestHook == null) {
                    this.body = NullBody
                    this.bodyType = TypeInfo(JsonObject::class, typeOf<JsonObject>())
                } else when (bodyBeforeRequestHook) {
                    is OutgoingContent -> {
                        this.body = bodyBeforeRequestHook
                        this.bodyType = null
                    }

                    else -> {
                        this.body = bodyBeforeRequestHook
                        this.bodyType = TypeInfo(JsonObject::class, typeOf<JsonObject>())
                    }
                }

                // Runs after all the defaults, so it can override the url, method, headers or
                // body.
                requestBuilder.invoke(this)
                statement = HttpStatement(this, baseClient)
            }
        val response = statement.execute()

        return response.body()
    }
}
