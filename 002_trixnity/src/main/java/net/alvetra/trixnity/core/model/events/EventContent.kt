package net.alvetra.trixnity.core.model.events

import kotlinx.serialization.json.JsonObject

/** The content of an event; its event type comes from [EventContentMappings]. */
interface EventContent

interface RoomEventContent : EventContent
interface MessageEventContent : RoomEventContent
interface StateEventContent : RoomEventContent
interface EphemeralEventContent : EventContent
interface GlobalAccountDataEventContent : EventContent
interface RoomAccountDataEventContent : EventContent
interface ToDeviceEventContent : EventContent

/** Content of an event type without mapping, or that did not decode: kept as it came. */
data class UnknownEventContent(
    val raw: JsonObject,
    val eventType: String,
) : MessageEventContent, StateEventContent, EphemeralEventContent, GlobalAccountDataEventContent,
    RoomAccountDataEventContent, ToDeviceEventContent

/** Content of an event that was redacted. */
data class RedactedEventContent(
    val eventType: String,
) : MessageEventContent, StateEventContent
