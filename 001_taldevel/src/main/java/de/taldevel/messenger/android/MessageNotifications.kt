package de.taldevel.messenger.android

import android.content.Context
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.sysnotify.Notification
import de.taldevel.sysnotify.NotificationHandle
import de.taldevel.sysnotify.NotificationHandler
import de.taldevel.sysnotify.SysNotifyIntent
import de.taldevel.sysnotify.create
import de.taldevel.trixnity.messenger.MatrixMessenger
import de.taldevel.trixnity.messenger.MatrixMessengerConfiguration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.core.model.EventId
import net.alvetra.trixnity.core.model.RoomId
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.room.MemberEventContent
import net.alvetra.trixnity.core.model.events.m.room.RoomMessageEventContent

/** The notification channel of an account's messages. */
internal fun pushChannelId(userId: UserId, config: MatrixMessengerConfiguration): String =
    config.appId + ".push." + userId.full.replace(Regex("[@.]"), "_")

/** What a notification carries to the activity: the account and the room that tapping it opens. */
internal fun notificationUserData(userId: UserId, roomId: RoomId) = "${userId.full} ${roomId.full}"

/**
 * Notifies the new messages and invites of each account of [messenger] on the account's channel:
 * after every sync, what the homeserver's push rules notified and the user has not read yet; once
 * read, a notification leaves the shade. Runs until cancelled.
 */
internal suspend fun notifyMessages(context: Context, messenger: MatrixMessenger) {
    messenger.clients.collectLatest { clients ->
        coroutineScope { clients.forEach { (userId, client) -> launch { notifyMessages(context, messenger, userId, client) } } }
    }
}

private suspend fun notifyMessages(context: Context, messenger: MatrixMessenger, userId: UserId, client: MatrixClient) {
    val i18n = messenger.di.get<I18nView>()
    val handler = NotificationHandler.create(
        name = userId.full,
        id = pushChannelId(userId, messenger.di.get()),
        contextGetter = { context },
        activationIntent = { activity, notification ->
            SysNotifyIntent(activity, MessengerActivity::class.java, notification)
        },
    )
    val shown = mutableMapOf<EventId, NotificationHandle>()
    client.room.rooms.collect { rooms ->
        val notifications = client.api.push.getNotifications(limit = 50).getOrNull()?.notifications ?: return@collect
        for (notification in notifications) {
            val eventId = notification.event.id ?: continue
            if (notification.read) shown.remove(eventId)?.let { handler.pop(it) }
            else if (eventId !in shown) {
                val description = when (val content = notification.event.content) {
                    is RoomMessageEventContent -> content.body
                    is MemberEventContent -> i18n.notificationInvite()
                    else -> i18n.notificationNewMessage()
                }
                shown[eventId] = handler.push(
                    Notification(
                        title = rooms[notification.roomId]?.name ?: notification.event.sender?.full,
                        description = description,
                        userData = notificationUserData(userId, notification.roomId),
                    ),
                )
            }
        }
    }
}
