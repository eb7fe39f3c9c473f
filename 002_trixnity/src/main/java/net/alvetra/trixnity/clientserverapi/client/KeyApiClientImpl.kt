/*
 * Each method calls one key or backup endpoint through the shared baseClient inside runCatching,
 * so any failure surfaces as a failed Result. Calls with a body pass that body together with its
 * typeInfo. Each decode step turns the HttpResponse into the result, either with Ktor's body<T>()
 * or with a parser or handler built with forceJson false, baseClient and no custom serializer.
 * Several methods return only one field of the decoded response. setCrossSigningKeys instead goes
 * through uiaRequest with the request already encoded as a JsonObject.
 */
package net.alvetra.trixnity.clientserverapi.client

import io.ktor.client.call.body
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import net.alvetra.trixnity.clientserverapi.model.keys.AddSignatures
import net.alvetra.trixnity.clientserverapi.model.keys.ClaimKeys
import net.alvetra.trixnity.clientserverapi.model.keys.DeleteRoomKeyBackup
import net.alvetra.trixnity.clientserverapi.model.keys.DeleteRoomKeyBackupData
import net.alvetra.trixnity.clientserverapi.model.keys.DeleteRoomKeyBackupVersion
import net.alvetra.trixnity.clientserverapi.model.keys.DeleteRoomKeysResponse
import net.alvetra.trixnity.clientserverapi.model.keys.DeleteRoomsKeyBackup
import net.alvetra.trixnity.clientserverapi.model.keys.GetKeyChanges
import net.alvetra.trixnity.clientserverapi.model.keys.GetKeys
import net.alvetra.trixnity.clientserverapi.model.keys.GetRoomKeyBackup
import net.alvetra.trixnity.clientserverapi.model.keys.GetRoomKeyBackupData
import net.alvetra.trixnity.clientserverapi.model.keys.GetRoomKeyBackupVersion
import net.alvetra.trixnity.clientserverapi.model.keys.GetRoomKeyBackupVersionByVersion
import net.alvetra.trixnity.clientserverapi.model.keys.GetRoomKeysBackupVersionResponse
import net.alvetra.trixnity.clientserverapi.model.keys.GetRoomsKeyBackup
import net.alvetra.trixnity.clientserverapi.model.keys.SetCrossSigningKeys
import net.alvetra.trixnity.clientserverapi.model.keys.SetKeys
import net.alvetra.trixnity.clientserverapi.model.keys.SetRoomKeyBackup
import net.alvetra.trixnity.clientserverapi.model.keys.SetRoomKeyBackupData
import net.alvetra.trixnity.clientserverapi.model.keys.SetRoomKeyBackupVersion
import net.alvetra.trixnity.clientserverapi.model.keys.SetRoomKeyBackupVersionByVersion
import net.alvetra.trixnity.clientserverapi.model.keys.SetRoomKeysResponse
import net.alvetra.trixnity.clientserverapi.model.keys.SetRoomsKeyBackup
import net.alvetra.trixnity.clientserverapi.model.uia.UIA
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.keys.CrossSigningKeys
import net.alvetra.trixnity.core.model.keys.DeviceKeys
import net.alvetra.trixnity.core.model.keys.RoomKeyBackup
import net.alvetra.trixnity.core.model.keys.RoomKeyBackupData
import net.alvetra.trixnity.core.model.keys.RoomsKeyBackup
import net.alvetra.trixnity.core.model.keys.SignedCurve25519Key

/** Device and one-time keys, cross-signing, signatures and the room key backup. */
class KeyApiClientImpl(private val baseClient: MatrixClientServerApiBaseClient) {

    /** Uploads keys and answers the server's count of one-time keys per algorithm. */
    suspend fun setKeys(
        deviceKeys: DeviceKeys? = null,
        oneTimeKeys: Map<String, SignedCurve25519Key>? = null,
        fallbackKeys: Map<String, SignedCurve25519Key>? = null,
    ): Result<Map<String, Int>> = runCatching {
        // Each key group defaults to null, so a caller may pass any subset of them. Only
        // oneTimeKeyCounts of the decoded SetKeys.Response is returned.
        baseClient.request(
            SetKeys,
            SetKeys.serializer(),
            SetKeys.Request(deviceKeys, oneTimeKeys, fallbackKeys),
            typeInfo<SetKeys.Request>(),
        ) { response -> response.body<SetKeys.Response>() }.oneTimeKeyCounts
    }

    /** The keys of the devices of users; an empty set of devices asks for all of a user's. */
    suspend fun getKeys(deviceKeys: Map<UserId, Set<String>>, timeout: Long? = null): Result<GetKeys.Response> =
        runCatching {
            // timeout goes into the request body beside the device map and stays null unless
            // given.
            baseClient.request(
                GetKeys,
                GetKeys.serializer(),
                GetKeys.Request(deviceKeys, timeout),
                typeInfo<GetKeys.Request>(),
            ) { response -> response.body<GetKeys.Response>() }
        }

    /** Claims one-time keys: user → device id → algorithm. */
    suspend fun claimKeys(
        oneTimeKeys: Map<UserId, Map<String, String>>,
        timeout: Long? = null,
    ): Result<ClaimKeys.Response> = runCatching {
        // claimKeysResponseParser gets { it } as its handler, so the parsed body is returned
        // unchanged.
        baseClient.request(
            ClaimKeys,
            ClaimKeys.serializer(),
            ClaimKeys.Request(oneTimeKeys, timeout),
            typeInfo<ClaimKeys.Request>(),
        ) { response -> claimKeysResponseParser(response, { it }, false, baseClient, null) }
    }

    /**
     * from and to are given to the GetKeyChanges endpoint object and not sent as a request body;
     * Ktor decodes the response directly.
     */
    suspend fun getKeyChanges(from: String, to: String): Result<GetKeyChanges.Response> = runCatching {
        baseClient.request(GetKeyChanges(from, to), GetKeyChanges.serializer()) { response ->
            response.body<GetKeyChanges.Response>()
        }
    }

    suspend fun setCrossSigningKeys(
        masterKey: CrossSigningKeys? = null,
        selfSigningKey: CrossSigningKeys? = null,
        userSigningKey: CrossSigningKeys? = null,
    ): Result<UIA<Unit>> = runCatching {
        // All three keys go into one request, each null by default.
        val request = SetCrossSigningKeys.Request(masterKey, selfSigningKey, userSigningKey)
        // The request is encoded once, with its own serializer, into the JsonObject that
        // uiaRequest passes first to send. send posts it through sendUIAEndpoint, and decode
        // ignores the answer, so the UIA result carries Unit.
        baseClient.uiaRequest(
            baseClient.json.encodeToJsonElement(SetCrossSigningKeys.Request.serializer(), request).jsonObject,
            send = { body -> baseClient.sendUIAEndpoint(SetCrossSigningKeys, SetCrossSigningKeys.serializer(), body) },
            decode = {},
        )
    }

    /** Uploads signatures: user → key id (device id or public key) → the signed key object. */
    suspend fun addSignatures(signedKeys: Map<UserId, Map<String, JsonObject>>): Result<AddSignatures.Response> =
        runCatching {
            // The map itself is the request body, so typeInfo names its full generic type for
            // serialization.
            baseClient.request(
                AddSignatures,
                AddSignatures.serializer(),
                signedKeys,
                typeInfo<Map<UserId, Map<String, JsonObject>>>(),
            ) { response -> response.body<AddSignatures.Response>() }
        }

    /** Creates a backup version and answers its version. */
    suspend fun setRoomKeysVersion(request: SetRoomKeyBackupVersion.Request): Result<String> = runCatching {
        // The parser gets the setRoomKeyBackupVersionIdentity function reference as its handler,
        // and only the version field of its result is returned.
        baseClient.request(
            SetRoomKeyBackupVersion,
            SetRoomKeyBackupVersion.serializer(),
            request,
            typeInfo<SetRoomKeyBackupVersion.Request>(),
        ) { response ->
            setRoomKeyBackupVersionResponseParser(response, ::setRoomKeyBackupVersionIdentity, false, baseClient, null)
        }.version
    }

    /** Updates the `auth_data` of [version]; [request] must name the version's algorithm. */
    suspend fun setRoomKeysVersion(version: String, request: SetRoomKeyBackupVersion.Request): Result<Unit> =
        runCatching {
            // The body is a copy of request with version replaced by the same version given to the
            // endpoint object, so the two always agree. For example, version "2" with a request
            // carrying "1" or null sends "2".
            baseClient.request(
                SetRoomKeyBackupVersionByVersion(version),
                SetRoomKeyBackupVersionByVersion.serializer(),
                request.copy(version = version),
                typeInfo<SetRoomKeyBackupVersion.Request>(),
            ) { response -> unitResponseParser(response, ::unitIdentity, false, baseClient, null) }
        }

    /** The current backup version. */
    suspend fun getRoomKeysVersion(): Result<GetRoomKeysBackupVersionResponse> = runCatching {
        // The handler's result is cast with as. If it were any other type, the ClassCastException
        // would become a failed Result through runCatching.
        baseClient.request(GetRoomKeyBackupVersion, GetRoomKeyBackupVersion.serializer()) { response ->
            GetRoomKeysBackupVersionResponseBodyHandler(
                { GetRoomKeysBackupVersionResponseIdentity()(it) }, false, baseClient, null,
            )(response) as GetRoomKeysBackupVersionResponse
        }
    }

    suspend fun getRoomKeysVersion(version: String): Result<GetRoomKeysBackupVersionResponse> = runCatching {
        // This decodes like the overload without a version. The only difference is that the
        // handler calls GetRoomKeyBackupVersionByVersionResponseIdentity, which returns its
        // argument as is.
        baseClient.request(
            GetRoomKeyBackupVersionByVersion(version),
            GetRoomKeyBackupVersionByVersion.serializer(),
        ) { response ->
            GetRoomKeysBackupVersionResponseBodyHandler(
                { GetRoomKeyBackupVersionByVersionResponseIdentity()(it) }, false, baseClient, null,
            )(response) as GetRoomKeysBackupVersionResponse
        }
    }

    suspend fun deleteRoomKeysVersion(version: String): Result<Unit> = runCatching {
        // Here a UnitResponseParser instance is passed as the named decode argument instead of a
        // trailing lambda. Its handler ignores the decoded value and yields UnitIdentity()(Unit).
        baseClient.request(
            DeleteRoomKeyBackupVersion(version),
            DeleteRoomKeyBackupVersion.serializer(),
            decode = UnitResponseParser({ UnitIdentity()(Unit) }, false, baseClient, null),
        )
    }

    suspend fun getRoomKeys(version: String): Result<RoomsKeyBackup> = runCatching {
        // The backup of all rooms for this version is decoded directly by Ktor as RoomsKeyBackup.
        baseClient.request(GetRoomsKeyBackup(version), GetRoomsKeyBackup.serializer()) { response ->
            response.body<RoomsKeyBackup>()
        }
    }

    suspend fun getRoomKeys(version: String, roomId: RoomId): Result<RoomKeyBackup> = runCatching {
        // RoomKeyBackupBodyHandler gets { it }, so its result is the decoded body. The as cast
        // narrows it to RoomKeyBackup, and a mismatch becomes a failed Result.
        baseClient.request(GetRoomKeyBackup(roomId, version), GetRoomKeyBackup.serializer()) { response ->
            RoomKeyBackupBodyHandler({ it }, false, baseClient, null)(response) as RoomKeyBackup
        }
    }

    suspend fun getRoomKeys(version: String, roomId: RoomId, sessionId: String): Result<RoomKeyBackupData> =
        runCatching {
            // The endpoint object takes roomId, sessionId, version in that order, unlike this
            // method's parameters. sessionId and version are both String, so swapping them would
            // still compile.
            baseClient.request(
                GetRoomKeyBackupData(roomId, sessionId, version),
                GetRoomKeyBackupData.serializer(),
            ) { response ->
                RoomKeyBackupDataBodyHandler(
                    { RoomKeyBackupDataIdentity()(it) }, false, baseClient, null,
                )(response) as RoomKeyBackupData
            }
        }

    suspend fun setRoomKeys(version: String, backup: RoomsKeyBackup): Result<SetRoomKeysResponse> = runCatching {
        // The whole RoomsKeyBackup for every room is the request body, and Ktor decodes the counts
        // response directly.
        baseClient.request(
            SetRoomsKeyBackup(version),
            SetRoomsKeyBackup.serializer(),
            backup,
            typeInfo<RoomsKeyBackup>(),
        ) { response -> response.body<SetRoomKeysResponse>() }
    }

    suspend fun setRoomKeys(version: String, roomId: RoomId, backup: RoomKeyBackup): Result<SetRoomKeysResponse> =
        runCatching {
            // The room-level upload builds its endpoint object with roomId before version.
            baseClient.request(
                SetRoomKeyBackup(roomId, version),
                SetRoomKeyBackup.serializer(),
                backup,
                typeInfo<RoomKeyBackup>(),
            ) { response -> response.body<SetRoomKeysResponse>() }
        }

    suspend fun setRoomKeys(
        version: String,
        roomId: RoomId,
        sessionId: String,
        data: RoomKeyBackupData,
    ): Result<SetRoomKeysResponse> = runCatching {
        // The argument order is roomId, sessionId, version. As in the session read, swapping the
        // two String values would not be caught by the compiler.
        baseClient.request(
            SetRoomKeyBackupData(roomId, sessionId, version),
            SetRoomKeyBackupData.serializer(),
            data,
            typeInfo<RoomKeyBackupData>(),
        ) { response -> response.body<SetRoomKeysResponse>() }
    }

    suspend fun deleteRoomKeys(version: String): Result<DeleteRoomKeysResponse> = runCatching {
        // Each of the three deletions decodes DeleteRoomKeysResponse with Ktor and passes it
        // through deleteRoomKeysIdentity before returning it.
        baseClient.request(DeleteRoomsKeyBackup(version), DeleteRoomsKeyBackup.serializer()) { response ->
            deleteRoomKeysIdentity(response.body<DeleteRoomKeysResponse>())
        }
    }

    suspend fun deleteRoomKeys(version: String, roomId: RoomId): Result<DeleteRoomKeysResponse> = runCatching {
        // This narrows the deletion to one room; the endpoint object takes roomId before version.
        baseClient.request(DeleteRoomKeyBackup(roomId, version), DeleteRoomKeyBackup.serializer()) { response ->
            deleteRoomKeysIdentity(response.body<DeleteRoomKeysResponse>())
        }
    }

    suspend fun deleteRoomKeys(version: String, roomId: RoomId, sessionId: String): Result<DeleteRoomKeysResponse> =
        runCatching {
            // This narrows the deletion to one session, with the same roomId, sessionId, version
            // order as the session read and upload.
            baseClient.request(
                DeleteRoomKeyBackupData(roomId, sessionId, version),
                DeleteRoomKeyBackupData.serializer(),
            ) { response -> deleteRoomKeysIdentity(response.body<DeleteRoomKeysResponse>()) }
        }
}
