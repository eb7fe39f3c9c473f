/*
 * Wraps the Matrix authentication endpoints over a shared MatrixClientServerApiBaseClient. Most
 * methods pass an endpoint object and its serializer to baseClient.request, along with a lambda
 * that decodes the response. Each suspend method runs inside runCatching, so thrown errors,
 * including server errors, come back as a failed Result instead of propagating. register goes
 * through baseClient.uiaRequest instead, and submitToken posts with the underlying ktor client.
 * getSsoUrl and getFallbackUrl make no request; they only build URLs from the base URL and the
 * Resources plugin's format.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.resources.href
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.alvetra.trixnity.clientserverapi.model.authentication.AccountType
import net.alvetra.trixnity.clientserverapi.model.authentication.AuthFallback
import net.alvetra.trixnity.clientserverapi.model.authentication.DiscoveryInformation
import net.alvetra.trixnity.clientserverapi.model.authentication.GetLoginTypes
import net.alvetra.trixnity.clientserverapi.model.authentication.GetVersions
import net.alvetra.trixnity.clientserverapi.model.authentication.GetWellKnown
import net.alvetra.trixnity.clientserverapi.model.authentication.IdentifierType
import net.alvetra.trixnity.clientserverapi.model.authentication.IsRegistrationTokenValid
import net.alvetra.trixnity.clientserverapi.model.authentication.IsUsernameAvailable
import net.alvetra.trixnity.clientserverapi.model.authentication.Login
import net.alvetra.trixnity.clientserverapi.model.authentication.LoginType
import net.alvetra.trixnity.clientserverapi.model.authentication.Logout
import net.alvetra.trixnity.clientserverapi.model.authentication.Register
import net.alvetra.trixnity.clientserverapi.model.authentication.RequestRegistrationToken
import net.alvetra.trixnity.clientserverapi.model.authentication.SsoRedirect
import net.alvetra.trixnity.clientserverapi.model.authentication.SsoRedirectTo
import net.alvetra.trixnity.clientserverapi.model.authentication.WhoAmI
import net.alvetra.trixnity.clientserverapi.model.uia.UIA
import net.alvetra.trixnity.core.MatrixServerException

/** Discovery, login, logout and registration. */
class AuthenticationApiClientImpl(private val baseClient: MatrixClientServerApiBaseClient) {

    /** The client's base URL must be that of the server name; some servers send no JSON content type. */
    suspend fun getWellKnown(): Result<DiscoveryInformation> = runCatching {
        // The raw text is decoded with baseClient.json instead of response.body, so decoding does
        // not rely on ktor's content negotiation, which picks a converter by the response's
        // content type.
        baseClient.request(GetWellKnown, GetWellKnown.serializer()) { response ->
            baseClient.json.decodeFromString(DiscoveryInformation.serializer(), response.bodyAsText())
        }
    }

    suspend fun getVersions(): Result<GetVersions.Response> = runCatching {
        baseClient.request(GetVersions, GetVersions.serializer()) { response ->
            response.body<GetVersions.Response>()
        }
    }

    /**
     * Only the flows list is returned; the rest of the response wrapper is dropped.
     */
    suspend fun getLoginTypes(): Result<List<LoginType>> = runCatching {
        baseClient.request(GetLoginTypes, GetLoginTypes.serializer()) { response ->
            response.body<GetLoginTypes.Response>().flows
        }
    }

    /** Logs in with a password ([identifier] and [password]) or a login token ([type] `m.login.token`). */
    suspend fun login(
        identifier: IdentifierType? = null,
        password: String? = null,
        token: String? = null,
        type: String = LoginType.PASSWORD,
        deviceId: String? = null,
        initialDeviceDisplayName: String? = null,
    ): Result<Login.Response> = runCatching {
        // The body and its typeInfo are passed so the base client can serialize Login.Request.
        // Arguments follow the constructor order (type, identifier, password, token, deviceId,
        // initialDeviceDisplayName), and parameters the caller leaves out stay null.
        baseClient.request(
            Login,
            Login.serializer(),
            Login.Request(type, identifier, password, token, deviceId, initialDeviceDisplayName),
            typeInfo<Login.Request>(),
        ) { response -> response.body<Login.Response>() }
    }

    /** The URL to open in a browser for SSO login (at [idpId] if given); the login ends at [redirectUrl]. */
    fun getSsoUrl(redirectUrl: String, idpId: String? = null): String {
        // The format comes from the Resources plugin on the underlying ktor client. This method is
        // not wrapped in runCatching, so an exception from plugin() reaches the caller directly.
        val format = baseClient.baseClient.plugin(Resources).resourcesFormat
        val path =
            if (idpId == null) href(format, SsoRedirect(redirectUrl))
            else href(format, SsoRedirectTo(idpId, redirectUrl))
        return baseClient.baseUrl.toString().trimEnd('/') + path
    }

    suspend fun logout(): Result<Unit> = runCatching {
        // The body is read as Unit, so only success or failure of the call matters.
        baseClient.request(Logout, Logout.serializer()) { response -> response.body<Unit>() }
    }

    suspend fun whoAmI(): Result<WhoAmI.Response> = runCatching {
        baseClient.request(WhoAmI, WhoAmI.serializer()) { response -> response.body<WhoAmI.Response>() }
    }

    /** Registers an account; the server usually answers with UIA steps (dummy, registration token, ...). */
    suspend fun register(
        username: String? = null,
        password: String? = null,
        deviceId: String? = null,
        initialDeviceDisplayName: String? = null,
        inhibitLogin: Boolean? = null,
        accountType: AccountType? = null,
    ): Result<UIA<Register.Response>> = runCatching {
        // accountType goes into the endpoint object, not into the JSON body.
        val endpoint = Register(accountType)
        val request = Register.Request(username, password, deviceId, initialDeviceDisplayName, inhibitLogin)
        // The request is encoded once into a JsonObject and handed to uiaRequest. send posts a
        // body to the register endpoint, and decode turns the server's final JSON answer into
        // Register.Response.
        baseClient.uiaRequest(
            baseClient.json.encodeToJsonElement(Register.Request.serializer(), request).jsonObject,
            send = { body -> baseClient.sendUIAEndpoint(endpoint, Register.serializer(), body) },
            decode = { answer -> baseClient.json.decodeFromJsonElement(Register.Response.serializer(), answer) },
        )
    }

    /** False when the server answers `M_USER_IN_USE`. */
    suspend fun isUsernameAvailable(username: String): Result<Boolean> = runCatching {
        // The try sits inside runCatching, so M_USER_IN_USE becomes Success(false). Any other
        // MatrixServerException is rethrown and ends up as a failed Result.
        try {
            baseClient.request(IsUsernameAvailable(username), IsUsernameAvailable.serializer()) { response ->
                response.body<IsUsernameAvailable.Response>().available
            }
        } catch (exception: MatrixServerException) {
            if (exception.errorResponse.errcode == "M_USER_IN_USE") false else throw exception
        }
    }

    /**
     * Asks the server to send a token to [email] or to the phone number ([country], [phoneNumber]) for a
     * registration's `m.login.email.identity` or `m.login.msisdn` stage.
     */
    suspend fun requestRegistrationToken(
        clientSecret: String,
        email: String? = null,
        country: String? = null,
        phoneNumber: String? = null,
        sendAttempt: Int = 1,
    ): Result<RequestRegistrationToken.Response> = runCatching {
        // The path segment is "email" whenever email is non-null, even if phone fields are also
        // given. With no email it is "msisdn", even if the phone fields are null too.
        baseClient.request(
            RequestRegistrationToken(if (email != null) "email" else "msisdn"),
            RequestRegistrationToken.serializer(),
            RequestRegistrationToken.Request(clientSecret, sendAttempt, email, country, phoneNumber),
            typeInfo<RequestRegistrationToken.Request>(),
        ) { response -> response.body<RequestRegistrationToken.Response>() }
    }

    /** Sends the [token] the user got to the `submit_url` of [requestRegistrationToken]; false when it is wrong. */
    suspend fun submitToken(submitUrl: String, sid: String, clientSecret: String, token: String): Result<Boolean> =
        runCatching {
            // submitUrl is a full URL from the server's earlier response rather than an API
            // resource, so it is posted with the plain ktor client. It sends a JSON object whose
            // three values are all strings.
            val response = baseClient.baseClient.post(submitUrl) {
                contentType(ContentType.Application.Json)
                setBody(
                    JsonObject(
                        mapOf("sid" to sid, "client_secret" to clientSecret, "token" to token)
                            .mapValues { JsonPrimitive(it.value) },
                    ),
                )
            }
            // This yields true only when the body is an object whose "success" is the boolean
            // true. A missing key gives null and therefore false. A non-object body, or a
            // non-boolean "success" value, throws and becomes a failed Result.
            baseClient.json.parseToJsonElement(response.bodyAsText()).jsonObject["success"]?.jsonPrimitive?.boolean == true
        }

    /** The web page on which the user does the UIA [stage] of [session] that the app cannot do itself. */
    fun getFallbackUrl(stage: String, session: String): String =
        baseClient.baseUrl.toString().trimEnd('/') +
            href(baseClient.baseClient.plugin(Resources).resourcesFormat, AuthFallback(stage, session))

    /**
     * The token is carried in the endpoint object, and only the response's valid flag is returned.
     */
    suspend fun isRegistrationTokenValid(token: String): Result<Boolean> = runCatching {
        baseClient.request(IsRegistrationTokenValid(token), IsRegistrationTokenValid.serializer()) { response ->
            response.body<IsRegistrationTokenValid.Response>().valid
        }
    }
}
