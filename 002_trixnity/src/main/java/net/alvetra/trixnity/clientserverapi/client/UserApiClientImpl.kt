/*
 * Wraps the user endpoints: profile, display name and avatar, user search, presence, global
 * account data, filters and to-device sending. Each public method passes an endpoint object, its
 * serializer and a decode lambda to baseClient.request; writes also pass a request body and its
 * type info. runCatching wraps each call, so failures come back as a failed Result. The decode
 * lambdas use nested decoder classes or member-extension helpers on MatrixApiClient, which pick
 * text decoding, Ktor body conversion or a JsonElement pass and then call an identity handler.
 * Account data and to-device content are converted to and from JSON through EventContentMappings.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import net.alvetra.trixnity.api.client.MatrixApiClient
import net.alvetra.trixnity.clientserverapi.model.users.Filters
import net.alvetra.trixnity.clientserverapi.model.users.GetAvatarUrl
import net.alvetra.trixnity.clientserverapi.model.users.GetDisplayName
import net.alvetra.trixnity.clientserverapi.model.users.GetFilter
import net.alvetra.trixnity.clientserverapi.model.users.GetGlobalAccountData
import net.alvetra.trixnity.clientserverapi.model.users.GetPresence
import net.alvetra.trixnity.clientserverapi.model.users.GetProfile
import net.alvetra.trixnity.clientserverapi.model.users.SearchUsers
import net.alvetra.trixnity.clientserverapi.model.users.SendToDevice
import net.alvetra.trixnity.clientserverapi.model.users.SetAvatarUrl
import net.alvetra.trixnity.clientserverapi.model.users.SetDisplayName
import net.alvetra.trixnity.clientserverapi.model.users.SetFilter
import net.alvetra.trixnity.clientserverapi.model.users.SetGlobalAccountData
import net.alvetra.trixnity.clientserverapi.model.users.SetPresence
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.EventContentMappings
import net.alvetra.trixnity.core.model.events.GlobalAccountDataEventContent
import net.alvetra.trixnity.core.model.events.ToDeviceEventContent
import net.alvetra.trixnity.core.model.events.UnknownEventContent
import net.alvetra.trixnity.core.model.events.m.Presence
import net.alvetra.trixnity.core.model.events.m.PresenceEventContent
import java.util.UUID

/** Profiles, user directory, presence, global account data, filters and to-device messages. */
class UserApiClientImpl(private val baseClient: MatrixClientServerApiBaseClient) {

    /**
     * Decoding goes to receiveGetProfileResponse with forceJson false, no serializer and
     * identityGetProfileResponse as the handler; note that this call takes its handler last,
     * unlike the decode helpers defined in this class.
     */
    suspend fun getProfile(userId: UserId): Result<GetProfile.Response> = runCatching {
        baseClient.request(GetProfile(userId), GetProfile.serializer()) { response ->
            receiveGetProfileResponse(response, false, baseClient, null, ::identityGetProfileResponse)
        }
    }

    /**
     * decodeGetDisplayNameResponse is a member extension, so it is called on baseClient from
     * inside this class; only the nullable displayName field is returned.
     */
    suspend fun getDisplayName(userId: UserId): Result<String?> = runCatching {
        baseClient.request(GetDisplayName(userId), GetDisplayName.serializer()) { response ->
            baseClient.decodeGetDisplayNameResponse(response, { it.passGetDisplayNameResponse() }, false, null)
        }.displayName
    }

    /**
     * The new name, which may be null, is wrapped in SetDisplayName.Request. This class's own
     * EmptyResponseDecoder is not a function type, so the lambda builds one with a bound invoke
     * reference as its handler and calls it on the response.
     */
    suspend fun setDisplayName(userId: UserId, displayName: String?): Result<Unit> = runCatching {
        baseClient.request(
            SetDisplayName(userId),
            SetDisplayName.serializer(),
            SetDisplayName.Request(displayName),
            typeInfo<SetDisplayName.Request>(),
        ) { response -> EmptyResponseDecoder(EmptyResponseIdentity()::invoke, false, baseClient, null)(response) }
    }

    /**
     * Same path as getDisplayName, using the avatar helper; returns the nullable avatarUrl.
     */
    suspend fun getAvatarUrl(userId: UserId): Result<String?> = runCatching {
        baseClient.request(GetAvatarUrl(userId), GetAvatarUrl.serializer()) { response ->
            baseClient.decodeGetAvatarUrlResponse(response, { it.passGetAvatarUrlResponse() }, false, null)
        }.avatarUrl
    }

    /**
     * Same as setDisplayName, with SetAvatarUrl.Request as the body.
     */
    suspend fun setAvatarUrl(userId: UserId, avatarUrl: String?): Result<Unit> = runCatching {
        baseClient.request(
            SetAvatarUrl(userId),
            SetAvatarUrl.serializer(),
            SetAvatarUrl.Request(avatarUrl),
            typeInfo<SetAvatarUrl.Request>(),
        ) { response -> EmptyResponseDecoder(EmptyResponseIdentity()::invoke, false, baseClient, null)(response) }
    }

    /**
     * SearchUsers is a single object, so the term and limit travel only in the request body; a
     * null limit is passed on unchanged.
     */
    suspend fun searchUsers(searchTerm: String, limit: Long? = null): Result<SearchUsers.Response> = runCatching {
        baseClient.request(
            SearchUsers,
            SearchUsers.serializer(),
            SearchUsers.Request(searchTerm, limit),
            typeInfo<SearchUsers.Request>(),
        ) { response -> receiveSearchUsersResponse(response, false, baseClient, null, ::identitySearchUsersResponse) }
    }

    /**
     * The identity lambda returns the PresenceEventContent that receivePresenceEventContent
     * produces.
     */
    suspend fun getPresence(userId: UserId): Result<PresenceEventContent> = runCatching {
        baseClient.request(GetPresence(userId), GetPresence.serializer()) { response ->
            receivePresenceEventContent(response, false, baseClient, null) { it }
        }
    }

    suspend fun setPresence(userId: UserId, presence: Presence, statusMessage: String? = null): Result<Unit> =
        runCatching {
            // The reply is decoded by decodeEmptyResponse, which uses response.body<Unit>() rather
            // than the bodyNullable call in EmptyResponseDecoder.
            baseClient.request(
                SetPresence(userId),
                SetPresence.serializer(),
                SetPresence.Request(presence, statusMessage),
                typeInfo<SetPresence.Request>(),
            ) { response -> baseClient.decodeEmptyResponse(response, EmptyResponseIdentity()::invoke, false, null) }
        }

    /** Content of a type without mapping, or of another kind, comes as [UnknownEventContent]. */
    suspend fun getAccountData(type: String, userId: UserId): Result<GlobalAccountDataEventContent> = runCatching {
        // The body is first read as a raw JsonObject, because which content class applies depends
        // on the type argument.
        baseClient.request(GetGlobalAccountData(userId, type), GetGlobalAccountData.serializer()) { response ->
            val raw = response.body<JsonObject>()
            // as? turns both a null result and content of another kind into null, so the elvis
            // fallback wraps the same raw object.
            val content = EventContentMappings.decode(baseClient.json, type, raw) as? GlobalAccountDataEventContent
                ?: UnknownEventContent(raw, type)
            identityGlobalAccountDataEventContent(content)
        }
    }

    /**
     * The event type in the path comes from EventContentMappings.typeOf(content), so the caller
     * supplies only the content; the encoded body is declared to Ktor as a JsonObject.
     */
    suspend fun setAccountData(content: GlobalAccountDataEventContent, userId: UserId): Result<Unit> = runCatching {
        baseClient.request(
            SetGlobalAccountData(userId, EventContentMappings.typeOf(content)),
            SetGlobalAccountData.serializer(),
            EventContentMappings.encode(baseClient.json, content),
            typeInfo<JsonObject>(),
        ) { response -> EmptyResponseDecoder(EmptyResponseIdentity()::invoke, false, baseClient, null)(response) }
    }

    /**
     * SetFilterResponseDecoder receives the response with forceJson false and no serializer; only
     * the filterId of the decoded response is returned.
     */
    suspend fun setFilter(userId: UserId, filters: Filters): Result<String> = runCatching {
        baseClient.request(SetFilter(userId), SetFilter.serializer(), filters, typeInfo<Filters>()) { response ->
            SetFilterResponseDecoder(SetFilterResponseIdentity()::invoke, false, baseClient, null)(response)
        }.filterId
    }

    /**
     * Ktor converts the body into Filters, which passGetFilterResponse returns unchanged.
     */
    suspend fun getFilter(userId: UserId, filterId: String): Result<Filters> = runCatching {
        baseClient.request(GetFilter(userId, filterId), GetFilter.serializer()) { response ->
            response.body<Filters>().passGetFilterResponse()
        }
    }

    /** Sends [messages] (user → device id or `*` → content) of [eventType] to devices. */
    suspend fun sendToDevice(
        eventType: String,
        messages: Map<UserId, Map<String, ToDeviceEventContent>>,
        transactionId: String = UUID.randomUUID().toString(),
    ): Result<Unit> = runCatching {
        // The user and device keys are kept, and each content is encoded with
        // EventContentMappings. For example, userA → {"DEV1" → c1, "*" → c2} becomes userA →
        // {"DEV1" → json(c1), "*" → json(c2)}.
        val request = SendToDevice.Request(
            messages.mapValues { (_, devices) ->
                devices.mapValues { (_, content) -> EventContentMappings.encode(baseClient.json, content) }
            }
        )
        // The transaction id goes into the endpoint object; when the caller omits it, a new random
        // UUID string is drawn for that call.
        baseClient.request(
            SendToDevice(eventType, transactionId),
            SendToDevice.serializer(),
            request,
            typeInfo<SendToDevice.Request>(),
        ) { response -> EmptyResponseDecoder(EmptyResponseIdentity()::invoke, false, baseClient, null)(response) }
    }

    /**
     * Identity extension passed as the handler by getAvatarUrl; as a member extension, it can be
     * called only where this class is in scope.
     */
    internal suspend fun GetAvatarUrl.Response.passGetAvatarUrlResponse(): GetAvatarUrl.Response = this

    /**
     * forceJson is checked first and decodes the body text with the given or default serializer.
     * Next, a null serializer lets Ktor convert the body; otherwise a JsonElement is read and
     * decoded with the serializer. RETURN is whatever the handler yields, so a caller may map the
     * response in the same step.
     */
    internal suspend fun <RETURN> MatrixApiClient.decodeGetAvatarUrlResponse(
        response: HttpResponse,
        responseHandler: (suspend (GetAvatarUrl.Response) -> RETURN),
        forceJson: Boolean,
        responseSerializer: KSerializer<GetAvatarUrl.Response>?
    ): RETURN {
        val decoded = if (forceJson) json.decodeFromString(responseSerializer ?: GetAvatarUrl.Response.serializer(), response.bodyAsText())
        else if (responseSerializer == null) response.body<GetAvatarUrl.Response>()
        else json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
        return responseHandler(decoded)
    }

    /**
     * Identity extension used by getDisplayName.
     */
    internal suspend fun GetDisplayName.Response.passGetDisplayNameResponse(): GetDisplayName.Response = this

    /**
     * Same decoding choice as decodeGetAvatarUrlResponse, for GetDisplayName.Response.
     */
    internal suspend fun <RETURN> MatrixApiClient.decodeGetDisplayNameResponse(
        response: HttpResponse,
        responseHandler: (suspend (GetDisplayName.Response) -> RETURN),
        forceJson: Boolean,
        responseSerializer: KSerializer<GetDisplayName.Response>?
    ): RETURN {
        val decoded = if (forceJson) json.decodeFromString(responseSerializer ?: GetDisplayName.Response.serializer(), response.bodyAsText())
        else if (responseSerializer == null) response.body<GetDisplayName.Response>()
        else json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
        return responseHandler(decoded)
    }

    /**
     * Identity extension used by getFilter.
     */
    internal suspend fun Filters.passGetFilterResponse(): Filters = this

    /** Decodes a [Unit] response body and passes it to the response handler. */
    class EmptyResponseDecoder(
        private val responseHandler: suspend (Unit) -> Unit,
        private val forceJson: Boolean,
        private val client: MatrixApiClient,
        private val responseSerializer: KSerializer<Unit>?,
    ) {
        /**
         * With forceJson the raw text is decoded, using Unit.serializer() when no serializer is given.
         * Otherwise Ktor converts the body, or it is read as a JsonElement and decoded with the given
         * serializer.
         */
        suspend operator fun invoke(response: HttpResponse) =
            responseHandler(
                if (forceJson)
                    client.json.decodeFromString(responseSerializer ?: Unit.serializer(), response.bodyAsText())
                else if (responseSerializer == null) response.call.bodyNullable(typeInfo<Unit>()) as Unit
                else
                    client.json.decodeFromJsonElement(
                        responseSerializer, response.call.bodyNullable(typeInfo<JsonElement>()) as JsonElement))
    }

    /** Returns the decoded response unchanged. */
    class EmptyResponseIdentity() {
        /**
         * Returns its Unit argument; the Unit-reply methods use it as a bound reference.
         */
        suspend operator fun invoke(response: Unit) = response
    }

    /** Returns the decoded [SetFilter.Response] unchanged. */
    class SetFilterResponseIdentity() {
        /**
         * Returns the decoded SetFilter.Response as given; setFilter uses it.
         */
        suspend operator fun invoke(response: SetFilter.Response) = response
    }

    /** Decodes a [SetFilter.Response] body and passes it to the response handler. */
    class SetFilterResponseDecoder(
        private val responseHandler: suspend (SetFilter.Response) -> SetFilter.Response,
        private val forceJson: Boolean,
        private val client: MatrixApiClient,
        private val responseSerializer: KSerializer<SetFilter.Response>?,
    ) {
        /**
         * Same three-branch decoding as EmptyResponseDecoder, typed for SetFilter.Response; the
         * decoded value goes straight to the handler.
         */
        suspend operator fun invoke(response: HttpResponse) =
            responseHandler(
                if (forceJson)
                    client.json.decodeFromString(
                        responseSerializer ?: SetFilter.Response.serializer(), response.bodyAsText())
                else if (responseSerializer == null)
                    response.call.bodyNullable(typeInfo<SetFilter.Response>()) as SetFilter.Response
                else
                    client.json.decodeFromJsonElement(
                        responseSerializer,
                        response.call.bodyNullable(typeInfo<JsonElement>()) as JsonElement))
    }

    /**
     * Unit counterpart of the decode helpers, used by setPresence; with forceJson set and no
     * serializer, Unit.serializer() reads the text.
     */
    internal suspend fun <RETURN> MatrixApiClient.decodeEmptyResponse(
        response: HttpResponse,
        responseHandler: (suspend (Unit) -> RETURN),
        forceJson: Boolean,
        responseSerializer: KSerializer<Unit>?
    ): RETURN {
        val decoded = if (forceJson) json.decodeFromString(responseSerializer ?: Unit.serializer(), response.bodyAsText())
        else if (responseSerializer == null) response.body<Unit>()
        else json.decodeFromJsonElement(responseSerializer, response.body<JsonElement>())
        return responseHandler(decoded)
    }
}
