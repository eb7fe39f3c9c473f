package net.alvetra.trixnity.core

import io.ktor.util.AttributeKey
import kotlinx.serialization.SerialInfo

/** The HTTP verbs of the Matrix endpoints. */
enum class HttpMethodType { GET, POST, PUT, DELETE }

/** The HTTP method of an endpoint; read from its serializer's descriptor when the request is built. */
@SerialInfo
@Target(AnnotationTarget.CLASS)
annotation class HttpMethod(val type: HttpMethodType)

/** Whether an endpoint takes the access token. Endpoints without it need one. */
@SerialInfo
@Target(AnnotationTarget.CLASS)
annotation class Auth(val required: AuthRequired)

enum class AuthRequired {
    YES, OPTIONAL, NO;

    companion object {
        val attributeKey = AttributeKey<AuthRequired>("matrixAuthRequired")
    }
}
