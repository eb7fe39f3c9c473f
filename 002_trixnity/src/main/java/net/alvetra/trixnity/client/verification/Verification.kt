/*
 * Runs one SAS key verification as a state machine. User actions go through `step`, and incoming
 * messages from `VerificationService` go through `handle`; the same mutex guards both. Any
 * exception raised in them becomes a cancellation, which `cancelNow` records and sends to the
 * other side. The flow runs request, ready, start, accept, then a key exchange that yields the
 * comparison, then MACs in both directions and done. The top-level helpers read JSON strings, turn
 * failed checks into cancel codes, and hash commitments.
 */
package net.alvetra.trixnity.client.verification

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import net.alvetra.trixnity.client.crypto.canonicalJson
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.RelatesTo
import net.alvetra.trixnity.crypto.olm.OlmSas
import java.security.MessageDigest
import java.util.Base64
import kotlin.reflect.KClass

/** The spec's SAS emojis with their English names, by the number that six bits of the SAS give. */
val sasEmojis: List<Pair<String, String>> = listOf(
    "🐶" to "Dog", "🐱" to "Cat", "🦁" to "Lion", "🐎" to "Horse", "🦄" to "Unicorn", "🐷" to "Pig",
    "🐘" to "Elephant", "🐰" to "Rabbit", "🐼" to "Panda", "🐓" to "Rooster", "🐧" to "Penguin", "🐢" to "Turtle",
    "🐟" to "Fish", "🐙" to "Octopus", "🦋" to "Butterfly", "🌷" to "Flower", "🌳" to "Tree", "🌵" to "Cactus",
    "🍄" to "Mushroom", "🌏" to "Globe", "🌙" to "Moon", "☁️" to "Cloud", "🔥" to "Fire", "🍌" to "Banana",
    "🍎" to "Apple", "🍓" to "Strawberry", "🌽" to "Corn", "🍕" to "Pizza", "🎂" to "Cake", "❤️" to "Heart",
    "😀" to "Smiley", "🤖" to "Robot", "🎩" to "Hat", "👓" to "Glasses", "🔧" to "Spanner", "🎅" to "Santa",
    "👍" to "Thumbs Up", "☂️" to "Umbrella", "⌛" to "Hourglass", "⏰" to "Clock", "🎁" to "Gift", "💡" to "Light Bulb",
    "📕" to "Book", "✏️" to "Pencil", "📎" to "Paperclip", "✂️" to "Scissors", "🔒" to "Lock", "🔑" to "Key",
    "🔨" to "Hammer", "☎️" to "Telephone", "🏁" to "Flag", "🚂" to "Train", "🚲" to "Bicycle", "✈️" to "Aeroplane",
    "🚀" to "Rocket", "🏆" to "Trophy", "⚽" to "Ball", "🎸" to "Guitar", "🎺" to "Trumpet", "🔔" to "Bell",
    "⚓" to "Anchor", "🎧" to "Headphones", "📁" to "Folder", "📌" to "Pin",
)

/**
 * The result is null when the key is missing, is not a primitive, or holds JSON null.
 */
internal fun JsonObject.string(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull

/** A step that did not fit, with the spec's cancel code. */
private class VerificationException(val code: String, message: String = code) : Exception(message)

/**
 * The thrown code reaches the other side through `failed` and `cancelNow`.
 */
private fun expect(condition: Boolean, code: String = "m.unexpected_message") {
    if (!condition) throw VerificationException(code)
}

/**
 * Produces unpadded base64 of SHA-256 over the UTF-8 bytes; both sides of the commitment are
 * computed with it.
 */
private fun sha256(text: String): String =
    Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray()))

/**
 * One key verification with a device of [theirUserId] by the spec's key verification framework and its SAS method
 * (`m.sas.v1`), over to-device messages of [transactionId], or in the room [roomId] as events that refer to the
 * request, whose event id [transactionId] is. [state] follows its steps; the functions take the user's part in them.
 * The request went to [theirDevices]; once one of them is ready, it is the only one.
 */
class Verification internal constructor(
    val transactionId: String,
    val theirUserId: UserId,
    private var theirDevices: Set<String>,
    /** Whether this device sent the request. */
    val isOurRequest: Boolean,
    private val service: VerificationService,
    val roomId: RoomId? = null,
) {
    sealed interface State {
        /** This device sent the request and waits for the other one. */
        data object Requested : State

        /** The other device sent the request; [ready] accepts it. */
        data object TheirRequest : State

        /** Both are ready; [start] begins the SAS. */
        data object Ready : State

        /** The other device started the SAS; [acceptStart] accepts it. */
        data object TheirStart : State

        /** Waiting for the other device. */
        data object Waiting : State

        /** The user compares these with the other device, then [match] or [noMatch]; emojis index [sasEmojis]. */
        data class Compare(val emojis: List<Int>, val decimals: List<Int>) : State

        /**
         * This is a terminal state, as `Cancelled` is: `handle` and `cancelNow` ignore everything
         * after it.
         */
        data object Done : State

        /** Cancelled with the spec's [code] (`m.user`, `m.timeout`, `m.accepted`, ...) by this device or the other. */
        data class Cancelled(val code: String, val reason: String, val byUs: Boolean) : State
    }

    // The verification starts in `Requested` when this device sent the request, otherwise in
    // `TheirRequest`.
    private val _state = MutableStateFlow(if (isOurRequest) State.Requested else State.TheirRequest)
    val state: StateFlow<State> = _state.asStateFlow()
    // The mutex keeps a user step and an incoming message from changing the fields below at the
    // same time.
    private val mutex = Mutex()
    // The SAS is created by `start` or `acceptStart`; `closeSas` releases it and sets it to null
    // when the verification ends.
    private var sas: OlmSas? = null
    // This holds the start content that was sent or received; the commitment hashes its canonical
    // JSON.
    private var start: JsonObject? = null
    // This flag decides whether the commitment is checked and whether this side's part comes first
    // in the SAS info.
    private var weStarted = false
    // The commitment comes from the other side's accept, and a second accept fails the check in
    // `ACCEPT`.
    private var commitment: String? = null
    // `theirMac` and `macSent` let whichever of the two MACs comes last call `finish`.
    private var theirMac: JsonObject? = null
    private var macSent = false
    // `single()` throws unless exactly one device is left, so any code that reads it needs a ready
    // device first.
    private val theirDevice get() = theirDevices.single()
    // Both decimal and emoji are offered; this object is merged into the start and accept
    // contents.
    private val sasMethods = buildJsonObject { putJsonArray("short_authentication_string") { add("decimal"); add("emoji") } }

    /** Accepts the other device's request. */
    suspend fun ready() = step(State.TheirRequest::class) {
        // The READY content gets its transaction id or room reference from `send`.
        send(READY, buildJsonObject {
            put("from_device", service.ownDeviceId)
            putJsonArray("methods") { add(SAS) }
        })
        State.Ready
    }

    /** Starts the SAS with the other device. */
    suspend fun start() = step(State.Ready::class) {
        // The content is wired here because the stored `start` must match what the other side
        // hashes; `send` adds the same key again with the same value.
        val content = wire(JsonObject(buildJsonObject {
            put("from_device", service.ownDeviceId)
            put("method", SAS)
            putJsonArray("key_agreement_protocols") { add(KEY_AGREEMENT) }
            putJsonArray("hashes") { add(HASH) }
            putJsonArray("message_authentication_codes") { add(MAC_METHOD) }
        } + sasMethods))
        // This side's key pair for the exchange is made here; its public key goes out only in a
        // KEY message.
        sas = OlmSas()
        start = content
        weStarted = true
        send(START, content)
        State.Waiting
    }

    /** Accepts the SAS that the other device started. */
    suspend fun acceptStart() = step(State.TheirStart::class) {
        // The new SAS is kept in the field and also used below under the local name.
        val sas = OlmSas().also { sas = it }
        send(ACCEPT, JsonObject(buildJsonObject {
            put("method", SAS)
            put("key_agreement_protocol", KEY_AGREEMENT)
            put("hash", HASH)
            put("message_authentication_code", MAC_METHOD)
            // The commitment is the hash of this side's public key followed by the canonical JSON
            // of their start, which `handle` stored before `TheirStart`.
            put("commitment", sha256(sas.publicKey + canonicalJson(start!!)))
        } + sasMethods))
        State.Waiting
    }

    /** The user saw the same emojis or numbers on both devices: sends the MAC of this side's keys. */
    suspend fun match() = step(State.Compare::class) {
        // If the SAS is already closed, this throws, and `step` turns the error into a
        // cancellation with `m.unexpected_message`.
        val sas = checkNotNull(sas)
        val keys = service.ownKeys()
        // The order is own user, own device, their user, their device, then the transaction;
        // `finish` uses the reversed order for their MAC.
        val info = "MATRIX_KEY_VERIFICATION_MAC${service.ownUserId.full}${service.ownDeviceId}${theirUserId.full}$theirDevice$transactionId"
        send(MAC, buildJsonObject {
            // Each key is MACed with the info plus its key id; `keys` is the MAC of the sorted ids
            // joined by commas, such as "ed25519:A,ed25519:B".
            put("mac", JsonObject(keys.mapValues { (id, key) -> JsonPrimitive(sas.calculateMac(key, info + id)) }))
            put("keys", sas.calculateMac(keys.keys.sorted().joinToString(","), info + "KEY_IDS"))
        })
        macSent = true
        // If their MAC came first, the verification finishes now; otherwise it waits for `handle`
        // to finish it.
        if (theirMac != null) finish() else State.Waiting
    }

    /** The user saw different emojis or numbers. */
    suspend fun noMatch() = cancel("m.mismatched_sas", "the short authentication strings differ")

    // Cancelling when the verification is already done or cancelled changes nothing and sends
    // nothing.
    suspend fun cancel(code: String = "m.user", reason: String = "cancelled by the user") = mutex.withLock { cancelNow(code, reason) }

    internal suspend fun handle(type: String, content: JsonObject): Unit = mutex.withLock {
        val state = _state.value
        if (state is State.Done || state is State.Cancelled) return@withLock
        // A cancel from the other side has `byUs` false; the code defaults to `m.user` and the
        // reason to empty.
        if (type == CANCEL) {
            _state.value = State.Cancelled(content.string("code") ?: "m.user", content.string("reason").orEmpty(), false)
            closeSas()
            return@withLock
        }
        // Any exception in a branch, including a failed `expect`, cancels the verification through
        // `failed`.
        runCatching {
            when (type) {
                // A READY that arrives in any other state is ignored without cancelling.
                READY -> if (state == State.Requested) {
                    val from = content.string("from_device")
                    // Over to-device, the ready device must be one of those asked; in a room, any
                    // device is accepted.
                    expect(from != null && (roomId != null || from in theirDevices))
                    // For example, with A, B and C asked and B ready, A and C are sent
                    // `m.accepted` and only B remains.
                    val others = theirDevices - from!!
                    theirDevices = setOf(from)
                    if (others.isNotEmpty()) service.send(theirUserId, others, CANCEL, wire(cancelContent("m.accepted", "accepted by another device")))
                    _state.value = State.Ready
                }

                START -> {
                    // A START outside `Ready` is cancelled with `m.unexpected_message`.
                    expect(state == State.Ready)
                    fun offers(key: String, value: String) = (content[key] as? JsonArray)?.any { it.jsonPrimitive.content == value } == true
                    // A start that lacks SAS, any of this side's algorithms, or emoji is cancelled
                    // with `m.unknown_method`.
                    expect(content.string("method") == SAS && offers("key_agreement_protocols", KEY_AGREEMENT) &&
                        offers("hashes", HASH) && offers("message_authentication_codes", MAC_METHOD) &&
                        offers("short_authentication_string", "emoji"), "m.unknown_method")
                    start = content
                    _state.value = State.TheirStart
                }

                // An ACCEPT is valid only after this side's start; the state stays `Waiting` until
                // the keys arrive.
                ACCEPT -> {
                    expect(weStarted && commitment == null && content.string("message_authentication_code") == MAC_METHOD)
                    commitment = content.string("commitment")
                    // The side that started sends its public key only after it holds the
                    // commitment.
                    send(KEY, buildJsonObject { put("key", sas!!.publicKey) })
                }

                KEY -> {
                    val sas = sas
                    val theirKey = content.string("key")
                    // The side that started needs the commitment before it can accept their key.
                    expect(sas != null && theirKey != null && (!weStarted || commitment != null))
                    // The starter checks their key against the commitment; the other side replies
                    // with its own key instead.
                    if (weStarted) expect(sha256(theirKey + canonicalJson(start!!)) == commitment, "m.mismatched_commitment")
                    else send(KEY, buildJsonObject { put("key", sas!!.publicKey) })
                    sas!!.setTheirKey(theirKey!!)
                    // The starter's part comes first in the info on both devices, so both derive
                    // the same bytes.
                    val us = "${service.ownUserId.full}|${service.ownDeviceId}|${sas.publicKey}"
                    val them = "${theirUserId.full}|$theirDevice|$theirKey"
                    // Six bytes give 48 bits.
                    val bytes = sas.generateBytes(
                        "MATRIX_KEY_VERIFICATION_SAS|${if (weStarted) "$us|$them" else "$them|$us"}|$transactionId", 6,
                    ).map { it.toInt() and 0xff }
                    // The bytes are folded big-endian into one number, the first byte on top.
                    val bits = bytes.fold(0L) { all, byte -> all shl 8 or byte.toLong() }
                    // The seven emoji indexes are 6-bit groups taken from the top, so 0 to 63. The
                    // three decimals are 13-bit groups from the first 39 bits, plus 1000, giving
                    // 1000 to 9191. All-zero bytes, for example, give emoji 0 seven times and the
                    // numbers 1000, 1000, 1000.
                    _state.value = State.Compare(
                        List(7) { (bits shr (42 - 6 * it)).toInt() and 63 },
                        listOf(
                            bytes[0] shl 5 or (bytes[1] shr 3),
                            (bytes[1] and 7) shl 10 or (bytes[2] shl 2) or (bytes[3] shr 6),
                            (bytes[3] and 63) shl 7 or (bytes[4] shr 1),
                        ).map { it + 1000 },
                    )
                }

                MAC -> {
                    // Their MAC is stored until `match` has sent this side's MAC; `handle` sets
                    // the state itself because it does not run through `step`.
                    theirMac = content
                    if (macSent) _state.value = finish()
                }
            }
        }.onFailure { failed(it) }
        Unit
    }

    /** Checks the other device's MAC, and trusts its keys. */
    private suspend fun finish(): State {
        // `finish` is called from `match` or `handle` while the mutex is held.
        val mac = checkNotNull(theirMac)
        val sas = checkNotNull(sas)
        val info = "MATRIX_KEY_VERIFICATION_MAC${theirUserId.full}$theirDevice${service.ownUserId.full}${service.ownDeviceId}$transactionId"
        val macs = (mac["mac"] as? JsonObject).orEmpty().mapValues { it.value.jsonPrimitive.content }
        // The list of key ids is checked first, so an added or removed id fails with
        // `m.key_mismatch`.
        expect(mac.string("keys") == sas.calculateMac(macs.keys.sorted().joinToString(","), info + "KEY_IDS"), "m.key_mismatch")
        val theirKeys = service.keysOf(theirUserId, theirDevice)
        // Key ids that this device does not know are left out; at least one known key must be
        // there and every known key must match.
        val known = macs.filterKeys { it in theirKeys }
        expect(known.isNotEmpty() && known.all { (id, value) -> sas.calculateMac(theirKeys.getValue(id), info + id) == value }, "m.key_mismatch")
        // Done is sent and the SAS is closed before trust is granted, and only the matched key ids
        // are trusted.
        send(DONE, JsonObject(mapOf()))
        closeSas()
        service.trust(theirUserId, theirDevice, known.keys)
        return State.Done
    }

    // A step called in the wrong state does nothing; on success the new state is set, and on
    // failure the verification is cancelled.
    private suspend fun step(from: KClass<out State>, block: suspend () -> State): Unit = mutex.withLock {
        if (from.isInstance(_state.value)) runCatching { block() }.onSuccess { _state.value = it }.onFailure { failed(it) }
    }

    // An error that is not a `VerificationException` is cancelled with `m.unexpected_message` and
    // its message as the reason.
    private suspend fun failed(error: Throwable) =
        cancelNow((error as? VerificationException)?.code ?: "m.unexpected_message", error.message ?: error.toString())

    private suspend fun cancelNow(code: String, reason: String) {
        if (_state.value is State.Done || _state.value is State.Cancelled) return
        // The state is set before sending, so it stays `Cancelled` even when the send fails; a
        // send failure is swallowed.
        _state.value = State.Cancelled(code, reason, true)
        closeSas()
        runCatching { send(CANCEL, cancelContent(code, reason)) }
    }

    // After this, any step that needs the SAS fails its null check.
    private fun closeSas() {
        sas?.close()
        sas = null
    }

    /** A request older than the spec's ten minutes has timed out. */
    internal fun expire() {
        // This marks the verification as cancelled by this side but sends nothing to the other
        // one.
        _state.value = State.Cancelled("m.timeout", "timed out", true)
    }

    private fun cancelContent(code: String, reason: String) = buildJsonObject {
        put("code", code)
        put("reason", reason)
    }

    /** [content] with what ties it to this verification: the transaction id, or in a room the reference to the request. */
    private fun wire(content: JsonObject) = JsonObject(content + (
        if (roomId == null) "transaction_id" to JsonPrimitive(transactionId)
        else "m.relates_to" to buildJsonObject { put("rel_type", RelatesTo.REFERENCE); put("event_id", transactionId) }
    ))

    // Over to-device, the message goes to every device still in `theirDevices`, which is all those
    // asked until one is ready.
    private suspend fun send(type: String, content: JsonObject) =
        if (roomId == null) service.send(theirUserId, theirDevices, type, wire(content)) else service.sendInRoom(roomId, type, wire(content))

    internal companion object {
        // `VerificationService.process` hands on only the events whose type starts with this
        // prefix.
        const val PREFIX = "m.key.verification."
        const val REQUEST = "${PREFIX}request"
        const val READY = "${PREFIX}ready"
        const val START = "${PREFIX}start"
        const val ACCEPT = "${PREFIX}accept"
        const val KEY = "${PREFIX}key"
        const val MAC = "${PREFIX}mac"
        const val DONE = "${PREFIX}done"
        const val CANCEL = "${PREFIX}cancel"
        const val SAS = "m.sas.v1"
        // These three values must appear in the other side's start, and this side's accept and
        // start carry them.
        private const val KEY_AGREEMENT = "curve25519-hkdf-sha256"
        private const val HASH = "sha256"
        private const val MAC_METHOD = "hkdf-hmac-sha256.v2"
    }
}
