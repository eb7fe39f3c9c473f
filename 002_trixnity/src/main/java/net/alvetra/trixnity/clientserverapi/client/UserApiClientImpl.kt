package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.json.JsonObject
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

    suspend fun getProfile(userId: UserId): Result<GetProfile.Response> = runCatching {
        baseClient.request(GetProfile(userId), GetProfile.serializer()) { response ->
            receiveGetProfileResponse(response, false, baseClient, null, ::identityGetProfileResponse)
        }
    }

    suspend fun getDisplayName(userId: UserId): Result<String?> = runCatching {
        baseClient.request(GetDisplayName(userId), GetDisplayName.serializer()) { response ->
            baseClient.userApiClientImpl6(response, { it.userApiClientImpl5() }, false, null)
        }.displayName
    }

    suspend fun setDisplayName(userId: UserId, displayName: String?): Result<Unit> = runCatching {
        baseClient.request(
            SetDisplayName(userId),
            SetDisplayName.serializer(),
            SetDisplayName.Request(displayName),
            typeInfo<SetDisplayName.Request>(),
        ) { response -> UserApiClientImpl20(UserApiClientImpl21()::invoke, false, baseClient, null)(response) }
    }

    suspend fun getAvatarUrl(userId: UserId): Result<String?> = runCatching {
        baseClient.request(GetAvatarUrl(userId), GetAvatarUrl.serializer()) { response ->
            baseClient.userApiClientImpl4(response, { it.userApiClientImpl3() }, false, null)
        }.avatarUrl
    }

    suspend fun setAvatarUrl(userId: UserId, avatarUrl: String?): Result<Unit> = runCatching {
        baseClient.request(
            SetAvatarUrl(userId),
            SetAvatarUrl.serializer(),
            SetAvatarUrl.Request(avatarUrl),
            typeInfo<SetAvatarUrl.Request>(),
        ) { response -> UserApiClientImpl20(UserApiClientImpl21()::invoke, false, baseClient, null)(response) }
    }

    suspend fun searchUsers(searchTerm: String, limit: Long? = null): Result<SearchUsers.Response> = runCatching {
        baseClient.request(
            SearchUsers,
            SearchUsers.serializer(),
            SearchUsers.Request(searchTerm, limit),
            typeInfo<SearchUsers.Request>(),
        ) { response -> receiveSearchUsersResponse(response, false, baseClient, null, ::identitySearchUsersResponse) }
    }

    suspend fun getPresence(userId: UserId): Result<PresenceEventContent> = runCatching {
        baseClient.request(GetPresence(userId), GetPresence.serializer()) { response ->
            receivePresenceEventContent(response, false, baseClient, null) { it }
        }
    }

    suspend fun setPresence(userId: UserId, presence: Presence, statusMessage: String? = null): Result<Unit> =
        runCatching {
            baseClient.request(
                SetPresence(userId),
                SetPresence.serializer(),
                SetPresence.Request(presence, statusMessage),
                typeInfo<SetPresence.Request>(),
            ) { response -> baseClient.userApiClientImpl26(response, UserApiClientImpl25()::invoke, false, null) }
        }

    /** Content of a type without mapping, or of another kind, comes as [UnknownEventContent]. */
    suspend fun getAccountData(type: String, userId: UserId): Result<GlobalAccountDataEventContent> = runCatching {
        baseClient.request(GetGlobalAccountData(userId, type), GetGlobalAccountData.serializer()) { response ->
            val raw = response.body<JsonObject>()
            val content = EventContentMappings.decode(baseClient.json, type, raw) as? GlobalAccountDataEventContent
                ?: UnknownEventContent(raw, type)
            identityGlobalAccountDataEventContent(content)
        }
    }

    suspend fun setAccountData(content: GlobalAccountDataEventContent, userId: UserId): Result<Unit> = runCatching {
        baseClient.request(
            SetGlobalAccountData(userId, EventContentMappings.typeOf(content)),
            SetGlobalAccountData.serializer(),
            EventContentMappings.encode(baseClient.json, content),
            typeInfo<JsonObject>(),
        ) { response -> UserApiClientImpl20(UserApiClientImpl21()::invoke, false, baseClient, null)(response) }
    }

    suspend fun setFilter(userId: UserId, filters: Filters): Result<String> = runCatching {
        baseClient.request(SetFilter(userId), SetFilter.serializer(), filters, typeInfo<Filters>()) { response ->
            UserApiClientImpl24(UserApiClientImpl23()::invoke, false, baseClient, null)(response)
        }.filterId
    }

    suspend fun getFilter(userId: UserId, filterId: String): Result<Filters> = runCatching {
        baseClient.request(GetFilter(userId, filterId), GetFilter.serializer()) { response ->
            response.body<Filters>().userApiClientImpl7()
        }
    }

    /** Sends [messages] (user → device id or `*` → content) of [eventType] to devices. */
    suspend fun sendToDevice(
        eventType: String,
        messages: Map<UserId, Map<String, ToDeviceEventContent>>,
        transactionId: String = UUID.randomUUID().toString(),
    ): Result<Unit> = runCatching {
        val request = SendToDevice.Request(
            messages.mapValues { (_, devices) ->
                devices.mapValues { (_, content) -> EventContentMappings.encode(baseClient.json, content) }
            }
        )
        baseClient.request(
            SendToDevice(eventType, transactionId),
            SendToDevice.serializer(),
            request,
            typeInfo<SendToDevice.Request>(),
        ) { response -> UserApiClientImpl20(UserApiClientImpl21()::invoke, false, baseClient, null)(response) }
    }
}
