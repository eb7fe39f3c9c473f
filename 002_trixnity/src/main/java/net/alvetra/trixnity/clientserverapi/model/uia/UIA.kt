package net.alvetra.trixnity.clientserverapi.model.uia

import io.ktor.http.ContentType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import net.alvetra.trixnity.clientserverapi.model.authentication.IdentifierType

/** An endpoint that may answer with a step of user-interactive authentication. */
interface MatrixUIAEndpoint {
    val requestContentType: ContentType? get() = ContentType.Application.Json
    val responseContentType: ContentType? get() = ContentType.Application.Json
}

/** The answer of a [MatrixUIAEndpoint]: the response, or a step the caller answers to re-send the request. */
sealed interface UIA<T> {
    data class Success<T>(val value: T) : UIA<T>

    class Step<T>(
        val state: UIAState,
        private val answer: suspend (AuthenticationRequest) -> Result<UIA<T>>,
    ) : UIA<T> {
        /** Re-sends the request with [request] and this step's session as `auth`. */
        suspend fun authenticate(request: AuthenticationRequest): Result<UIA<T>> = answer(request)
    }
}

/** The 401 body of a UIA step: the flows, the stages done so far and the session. */
@Serializable
data class UIAState(
    val completed: List<String> = listOf(),
    val flows: Set<FlowInformation> = setOf(),
    val params: JsonObject? = null,
    val session: String? = null,
    val error: String? = null,
    val errcode: String? = null,
) {
    @Serializable
    data class FlowInformation(val stages: List<String>)
}

/** The `auth` of a UIA step, told apart by `type`; the step's `session` is added when sending. */
@Serializable
sealed interface AuthenticationRequest {
    @Serializable
    @SerialName("m.login.password")
    data class Password(val identifier: IdentifierType, val password: String) : AuthenticationRequest

    @Serializable
    @SerialName("m.login.dummy")
    data object Dummy : AuthenticationRequest

    @Serializable
    @SerialName("m.login.registration_token")
    data class RegistrationToken(val token: String) : AuthenticationRequest

    @Serializable
    @SerialName("m.login.email.identity")
    data class EmailIdentity(@SerialName("threepid_creds") val threepidCredentials: ThreepidCredentials) :
        AuthenticationRequest

    @Serializable
    @SerialName("m.login.msisdn")
    data class Msisdn(@SerialName("threepid_creds") val threepidCredentials: ThreepidCredentials) :
        AuthenticationRequest

    /** After the stage was done on its fallback page (or with SSO): `auth` carries only the session. */
    @Serializable
    @SerialName("fallback")
    data object Fallback : AuthenticationRequest

    /** The session of a validated e-mail address or phone number. */
    @Serializable
    data class ThreepidCredentials(val sid: String, @SerialName("client_secret") val clientSecret: String)
}
