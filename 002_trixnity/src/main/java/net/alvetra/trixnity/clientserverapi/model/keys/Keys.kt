/*
 * Declares the end-to-end key endpoints as serializable Ktor resources: key upload, query, claim,
 * change tracking, cross-signing and signature upload, plus the room key backup versions and their
 * stored keys. Properties in the path template fill the path, and the rest become query
 * parameters. For example, `GetRoomKeyBackup(roomId, "3")` requests
 * `/room_keys/keys/{roomId}?version=3`. Several classes share one path and differ only in
 * `@HttpMethod`. For instance, `/room_keys/version/{version}` has GET, PUT and DELETE forms.
 * `JsonObject` fields keep server content undecoded.
 */
package net.alvetra.trixnity.clientserverapi.model.keys

import io.ktor.resources.Resource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import net.alvetra.trixnity.clientserverapi.model.uia.MatrixUIAEndpoint
import net.alvetra.trixnity.core.HttpMethod
import net.alvetra.trixnity.core.HttpMethodType
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.keys.CrossSigningKeys
import net.alvetra.trixnity.core.model.keys.DeviceKeys
import net.alvetra.trixnity.core.model.keys.SignedCurve25519Key

/** `POST /_matrix/client/v3/keys/upload` */
@Serializable
@Resource("/_matrix/client/v3/keys/upload")
@HttpMethod(HttpMethodType.POST)
object SetKeys {
    /** One-time and fallback keys by `algorithm:keyId`. */
    @Serializable
    data class Request(
        @SerialName("device_keys") val deviceKeys: DeviceKeys? = null,
        @SerialName("one_time_keys") val oneTimeKeys: Map<String, SignedCurve25519Key>? = null,
        @SerialName("fallback_keys") val fallbackKeys: Map<String, SignedCurve25519Key>? = null,
    )

    /**
     * `one_time_key_counts` maps each algorithm to the number of keys the server holds. It is
     * empty when the field is absent.
     */
    @Serializable
    data class Response(@SerialName("one_time_key_counts") val oneTimeKeyCounts: Map<String, Int> = mapOf())
}

/** `POST /_matrix/client/v3/keys/query` */
@Serializable
@Resource("/_matrix/client/v3/keys/query")
@HttpMethod(HttpMethodType.POST)
object GetKeys {
    /** user → device ids; an empty list asks for all devices. */
    @Serializable
    data class Request(
        @SerialName("device_keys") val deviceKeys: Map<UserId, Set<String>>,
        val timeout: Long? = null,
    )

    /**
     * Every field is nullable with a null default, so a missing map stays distinct from an empty
     * one. `failures` keeps each error as a raw `JsonObject`. `device_keys` maps user to device id
     * to `DeviceKeys`.
     */
    @Serializable
    data class Response(
        val failures: Map<String, JsonObject>? = null,
        @SerialName("device_keys") val deviceKeys: Map<UserId, Map<String, DeviceKeys>>? = null,
        @SerialName("master_keys") val masterKeys: Map<UserId, CrossSigningKeys>? = null,
        @SerialName("self_signing_keys") val selfSigningKeys: Map<UserId, CrossSigningKeys>? = null,
        @SerialName("user_signing_keys") val userSigningKeys: Map<UserId, CrossSigningKeys>? = null,
    )
}

/** `POST /_matrix/client/v3/keys/claim` */
@Serializable
@Resource("/_matrix/client/v3/keys/claim")
@HttpMethod(HttpMethodType.POST)
object ClaimKeys {
    /** user → device id → key algorithm. */
    @Serializable
    data class Request(
        @SerialName("one_time_keys") val oneTimeKeys: Map<UserId, Map<String, String>>,
        val timeout: Long? = null,
    )

    /** user → device id → `algorithm:keyId` → key. */
    @Serializable
    data class Response(
        val failures: Map<String, JsonObject> = mapOf(),
        @SerialName("one_time_keys") val oneTimeKeys: Map<UserId, Map<String, Map<String, SignedCurve25519Key>>>,
    )
}

/** `GET /_matrix/client/v3/keys/changes?from=&to=` */
@Serializable
@Resource("/_matrix/client/v3/keys/changes")
@HttpMethod(HttpMethodType.GET)
data class GetKeyChanges(val from: String, val to: String) {
    /**
     * Both sets default to empty. Using Set means a user id listed twice appears once.
     */
    @Serializable
    data class Response(
        val changed: Set<UserId> = setOf(),
        val left: Set<UserId> = setOf(),
    )
}

/** `POST /_matrix/client/v3/keys/device_signing/upload` (UIA). */
@Serializable
@Resource("/_matrix/client/v3/keys/device_signing/upload")
@HttpMethod(HttpMethodType.POST)
object SetCrossSigningKeys : MatrixUIAEndpoint {
    /**
     * All three keys default to null, so a request can upload any subset of them.
     */
    @Serializable
    data class Request(
        @SerialName("master_key") val masterKey: CrossSigningKeys? = null,
        @SerialName("self_signing_key") val selfSigningKey: CrossSigningKeys? = null,
        @SerialName("user_signing_key") val userSigningKey: CrossSigningKeys? = null,
    )
}

/** `POST /_matrix/client/v3/keys/signatures/upload` with user → key id → signed key object. */
@Serializable
@Resource("/_matrix/client/v3/keys/signatures/upload")
@HttpMethod(HttpMethodType.POST)
object AddSignatures {
    /**
     * `failures` maps user to key id to a raw error object. It is empty when the field is absent,
     * so an empty map means no failures were reported.
     */
    @Serializable
    data class Response(val failures: Map<UserId, Map<String, JsonObject>> = mapOf())
}

/** `POST /_matrix/client/v3/room_keys/version` */
@Serializable
@Resource("/_matrix/client/v3/room_keys/version")
@HttpMethod(HttpMethodType.POST)
object SetRoomKeyBackupVersion {
    /** `auth_data` is the algorithm's (`public_key` and `signatures` for Megolm backups); [version] only on PUT. */
    @Serializable
    data class Request(
        val algorithm: String,
        @SerialName("auth_data") val authData: JsonObject,
        val version: String? = null,
    )

    /**
     * `version` is the id the server assigned to the new backup. The same string is what the
     * `ByVersion` resources and the `?version=` parameters take.
     */
    @Serializable
    data class Response(val version: String)
}

/** `PUT /_matrix/client/v3/room_keys/version/{version}` with a [SetRoomKeyBackupVersion.Request]. */
@Serializable
@Resource("/_matrix/client/v3/room_keys/version/{version}")
@HttpMethod(HttpMethodType.PUT)
data class SetRoomKeyBackupVersionByVersion(val version: String)

/** `GET /_matrix/client/v3/room_keys/version`: the current backup version. */
@Serializable
@Resource("/_matrix/client/v3/room_keys/version")
@HttpMethod(HttpMethodType.GET)
object GetRoomKeyBackupVersion

/** `GET /_matrix/client/v3/room_keys/version/{version}` */
@Serializable
@Resource("/_matrix/client/v3/room_keys/version/{version}")
@HttpMethod(HttpMethodType.GET)
data class GetRoomKeyBackupVersionByVersion(val version: String)

/** A backup version; `auth_data` is kept as it came, since its signatures cover all of it. */
@Serializable
data class GetRoomKeysBackupVersionResponse(
    val algorithm: String,
    @SerialName("auth_data") val authData: JsonObject,
    val count: Long,
    val etag: String,
    val version: String,
)

/** `DELETE /_matrix/client/v3/room_keys/version/{version}` */
@Serializable
@Resource("/_matrix/client/v3/room_keys/version/{version}")
@HttpMethod(HttpMethodType.DELETE)
data class DeleteRoomKeyBackupVersion(val version: String)

/** `GET /_matrix/client/v3/room_keys/keys?version=`, answered by a `RoomsKeyBackup`. */
@Serializable
@Resource("/_matrix/client/v3/room_keys/keys")
@HttpMethod(HttpMethodType.GET)
data class GetRoomsKeyBackup(val version: String)

/** `GET /_matrix/client/v3/room_keys/keys/{roomId}?version=`, answered by a `RoomKeyBackup`. */
@Serializable
@Resource("/_matrix/client/v3/room_keys/keys/{roomId}")
@HttpMethod(HttpMethodType.GET)
data class GetRoomKeyBackup(val roomId: RoomId, val version: String)

/** `GET /_matrix/client/v3/room_keys/keys/{roomId}/{sessionId}?version=`, answered by a `RoomKeyBackupData`. */
@Serializable
@Resource("/_matrix/client/v3/room_keys/keys/{roomId}/{sessionId}")
@HttpMethod(HttpMethodType.GET)
data class GetRoomKeyBackupData(val roomId: RoomId, val sessionId: String, val version: String)

/** `PUT /_matrix/client/v3/room_keys/keys?version=` with a `RoomsKeyBackup`. */
@Serializable
@Resource("/_matrix/client/v3/room_keys/keys")
@HttpMethod(HttpMethodType.PUT)
data class SetRoomsKeyBackup(val version: String)

/** `PUT /_matrix/client/v3/room_keys/keys/{roomId}?version=` with a `RoomKeyBackup`. */
@Serializable
@Resource("/_matrix/client/v3/room_keys/keys/{roomId}")
@HttpMethod(HttpMethodType.PUT)
data class SetRoomKeyBackup(val roomId: RoomId, val version: String)

/** `PUT /_matrix/client/v3/room_keys/keys/{roomId}/{sessionId}?version=` with a `RoomKeyBackupData`. */
@Serializable
@Resource("/_matrix/client/v3/room_keys/keys/{roomId}/{sessionId}")
@HttpMethod(HttpMethodType.PUT)
data class SetRoomKeyBackupData(val roomId: RoomId, val sessionId: String, val version: String)

/** The answer of storing keys in a backup. */
@Serializable
data class SetRoomKeysResponse(val count: Long, val etag: String)

/** `DELETE /_matrix/client/v3/room_keys/keys?version=` */
@Serializable
@Resource("/_matrix/client/v3/room_keys/keys")
@HttpMethod(HttpMethodType.DELETE)
data class DeleteRoomsKeyBackup(val version: String)

/** `DELETE /_matrix/client/v3/room_keys/keys/{roomId}?version=` */
@Serializable
@Resource("/_matrix/client/v3/room_keys/keys/{roomId}")
@HttpMethod(HttpMethodType.DELETE)
data class DeleteRoomKeyBackup(val roomId: RoomId, val version: String)

/** `DELETE /_matrix/client/v3/room_keys/keys/{roomId}/{sessionId}?version=` */
@Serializable
@Resource("/_matrix/client/v3/room_keys/keys/{roomId}/{sessionId}")
@HttpMethod(HttpMethodType.DELETE)
data class DeleteRoomKeyBackupData(val roomId: RoomId, val sessionId: String, val version: String)

/** The answer of deleting keys from a backup. */
@Serializable
data class DeleteRoomKeysResponse(val count: Long, val etag: String)
