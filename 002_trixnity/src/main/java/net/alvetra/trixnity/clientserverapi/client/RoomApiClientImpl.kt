/*
 * Client for the room endpoints of the Matrix client-server API, built on the single call
 * baseClient.request. Each method assembles four things for that call: an endpoint value carrying
 * the path and query data, its serializer, a body with its typeInfo for calls that send one, and a
 * decode step that turns the HttpResponse into a response type. Most methods then keep one field
 * of that response, such as roomId, eventId or chunk. Every method runs inside runCatching, so a
 * thrown server or decoding error comes back as a failed Result instead of escaping. Event content
 * is encoded and typed through EventContentMappings, keyed by the event type string, and the class
 * holds no state beyond baseClient.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.json.JsonObject
import net.alvetra.trixnity.clientserverapi.model.rooms.BanUser
import net.alvetra.trixnity.clientserverapi.model.rooms.CreateRoom
import net.alvetra.trixnity.clientserverapi.model.rooms.DeleteRoomAlias
import net.alvetra.trixnity.clientserverapi.model.rooms.DirectoryVisibility
import net.alvetra.trixnity.clientserverapi.model.rooms.ForgetRoom
import net.alvetra.trixnity.clientserverapi.model.rooms.GetEvent
import net.alvetra.trixnity.clientserverapi.model.rooms.GetEventContext
import net.alvetra.trixnity.clientserverapi.model.rooms.GetEvents
import net.alvetra.trixnity.clientserverapi.model.rooms.GetHierarchy
import net.alvetra.trixnity.clientserverapi.model.rooms.GetJoinedMembers
import net.alvetra.trixnity.clientserverapi.model.rooms.GetJoinedRooms
import net.alvetra.trixnity.clientserverapi.model.rooms.GetMembers
import net.alvetra.trixnity.clientserverapi.model.rooms.GetPublicRooms
import net.alvetra.trixnity.clientserverapi.model.rooms.GetPublicRoomsResponse
import net.alvetra.trixnity.clientserverapi.model.rooms.GetRelations
import net.alvetra.trixnity.clientserverapi.model.rooms.GetRelationsByRelationType
import net.alvetra.trixnity.clientserverapi.model.rooms.GetRelationsByRelationTypeAndEventType
import net.alvetra.trixnity.clientserverapi.model.rooms.GetRelationsResponse
import net.alvetra.trixnity.clientserverapi.model.rooms.GetRoomAccountData
import net.alvetra.trixnity.clientserverapi.model.rooms.GetRoomAlias
import net.alvetra.trixnity.clientserverapi.model.rooms.GetRoomAliases
import net.alvetra.trixnity.clientserverapi.model.rooms.GetState
import net.alvetra.trixnity.clientserverapi.model.rooms.GetStateEvent
import net.alvetra.trixnity.clientserverapi.model.rooms.GetThreads
import net.alvetra.trixnity.clientserverapi.model.rooms.InitialStateEvent
import net.alvetra.trixnity.clientserverapi.model.rooms.InviteUser
import net.alvetra.trixnity.clientserverapi.model.rooms.JoinRoom
import net.alvetra.trixnity.clientserverapi.model.rooms.JoinRoomById
import net.alvetra.trixnity.clientserverapi.model.rooms.KickUser
import net.alvetra.trixnity.clientserverapi.model.rooms.KnockRoom
import net.alvetra.trixnity.clientserverapi.model.rooms.LeaveRoom
import net.alvetra.trixnity.clientserverapi.model.rooms.MembershipChangeRequest
import net.alvetra.trixnity.clientserverapi.model.rooms.ReasonRequest
import net.alvetra.trixnity.clientserverapi.model.rooms.RedactEvent
import net.alvetra.trixnity.clientserverapi.model.rooms.SendEventResponse
import net.alvetra.trixnity.clientserverapi.model.rooms.SendMessageEvent
import net.alvetra.trixnity.clientserverapi.model.rooms.SendStateEvent
import net.alvetra.trixnity.clientserverapi.model.rooms.SetReadMarkers
import net.alvetra.trixnity.clientserverapi.model.rooms.SetReceipt
import net.alvetra.trixnity.clientserverapi.model.rooms.SetRoomAccountData
import net.alvetra.trixnity.clientserverapi.model.rooms.SetRoomAlias
import net.alvetra.trixnity.clientserverapi.model.rooms.SetTyping
import net.alvetra.trixnity.clientserverapi.model.rooms.UnbanUser
import net.alvetra.trixnity.core.model.EventId
import net.alvetra.trixnity.core.model.RoomAliasId
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.ClientEvent
import net.alvetra.trixnity.core.model.events.EventContentMappings
import net.alvetra.trixnity.core.model.events.MessageEventContent
import net.alvetra.trixnity.core.model.events.RoomAccountDataEventContent
import net.alvetra.trixnity.core.model.events.StateEventContent
import net.alvetra.trixnity.core.model.events.UnknownEventContent
import net.alvetra.trixnity.core.model.events.m.room.Membership
import java.util.UUID

/** Rooms: create, join and leave them, manage members, send and read events, aliases, receipts and typing. */
class RoomApiClientImpl(private val baseClient: MatrixClientServerApiBaseClient) {

    /**
     * The parameters go by position into CreateRoom.Request, so adding or reordering one here must
     * follow that constructor's order. Only the new room's id is kept from the decoded response.
     */
    suspend fun createRoom(
        visibility: DirectoryVisibility = DirectoryVisibility.PRIVATE,
        roomAliasLocalpart: String? = null,
        name: String? = null,
        topic: String? = null,
        invite: Set<UserId>? = null,
        initialState: List<InitialStateEvent>? = null,
        preset: CreateRoom.Request.Preset? = null,
        isDirect: Boolean? = null,
        powerLevelContentOverride: JsonObject? = null,
    ): Result<RoomId> = runCatching {
        // Like every decoder call in this class, it gets forceJson false and no serializer. The
        // handler { it } hands the decoded response back unchanged.
        baseClient.request(
            CreateRoom,
            CreateRoom.serializer(),
            CreateRoom.Request(
                visibility, roomAliasLocalpart, name, topic, invite, initialState, preset, isDirect,
                powerLevelContentOverride,
            ),
            typeInfo<CreateRoom.Request>(),
        ) { response -> decodeCreateRoomResponse(response, { it }, false, baseClient, null) }.roomId
    }

    /** Joins by alias; [serverNames] are servers to join through. */
    suspend fun joinRoom(
        roomAliasId: RoomAliasId,
        serverNames: Set<String>? = null,
        reason: String? = null,
    ): Result<RoomId> = joinRoom(roomAliasId.full, serverNames, reason)

    /** Joins by id or alias; [serverNames] are servers to join through. */
    suspend fun joinRoom(
        roomIdOrAlias: String,
        serverNames: Set<String>? = null,
        reason: String? = null,
    ): Result<RoomId> = runCatching {
        // The RoomAliasId overload delegates here with the alias's full string. Server names
        // travel in the endpoint and the reason in the JSON body.
        baseClient.request(
            JoinRoom(roomIdOrAlias, serverNames),
            JoinRoom.serializer(),
            JoinRoom.Request(reason),
            typeInfo<JoinRoom.Request>(),
        ) { response -> decodeJoinRoomResponse(response, JoinRoomResponseIdentity()::invoke, false, baseClient, null) }
            .roomId
    }

    /**
     * Joining by id uses its own endpoint, JoinRoomById, which takes no server names, but it
     * shares JoinRoom.Request as the body.
     */
    suspend fun joinRoom(roomId: RoomId, reason: String? = null): Result<RoomId> = runCatching {
        baseClient.request(
            JoinRoomById(roomId),
            JoinRoomById.serializer(),
            JoinRoom.Request(reason),
            typeInfo<JoinRoom.Request>(),
        ) { response -> decodeJoinRoomByIdResponse(response, passJoinRoomByIdResponse, false, baseClient, null) }.roomId
    }

    /**
     * Knocking by id reuses the KnockRoom endpoint with the id's full string and no server names.
     * The alias overload below differs only in that string and in the server names.
     */
    suspend fun knockRoom(roomId: RoomId, reason: String? = null): Result<RoomId> = runCatching {
        baseClient.request(
            KnockRoom(roomId.full),
            KnockRoom.serializer(),
            KnockRoom.Request(reason),
            typeInfo<KnockRoom.Request>(),
            decode = KnockRoomByIdResponseDecoder(passKnockRoomByIdResponse, false, baseClient, null),
        ).roomId
    }

    suspend fun knockRoom(
        roomAliasId: RoomAliasId,
        serverNames: Set<String>? = null,
        reason: String? = null,
    ): Result<RoomId> = runCatching {
        baseClient.request(
            KnockRoom(roomAliasId.full, serverNames),
            KnockRoom.serializer(),
            KnockRoom.Request(reason),
            typeInfo<KnockRoom.Request>(),
            decode = KnockRoomByAliasResponseDecoder(KnockRoomByAliasResponseIdentity(), false, baseClient, null),
        ).roomId
    }

    /**
     * The optional reason is the whole body, and Result<Unit> carries only success or the failure.
     */
    suspend fun leaveRoom(roomId: RoomId, reason: String? = null): Result<Unit> = runCatching {
        baseClient.request(
            LeaveRoom(roomId),
            LeaveRoom.serializer(),
            ReasonRequest(reason),
            typeInfo<ReasonRequest>(),
            decode = LeaveRoomResponseDecoder(LeaveRoomResponseIdentity()::invoke, false, baseClient, null),
        )
    }

    /**
     * No reason can be given here, because the body is a ReasonRequest built with its defaults.
     */
    suspend fun forgetRoom(roomId: RoomId): Result<Unit> = runCatching {
        baseClient.request(
            ForgetRoom(roomId),
            ForgetRoom.serializer(),
            ReasonRequest(),
            typeInfo<ReasonRequest>(),
            decode = baseClient.forgetRoomResponseDecoder(passForgetRoomResponse, false, null),
        )
    }

    /**
     * Invite, kick, ban and unban all send MembershipChangeRequest(userId, reason) and differ only
     * in the endpoint, which carries the room. Here the invite decoder is built anew for each
     * response and applied at once.
     */
    suspend fun inviteUser(roomId: RoomId, userId: UserId, reason: String? = null): Result<Unit> = runCatching {
        baseClient.request(
            InviteUser(roomId),
            InviteUser.serializer(),
            MembershipChangeRequest(userId, reason),
            typeInfo<MembershipChangeRequest>(),
        ) { response ->
            InviteUserResponseDecoder(InviteUserResponseIdentity()::invoke, false, baseClient, null)(response)
        }
    }

    suspend fun kickUser(roomId: RoomId, userId: UserId, reason: String? = null): Result<Unit> = runCatching {
        baseClient.request(
            KickUser(roomId),
            KickUser.serializer(),
            MembershipChangeRequest(userId, reason),
            typeInfo<MembershipChangeRequest>(),
        ) { response -> decodeKickUserResponse(response, passKickUserResponse, false, baseClient, null) }
    }

    suspend fun banUser(roomId: RoomId, userId: UserId, reason: String? = null): Result<Unit> = runCatching {
        baseClient.request(
            BanUser(roomId),
            BanUser.serializer(),
            MembershipChangeRequest(userId, reason),
            typeInfo<MembershipChangeRequest>(),
            decode = UnitResponseDecoder(BanUserResponseIdentity(), false, baseClient, null),
        )
    }

    suspend fun unbanUser(roomId: RoomId, userId: UserId, reason: String? = null): Result<Unit> = runCatching {
        baseClient.request(
            UnbanUser(roomId),
            UnbanUser.serializer(),
            MembershipChangeRequest(userId, reason),
            typeInfo<MembershipChangeRequest>(),
            decode = baseClient.unbanUserResponseDecoder(passUnbanUserResponse, false, null),
        )
    }

    /** Sends a message event with the transaction id [txnId]; answers the new event's id. */
    suspend fun sendMessageEvent(
        roomId: RoomId,
        content: MessageEventContent,
        txnId: String = UUID.randomUUID().toString(),
    ): Result<EventId> = runCatching {
        // The event type is derived from the content and put in the path together with txnId. The
        // content is encoded to a JsonObject with baseClient.json, which is why the body type is
        // JsonObject. The default txnId is a fresh random UUID on each call, so a resend shares
        // its transaction id only if the caller passes the same txnId again. The decoded
        // SendEventResponse is reduced to its eventId.
        baseClient.request(
            SendMessageEvent(roomId, EventContentMappings.typeOf(content), txnId),
            SendMessageEvent.serializer(),
            EventContentMappings.encode(baseClient.json, content),
            typeInfo<JsonObject>(),
            decode = SendEventResponseParser(
                { SendEventResponseIdentity()(it as SendEventResponse) }, false, baseClient, null,
            ),
        ).eventId
    }

    /**
     * The encoding is the same as in sendMessageEvent, but the path carries the state key instead
     * of a transaction id, so no random id is generated.
     */
    suspend fun sendStateEvent(
        roomId: RoomId,
        content: StateEventContent,
        stateKey: String = "",
    ): Result<EventId> = runCatching {
        baseClient.request(
            SendStateEvent(roomId, EventContentMappings.typeOf(content), stateKey),
            SendStateEvent.serializer(),
            EventContentMappings.encode(baseClient.json, content),
            typeInfo<JsonObject>(),
            decode = SendEventResponseDecoder(SendStateEventResponseIdentity(), false, baseClient, null),
        ).eventId
    }

    /** All current state events of the room. */
    suspend fun getState(roomId: RoomId): Result<List<ClientEvent>> = runCatching {
        // There is no request body, and the response body is converted straight to a list of
        // ClientEvent.
        baseClient.request(GetState(roomId), GetState.serializer()) { response -> response.body<List<ClientEvent>>() }
    }

    /** The content of one state event, typed by [EventContentMappings]. */
    suspend fun getStateEvent(roomId: RoomId, type: String, stateKey: String = ""): Result<StateEventContent> =
        runCatching {
            // The lookup takes two steps: the content is fetched as a raw JsonObject, then typed
            // by EventContentMappings from the requested type string.
            val endpoint = GetStateEvent(roomId, type, stateKey)
            val raw = baseClient.request(endpoint, GetStateEvent.serializer()) { it.body<JsonObject>() }
            // If the decoded value is not a StateEventContent, for instance because the type maps
            // to another kind of content, the cast does not fail. Instead the raw JSON is kept in
            // an UnknownEventContent together with the type.
            EventContentMappings.decode(baseClient.json, type, raw) as? StateEventContent
                ?: UnknownEventContent(raw, type)
        }

    /**
     * [eventId] names the event to redact. The returned id is a different one: the eventId from
     * the server's SendEventResponse.
     */
    suspend fun redactEvent(
        roomId: RoomId,
        eventId: EventId,
        reason: String? = null,
        txnId: String = UUID.randomUUID().toString(),
    ): Result<EventId> = runCatching {
        // With forceJson false and no serializer, RedactEventResponseDecoder takes its ktor
        // body-conversion branch and passes the SendEventResponse to the identity handler.
        baseClient.request(
            RedactEvent(roomId, eventId, txnId),
            RedactEvent.serializer(),
            RedactEvent.Request(reason),
            typeInfo<RedactEvent.Request>(),
            decode = RedactEventResponseDecoder({ it }, false, baseClient, null),
        ).eventId
    }

    /**
     * The body is converted directly to a ClientEvent, without the content-typing step that
     * getStateEvent uses.
     */
    suspend fun getEvent(roomId: RoomId, eventId: EventId): Result<ClientEvent> = runCatching {
        baseClient.request(GetEvent(roomId, eventId), GetEvent.serializer()) { response ->
            response.body<ClientEvent>()
        }
    }

    /** A page of the timeline from the token [from], in the direction [dir]. */
    suspend fun getEvents(
        roomId: RoomId,
        from: String? = null,
        dir: GetEvents.Direction = GetEvents.Direction.BACKWARDS,
        to: String? = null,
        limit: Long? = null,
        filter: String? = null,
    ): Result<GetEvents.Response> = runCatching {
        // GetEvents takes to before dir, which differs from this method's parameter order, so keep
        // the arguments matched by position when editing. dir defaults to BACKWARDS.
        baseClient.request(GetEvents(roomId, from, to, dir, limit, filter), GetEvents.serializer()) { response ->
            getEventsResponse(response, { it }, false, baseClient, null)
        }
    }

    suspend fun getContext(roomId: RoomId, eventId: EventId, limit: Long? = null): Result<GetEventContext.Response> =
        runCatching {
            // The context response is returned whole.
            baseClient.request(GetEventContext(roomId, eventId, limit), GetEventContext.serializer()) { response ->
                response.body<GetEventContext.Response>()
            }
        }

    /** The `m.room.member` events of the room. */
    suspend fun getMembers(
        roomId: RoomId,
        at: String? = null,
        membership: Membership? = null,
        notMembership: Membership? = null,
    ): Result<List<ClientEvent>> = runCatching {
        // Only the chunk list is kept from the response, while at, membership and notMembership go
        // into the endpoint.
        baseClient.request(GetMembers(roomId, at, membership, notMembership), GetMembers.serializer()) { response ->
            response.body<GetMembers.Response>()
        }.chunk
    }

    suspend fun getJoinedMembers(roomId: RoomId): Result<GetJoinedMembers.Response> = runCatching {
        // The handler is the function reference getJoinedMembersIdentity rather than a lambda, and
        // the decoded response is returned whole.
        baseClient.request(GetJoinedMembers(roomId), GetJoinedMembers.serializer()) { response ->
            getJoinedMembersResponse(response, ::getJoinedMembersIdentity, false, baseClient, null)
        }
    }

    suspend fun getJoinedRooms(): Result<Set<RoomId>> = runCatching {
        // No separate decoder is used here. The body is converted to GetJoinedRooms.Response,
        // passed through getJoinedRoomsIdentity and reduced to its joinedRooms set.
        baseClient.request(GetJoinedRooms, GetJoinedRooms.serializer()) { response ->
            getJoinedRoomsIdentity(response.body<GetJoinedRooms.Response>())
        }.joinedRooms
    }

    /** The events that relate to [eventId]. */
    suspend fun getRelations(
        roomId: RoomId,
        eventId: EventId,
        limit: Long? = null,
        from: String? = null,
        to: String? = null,
        recurse: Boolean? = null,
    ): Result<GetRelationsResponse> = runCatching {
        // GetRelations takes from, to, limit and recurse in that order, while this method lists
        // limit first, so keep the positions matched when editing.
        val endpoint = GetRelations(roomId, eventId, from, to, limit, recurse)
        baseClient.request(endpoint, GetRelations.serializer()) { response ->
            decodeGetRelationsResponse(response, { passGetRelationsResponse(it) }, false, baseClient, null)
        }
    }

    /** The events that relate to [eventId] by [relationType] (e.g. `m.annotation`). */
    suspend fun getRelations(
        roomId: RoomId,
        eventId: EventId,
        relationType: String,
        limit: Long? = null,
        from: String? = null,
        to: String? = null,
        recurse: Boolean? = null,
    ): Result<GetRelationsResponse> = runCatching {
        // The relation-type overloads use their own endpoints. Their parse helpers are extension
        // functions on baseClient, so the client is not passed as an argument.
        baseClient.request(
            GetRelationsByRelationType(roomId, eventId, relationType, from, to, limit, recurse),
            GetRelationsByRelationType.serializer(),
        ) { response ->
            baseClient.parseGetRelationsByRelationTypeResponse(
                response, ::passGetRelationsByRelationTypeResponse, false, null,
            )
        }
    }

    /** The events of type [eventType] that relate to [eventId] by [relationType]. */
    suspend fun getRelations(
        roomId: RoomId,
        eventId: EventId,
        relationType: String,
        eventType: String,
        limit: Long? = null,
        from: String? = null,
        to: String? = null,
        recurse: Boolean? = null,
    ): Result<GetRelationsResponse> = runCatching {
        // This works as above, with eventType placed after relationType in the endpoint.
        baseClient.request(
            GetRelationsByRelationTypeAndEventType(roomId, eventId, relationType, eventType, from, to, limit, recurse),
            GetRelationsByRelationTypeAndEventType.serializer(),
        ) { response ->
            baseClient.parseGetRelationsByRelationTypeAndEventTypeResponse(
                response, ::passGetRelationsByRelationTypeAndEventTypeResponse, false, null,
            )
        }
    }

    suspend fun getThreads(
        roomId: RoomId,
        from: String? = null,
        include: GetThreads.Include? = null,
        limit: Long? = null,
    ): Result<GetThreads.Response> = runCatching {
        // As in inviteUser, the threads decoder is built for each response and applied
        // immediately.
        baseClient.request(GetThreads(roomId, from, include, limit), GetThreads.serializer()) { response ->
            GetThreadsResponseDecoder(GetThreadsResponseIdentity()::invoke, false, baseClient, null)(response)
        }
    }

    /** The rooms of the space [roomId], depth first. */
    suspend fun getHierarchy(
        roomId: RoomId,
        from: String? = null,
        limit: Long? = null,
        maxDepth: Long? = null,
        suggestedOnly: Boolean = false,
    ): Result<GetHierarchy.Response> = runCatching {
        // suggestedOnly is a plain Boolean that defaults to false, so GetHierarchy always gets a
        // value for it, while from, limit and maxDepth may be null.
        baseClient.request(
            GetHierarchy(roomId, from, limit, maxDepth, suggestedOnly),
            GetHierarchy.serializer(),
        ) { response -> getHierarchyResponse(response, ::getHierarchyIdentity, false, baseClient, null) }
    }

    suspend fun getRoomAlias(roomAliasId: RoomAliasId): Result<GetRoomAlias.Response> = runCatching {
        // The alias lookup response is returned whole.
        baseClient.request(GetRoomAlias(roomAliasId), GetRoomAlias.serializer()) { response ->
            decodeGetRoomAliasResponse(response, { passGetRoomAliasResponse(it) }, false, baseClient, null)
        }
    }

    suspend fun setRoomAlias(roomId: RoomId, roomAliasId: RoomAliasId): Result<Unit> = runCatching {
        // The alias goes in the path and the target room id in the body. With forceJson false and
        // no serializer, setRoomAliasResponseDecoder reads the body as Unit and passes it to the
        // handler.
        baseClient.request(
            SetRoomAlias(roomAliasId),
            SetRoomAlias.serializer(),
            SetRoomAlias.Request(roomId),
            typeInfo<SetRoomAlias.Request>(),
            decode = baseClient.setRoomAliasResponseDecoder(passSetRoomAliasResponse, false, null),
        )
    }

    suspend fun deleteRoomAlias(roomAliasId: RoomAliasId): Result<Unit> = runCatching {
        // Deleting needs only the alias, and there is no request body.
        baseClient.request(DeleteRoomAlias(roomAliasId), DeleteRoomAlias.serializer()) { response ->
            decodeDeleteRoomAliasResponse(response, ::passDeleteRoomAliasResponse, false, baseClient, null)
        }
    }

    suspend fun getRoomAliases(roomId: RoomId): Result<Set<RoomAliasId>> = runCatching {
        // The response is reduced to its aliases set.
        baseClient.request(GetRoomAliases(roomId), GetRoomAliases.serializer()) { response ->
            passGetRoomAliasesResponse(response.body<GetRoomAliases.Response>())
        }.aliases
    }

    suspend fun getPublicRooms(
        limit: Long? = null,
        server: String? = null,
        since: String? = null,
    ): Result<GetPublicRoomsResponse> = runCatching {
        // The parse helper is an extension on baseClient, so the client is not passed, and all
        // three optional arguments go into the endpoint.
        baseClient.request(GetPublicRooms(limit, server, since), GetPublicRooms.serializer()) { response ->
            baseClient.parseGetPublicRoomsResponse(response, ::passGetPublicRoomsResponse, false, null)
        }
    }

    suspend fun setReceipt(
        roomId: RoomId,
        eventId: EventId,
        receiptType: SetReceipt.ReceiptType = SetReceipt.ReceiptType.READ,
        threadId: String? = null,
    ): Result<Unit> = runCatching {
        // The receipt type and event id go into the path and the optional thread id into the body.
        // The receipt type defaults to READ.
        baseClient.request(
            SetReceipt(roomId, receiptType, eventId),
            SetReceipt.serializer(),
            SetReceipt.Request(threadId),
            typeInfo<SetReceipt.Request>(),
        ) { response -> decodeSetReceiptResponse(response, ::passSetReceiptResponse, false, baseClient, null) }
    }

    suspend fun setReadMarkers(
        roomId: RoomId,
        fullyRead: EventId? = null,
        read: EventId? = null,
        privateRead: EventId? = null,
    ): Result<Unit> = runCatching {
        // All three markers are optional and are sent together in one body, so the room is the
        // only path value.
        baseClient.request(
            SetReadMarkers(roomId),
            SetReadMarkers.serializer(),
            SetReadMarkers.Request(fullyRead, read, privateRead),
            typeInfo<SetReadMarkers.Request>(),
        ) { response -> decodeSetReadMarkersResponse(response, ::passSetReadMarkersResponse, false, baseClient, null) }
    }

    /** Marks [userId] as typing in the room for [timeout] milliseconds, or as no longer typing. */
    suspend fun setTyping(
        roomId: RoomId,
        userId: UserId,
        typing: Boolean,
        timeout: Long? = null,
    ): Result<Unit> = runCatching {
        // The user goes into the path, and typing and timeout go into the body. The handler casts
        // its argument to Unit before passing it to SetTypingResponseIdentity, which returns it
        // unchanged.
        baseClient.request(
            SetTyping(roomId, userId),
            SetTyping.serializer(),
            SetTyping.Request(typing, timeout),
            typeInfo<SetTyping.Request>(),
            decode = UnitResponseHandler({ SetTypingResponseIdentity()(it as Unit) }, false, baseClient, null),
        )
    }

    /** The room account data of [type], typed by [EventContentMappings]. */
    suspend fun getAccountData(
        roomId: RoomId,
        userId: UserId,
        type: String,
    ): Result<RoomAccountDataEventContent> = runCatching {
        // The endpoint takes userId before roomId, the reverse of this method's parameter order.
        val endpoint = GetRoomAccountData(userId, roomId, type)
        val raw = baseClient.request(endpoint, GetRoomAccountData.serializer()) { it.body<JsonObject>() }
        // The fallback matches getStateEvent: content that does not decode to a
        // RoomAccountDataEventContent is kept as UnknownEventContent with its type.
        EventContentMappings.decode(baseClient.json, type, raw) as? RoomAccountDataEventContent
            ?: UnknownEventContent(raw, type)
    }

    suspend fun setAccountData(
        roomId: RoomId,
        userId: UserId,
        content: RoomAccountDataEventContent,
    ): Result<Unit> = runCatching {
        // As in sendMessageEvent, the account data type is taken from the content, and the decoded
        // Unit result is passed through { it }.
        baseClient.request(
            SetRoomAccountData(userId, roomId, EventContentMappings.typeOf(content)),
            SetRoomAccountData.serializer(),
            EventContentMappings.encode(baseClient.json, content),
            typeInfo<JsonObject>(),
            decode = UnitResponseDecoder({ it }, false, baseClient, null),
        )
    }
}
