/*
 * Sends one request for the DeleteDevices endpoint and returns the response body as a JsonObject.
 * The Resources plugin serializes the endpoint into the URL. Annotations on the DeleteDevices
 * serializer supply the HTTP method and whether auth is required, and the endpoint supplies the
 * request and response content types. The body argument is attached next, then requestBuilder can
 * change anything before the statement is executed.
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
import net.alvetra.trixnity.clientserverapi.model.devices.DeleteDevices
import net.alvetra.trixnity.clientserverapi.model.uia.MatrixUIAEndpoint
import net.alvetra.trixnity.core.AuthRequired

public class DeleteDevicesRequest(
    private val client: MatrixClientServerApiBaseClient,
    private val endpoint: MatrixUIAEndpoint,
    private val requestBuilder: HttpRequestBuilder.() -> Unit
) {
    public suspend operator fun invoke(body: JsonObject?): JsonObject {
        val baseClient = client.baseClient
        val resources = baseClient.plugin(Resources)
        // Set inside the synchronous apply block, so it is always initialized before execute runs.
        lateinit var statement: HttpStatement
        HttpRequestBuilder()
            .apply {
                // A ClassCastException is thrown here when endpoint is not a DeleteDevices
                // instance.
                href(
                    resources.resourcesFormat,
                    DeleteDevices.serializer(),
                    endpoint as DeleteDevices,
                    this.url
                )
                // A missing HttpMethod annotation fails with IllegalArgumentException before any
                // network call. If several are present, the first one wins.
                val methodAnnotation = DeleteDevices.serializer().descriptor.annotations
                    .filterIsInstance<net.alvetra.trixnity.core.HttpMethod>()
                    .firstOrNull() ?: throw IllegalArgumentException("matrix endpoint needs @Method annotation")
                val authAnnotation = DeleteDevices.serializer().descriptor.annotations
                    .filterIsInstance<net.alvetra.trixnity.core.Auth>()
                    .firstOrNull()

                // The auth flag defaults to AuthRequired.YES when no Auth annotation is present.
                attributes
                    .put(
                        AuthRequired.attributeKey,
                        authAnnotation?.required ?: AuthRequired.YES
                    )
                method = io.ktor.http.HttpMethod(methodAnnotation.type.name)
                // Each header is set only when the endpoint provides a non-null value.
                endpoint.requestContentType?.let { contentType(it) }
                endpoint.responseContentType?.let { accept(it) }

                val bodyBeforeRequestHook: Any? = body
                // With no body, NullBody is used but the type info still names JsonObject.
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

                // Invoked last, so the caller's changes take precedence over everything set above.
                requestBuilder.invoke(this)
                statement = HttpStatement(this, baseClient)
            }
        val response = statement.execute()

        // Decoding fails if the response cannot be read as a JsonObject.
        return response.body()
    }
}
