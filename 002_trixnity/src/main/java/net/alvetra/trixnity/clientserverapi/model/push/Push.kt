/*
 * Models the Matrix push endpoints: reading and changing the user's push rules in the global
 * scope, managing the pushers that deliver notifications, and paging through past notifications.
 * Each rule resource is addressed by the pair kind and ruleId in its path. SetPushRule replaces a
 * whole rule, while the enabled and actions sub-resources read or replace one part of it. Nested
 * Request and Response classes are the JSON bodies, decoded with kotlinx.serialization, so any
 * field without a default must be present in an answer.
 */
package net.alvetra.trixnity.clientserverapi.model.push

import io.ktor.resources.Resource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import net.alvetra.trixnity.core.HttpMethod
import net.alvetra.trixnity.core.HttpMethodType
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.events.ClientEvent
import net.alvetra.trixnity.core.model.push.PushAction
import net.alvetra.trixnity.core.model.push.PushCondition
import net.alvetra.trixnity.core.model.push.PushRuleKind
import net.alvetra.trixnity.core.model.push.PushRuleSet

/** `GET /_matrix/client/v3/pushrules/` */
@Serializable
@Resource("/_matrix/client/v3/pushrules/")
@HttpMethod(HttpMethodType.GET)
object GetPushRules {
    /**
     * The answer wraps the rule set under the key global, which is the same scope that every rule
     * path in this file names.
     */
    @Serializable
    data class Response(val global: PushRuleSet)
}

/** `GET /_matrix/client/v3/pushrules/global/{kind}/{ruleId}`, answered by a `PushRule`. */
@Serializable
@Resource("/_matrix/client/v3/pushrules/global/{kind}/{ruleId}")
@HttpMethod(HttpMethodType.GET)
data class GetPushRule(val kind: PushRuleKind, val ruleId: String)

/** `PUT /_matrix/client/v3/pushrules/global/{kind}/{ruleId}?before=&after=` */
@Serializable
@Resource("/_matrix/client/v3/pushrules/global/{kind}/{ruleId}")
@HttpMethod(HttpMethodType.PUT)
data class SetPushRule(
    val kind: PushRuleKind,
    val ruleId: String,
    val before: String? = null,
    val after: String? = null,
) {
    /**
     * Body of SetPushRule; the outer before and after go into the query and name a sibling rule to
     * place this one next to. Both conditions and pattern are nullable, so one body shape serves
     * rules of every kind.
     */
    @Serializable
    data class Request(
        val actions: List<PushAction>,
        val conditions: List<PushCondition>? = null,
        val pattern: String? = null,
    )
}

/** `DELETE /_matrix/client/v3/pushrules/global/{kind}/{ruleId}` */
@Serializable
@Resource("/_matrix/client/v3/pushrules/global/{kind}/{ruleId}")
@HttpMethod(HttpMethodType.DELETE)
data class DeletePushRule(val kind: PushRuleKind, val ruleId: String)

/** `GET /_matrix/client/v3/pushrules/global/{kind}/{ruleId}/enabled` */
@Serializable
@Resource("/_matrix/client/v3/pushrules/global/{kind}/{ruleId}/enabled")
@HttpMethod(HttpMethodType.GET)
data class GetPushRuleEnabled(val kind: PushRuleKind, val ruleId: String) {
    @Serializable
    data class Response(val enabled: Boolean)
}

/** `PUT /_matrix/client/v3/pushrules/global/{kind}/{ruleId}/enabled` */
@Serializable
@Resource("/_matrix/client/v3/pushrules/global/{kind}/{ruleId}/enabled")
@HttpMethod(HttpMethodType.PUT)
data class SetPushRuleEnabled(val kind: PushRuleKind, val ruleId: String) {
    /**
     * Unlike SetPushRule.Request, this body carries no actions or conditions, so the flag can
     * change without sending the rule again.
     */
    @Serializable
    data class Request(val enabled: Boolean)
}

/** `GET /_matrix/client/v3/pushrules/global/{kind}/{ruleId}/actions` */
@Serializable
@Resource("/_matrix/client/v3/pushrules/global/{kind}/{ruleId}/actions")
@HttpMethod(HttpMethodType.GET)
data class GetPushRuleActions(val kind: PushRuleKind, val ruleId: String) {
    /**
     * Answer of GetPushRuleActions; it has the same list shape that SetPushRuleActions.Request
     * sends back.
     */
    @Serializable
    data class Response(val actions: List<PushAction>)
}

/** `PUT /_matrix/client/v3/pushrules/global/{kind}/{ruleId}/actions` */
@Serializable
@Resource("/_matrix/client/v3/pushrules/global/{kind}/{ruleId}/actions")
@HttpMethod(HttpMethodType.PUT)
data class SetPushRuleActions(val kind: PushRuleKind, val ruleId: String) {
    /**
     * Replaces the actions list alone; the kind and ruleId in the path select which rule.
     */
    @Serializable
    data class Request(val actions: List<PushAction>)
}

/** A pusher of this user. `data` holds `url` and `format` for HTTP pushers, and what the push gateway wants. */
@Serializable
data class Pusher(
    @SerialName("app_id") val appId: String,
    @SerialName("pushkey") val pushkey: String,
    val kind: String,
    @SerialName("app_display_name") val appDisplayName: String,
    @SerialName("device_display_name") val deviceDisplayName: String,
    val lang: String,
    val data: JsonObject,
    @SerialName("profile_tag") val profileTag: String? = null,
)

/** `GET /_matrix/client/v3/pushers` */
@Serializable
@Resource("/_matrix/client/v3/pushers")
@HttpMethod(HttpMethodType.GET)
object GetPushers {
    /**
     * An answer without a pushers field decodes to an empty list instead of failing.
     */
    @Serializable
    data class Response(val pushers: List<Pusher> = listOf())
}

/** `POST /_matrix/client/v3/pushers/set` */
@Serializable
@Resource("/_matrix/client/v3/pushers/set")
@HttpMethod(HttpMethodType.POST)
object SetPushers {
    /** A null [kind] removes the pusher of [appId] and [pushkey]. */
    @Serializable
    data class Request(
        @SerialName("app_id") val appId: String,
        @SerialName("pushkey") val pushkey: String,
        val kind: String?,
        @SerialName("app_display_name") val appDisplayName: String? = null,
        @SerialName("device_display_name") val deviceDisplayName: String? = null,
        val lang: String? = null,
        val data: JsonObject? = null,
        @SerialName("profile_tag") val profileTag: String? = null,
        val append: Boolean? = null,
    )
}

/** `GET /_matrix/client/v3/notifications?from=&limit=&only=` */
@Serializable
@Resource("/_matrix/client/v3/notifications")
@HttpMethod(HttpMethodType.GET)
data class GetNotifications(
    val from: String? = null,
    val limit: Long? = null,
    val only: String? = null,
) {
    /**
     * To read the following page, pass nextToken as the from of the next GetNotifications. A null
     * nextToken leaves no token to continue with, while notifications has no default and must
     * always be present.
     */
    @Serializable
    data class Response(
        @SerialName("next_token") val nextToken: String? = null,
        val notifications: List<Notification>,
    ) {
        /**
         * One notification: the event that triggered it, the actions chosen for it, whether the
         * user has read it, and its room. ts is kept as a raw Long named timestamp.
         */
        @Serializable
        data class Notification(
            val actions: List<PushAction>,
            val event: ClientEvent,
            @SerialName("profile_tag") val profileTag: String? = null,
            val read: Boolean,
            @SerialName("room_id") val roomId: RoomId,
            @SerialName("ts") val timestamp: Long,
        )
    }
}
