/*
 * Wraps Matrix identifier strings in inline value classes that serialize as the bare string and
 * print it from toString. UserId can also be built from its parts and split back into them.
 */
package net.alvetra.trixnity.core.model

import kotlinx.serialization.Serializable

/** `@localpart:domain` */
@Serializable
@JvmInline
value class UserId(val full: String) {
    constructor(localpart: String, domain: String) : this("@$localpart:$domain")

    /**
     * Drops a leading "@" and keeps the text before the first ":".
     */
    val localpart: String get() = full.removePrefix("@").substringBefore(":")
    val domain: String get() = full.substringAfter(":")
    override fun toString(): String = full
}

/** `!opaque:domain` */
@Serializable
@JvmInline
value class RoomId(val full: String) {
    override fun toString(): String = full
}

/** `#alias:domain` */
@Serializable
@JvmInline
value class RoomAliasId(val full: String) {
    override fun toString(): String = full
}

/** `$opaque` */
@Serializable
@JvmInline
value class EventId(val full: String) {
    override fun toString(): String = full
}
