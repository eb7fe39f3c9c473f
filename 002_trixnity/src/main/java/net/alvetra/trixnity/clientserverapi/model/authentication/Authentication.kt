/*
 * Declares the client-server endpoints for discovery, versions, login, SSO, logout, whoami and
 * registration as serializable Ktor resources. Each object or data class carries its path in
 * `@Resource`, its verb in `@HttpMethod` and its auth need in `@Auth`. Constructor properties that
 * do not appear in the path template become query parameters, so `Register(AccountType.GUEST)`
 * adds `?kind=` to `/register`. Nested `Request` and `Response` classes are the JSON bodies, with
 * `@SerialName` mapping the snake_case keys. Fields with defaults may be missing from a decoded
 * body.
 */
package net.alvetra.trixnity.clientserverapi.model.authentication

import io.ktor.resources.Resource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.alvetra.trixnity.clientserverapi.model.uia.MatrixUIAEndpoint
import net.alvetra.trixnity.core.Auth
import net.alvetra.trixnity.core.AuthRequired
import net.alvetra.trixnity.core.HttpMethod
import net.alvetra.trixnity.core.HttpMethodType
import net.alvetra.trixnity.core.model.UserId

/** Who logs in or authenticates, told apart by `type`. */
@Serializable
sealed interface IdentifierType {
    @Serializable
    @SerialName("m.id.user")
    data class User(val user: String) : IdentifierType
}

/** Where the homeserver (and identity server) of a server name are. */
@Serializable
data class DiscoveryInformation(
    @SerialName("m.homeserver") val homeserver: HomeserverInformation,
    @SerialName("m.identity_server") val identityServer: IdentityServerInformation? = null,
) {
    /**
     * `base_url` is required, so an `m.homeserver` object without it fails to decode the whole
     * `DiscoveryInformation`.
     */
    @Serializable
    data class HomeserverInformation(@SerialName("base_url") val baseUrl: String)

    /**
     * This has the same shape as the homeserver entry, but the whole object is optional and
     * becomes null when `m.identity_server` is absent.
     */
    @Serializable
    data class IdentityServerInformation(@SerialName("base_url") val baseUrl: String)
}

/** A way to log in; `m.login.sso` lists its identity providers. */
@Serializable
data class LoginType(
    val type: String,
    @SerialName("identity_providers") val identityProviders: List<IdentityProvider> = listOf(),
) {
    /**
     * Only `id` and `name` are required. `icon` and `brand` decode to null when the server leaves
     * them out.
     */
    @Serializable
    data class IdentityProvider(
        val id: String,
        val name: String,
        val icon: String? = null,
        val brand: String? = null,
    )

    /**
     * These are the known values for `type`. Because `type` is a plain String, flows of any other
     * type still decode and can be compared against these constants.
     */
    companion object {
        const val PASSWORD = "m.login.password"
        const val TOKEN = "m.login.token"
        const val SSO = "m.login.sso"
    }
}

/** `GET /.well-known/matrix/client` of a server name. */
@Serializable
@Resource("/.well-known/matrix/client")
@HttpMethod(HttpMethodType.GET)
@Auth(AuthRequired.NO)
object GetWellKnown

/** `GET /_matrix/client/versions` */
@Serializable
@Resource("/_matrix/client/versions")
@HttpMethod(HttpMethodType.GET)
@Auth(AuthRequired.OPTIONAL)
object GetVersions {
    /**
     * `versions` is required. A missing `unstable_features` decodes to an empty map, so code
     * cannot tell an absent object from an empty one.
     */
    @Serializable
    data class Response(
        val versions: List<String>,
        @SerialName("unstable_features") val unstableFeatures: Map<String, Boolean> = mapOf(),
    )
}

/** `GET /_matrix/client/v3/login` */
@Serializable
@Resource("/_matrix/client/v3/login")
@HttpMethod(HttpMethodType.GET)
@Auth(AuthRequired.NO)
object GetLoginTypes {
    /**
     * Each flow without `identity_providers` gets an empty list, so only SSO entries usually carry
     * providers.
     */
    @Serializable
    data class Response(val flows: List<LoginType>)
}

/** `POST /_matrix/client/v3/login` */
@Serializable
@Resource("/_matrix/client/v3/login")
@HttpMethod(HttpMethodType.POST)
@Auth(AuthRequired.NO)
object Login {
    /**
     * Only `type` is required. The code does not check that the other fields match it. For
     * example, `PASSWORD` goes with `identifier` and `password`, while `TOKEN` goes with `token`.
     */
    @Serializable
    data class Request(
        val type: String,
        val identifier: IdentifierType? = null,
        val password: String? = null,
        val token: String? = null,
        @SerialName("device_id") val deviceId: String? = null,
        @SerialName("initial_device_display_name") val initialDeviceDisplayName: String? = null,
    )

    /**
     * `user_id`, `access_token` and `device_id` are all required, so a success body missing any of
     * them fails decoding. `well_known` may be absent.
     */
    @Serializable
    data class Response(
        @SerialName("user_id") val userId: UserId,
        @SerialName("access_token") val accessToken: String,
        @SerialName("device_id") val deviceId: String,
        @SerialName("well_known") val wellKnown: DiscoveryInformation? = null,
    )
}

/** `GET /_matrix/client/v3/login/sso/redirect?redirectUrl=`: opened in a browser, not requested. */
@Serializable
@Resource("/_matrix/client/v3/login/sso/redirect")
@HttpMethod(HttpMethodType.GET)
@Auth(AuthRequired.NO)
data class SsoRedirect(val redirectUrl: String)

/** `GET /_matrix/client/v3/login/sso/redirect/{idpId}?redirectUrl=`: opened in a browser, not requested. */
@Serializable
@Resource("/_matrix/client/v3/login/sso/redirect/{idpId}")
@HttpMethod(HttpMethodType.GET)
@Auth(AuthRequired.NO)
data class SsoRedirectTo(val idpId: String, val redirectUrl: String)

/** `POST /_matrix/client/v3/logout` */
@Serializable
@Resource("/_matrix/client/v3/logout")
@HttpMethod(HttpMethodType.POST)
object Logout

/** `GET /_matrix/client/v3/account/whoami` */
@Serializable
@Resource("/_matrix/client/v3/account/whoami")
@HttpMethod(HttpMethodType.GET)
object WhoAmI {
    /**
     * Only `user_id` is required. A null `isGuest` means the server did not report the flag; it is
     * not the same as false.
     */
    @Serializable
    data class Response(
        @SerialName("user_id") val userId: UserId,
        @SerialName("device_id") val deviceId: String? = null,
        @SerialName("is_guest") val isGuest: Boolean? = null,
    )
}

/** `POST /_matrix/client/v3/register?kind=` (user or guest). */
@Serializable
@Resource("/_matrix/client/v3/register")
@HttpMethod(HttpMethodType.POST)
@Auth(AuthRequired.NO)
data class Register(val kind: AccountType? = null) : MatrixUIAEndpoint {
    /**
     * Every field is nullable and defaults to null, so an empty object is a valid request at the
     * type level.
     */
    @Serializable
    data class Request(
        val username: String? = null,
        val password: String? = null,
        @SerialName("device_id") val deviceId: String? = null,
        @SerialName("initial_device_display_name") val initialDeviceDisplayName: String? = null,
        @SerialName("inhibit_login") val inhibitLogin: Boolean? = null,
    )

    /**
     * `access_token` and `device_id` are nullable, so callers must handle a registration that
     * returns no session.
     */
    @Serializable
    data class Response(
        @SerialName("user_id") val userId: UserId,
        @SerialName("access_token") val accessToken: String? = null,
        @SerialName("device_id") val deviceId: String? = null,
    )
}

@Serializable
enum class AccountType {
    @SerialName("user") USER,
    @SerialName("guest") GUEST,
}

/** `GET /_matrix/client/v3/register/available?username=`; a taken name answers 400 `M_USER_IN_USE`. */
@Serializable
@Resource("/_matrix/client/v3/register/available")
@HttpMethod(HttpMethodType.GET)
@Auth(AuthRequired.NO)
data class IsUsernameAvailable(val username: String) {
    /**
     * `available` is required, so a body without it fails to decode rather than reading as false.
     */
    @Serializable
    data class Response(val available: Boolean)
}

/** `GET /_matrix/client/v1/register/m.login.registration_token/validity?token=` */
@Serializable
@Resource("/_matrix/client/v1/register/m.login.registration_token/validity")
@HttpMethod(HttpMethodType.GET)
@Auth(AuthRequired.NO)
data class IsRegistrationTokenValid(val token: String) {
    /**
     * `valid` is required. The token is passed as a query parameter, not in a body.
     */
    @Serializable
    data class Response(val valid: Boolean)
}

/**
 * `POST /_matrix/client/v3/register/{medium}/requestToken` (`email` or `msisdn`): the server sends a
 * token to the address; its session id [Response.sid] goes into the UIA stage once it is validated.
 */
@Serializable
@Resource("/_matrix/client/v3/register/{medium}/requestToken")
@HttpMethod(HttpMethodType.POST)
@Auth(AuthRequired.NO)
data class RequestRegistrationToken(val medium: String) {
    /**
     * `client_secret` and `send_attempt` are required. `email` applies to the `email` medium,
     * while `country` plus `phone_number` apply to `msisdn`. Reusing the same secret and attempt
     * number lets the server treat the request as a retry.
     */
    @Serializable
    data class Request(
        @SerialName("client_secret") val clientSecret: String,
        @SerialName("send_attempt") val sendAttempt: Int,
        val email: String? = null,
        val country: String? = null,
        @SerialName("phone_number") val phoneNumber: String? = null,
    )

    /**
     * `sid` is required. `submit_url` is null unless the server names its own endpoint for
     * submitting the token.
     */
    @Serializable
    data class Response(val sid: String, @SerialName("submit_url") val submitUrl: String? = null)
}

/** `GET /_matrix/client/v3/auth/{stage}/fallback/web?session=`: opened in a browser, not requested. */
@Serializable
@Resource("/_matrix/client/v3/auth/{stage}/fallback/web")
@HttpMethod(HttpMethodType.GET)
@Auth(AuthRequired.NO)
data class AuthFallback(val stage: String, val session: String)
