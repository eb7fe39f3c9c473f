/*
 * Maps three user switches onto the server's default push rules, for each account. Each
 * single-account view model reads the global m.push_rules account data into a map from setting to
 * on. It writes a change by enabling or disabling every rule id of that setting through the push
 * API. The switches change only when the account data flow emits the server's new rules.
 */
package de.taldevel.trixnity.messenger.viewmodel.settings

import android.content.Context
import de.taldevel.sysnotify.hasNotificationPermissions
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.uia.errorMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.core.model.UserId
import net.alvetra.trixnity.core.model.events.m.PushRulesEventContent
import net.alvetra.trixnity.core.model.push.PushRuleKind

/** The notification settings of each account. */
interface NotificationSettingsAllAccountsViewModel {
    val accounts: List<NotificationSettingsSingleAccountViewModel>
    fun close()
}

class NotificationSettingsAllAccountsViewModelImpl(
    viewModelContext: ViewModelContext,
    private val onClose: () -> Unit,
) : NotificationSettingsAllAccountsViewModel {
    /**
     * A snapshot of the clients at construction, sorted by full user id. Accounts added later are
     * not listed.
     */
    override val accounts = viewModelContext.matrixMessenger.clients.value.values.sortedBy { it.userId.full }
        .map { NotificationSettingsSingleAccountViewModelImpl(viewModelContext, it) }

    override fun close() = onClose()
}

/**
 * What the user switches, as the server-default push rules that it turns on or off ([inverted] for
 * the master rule, which mutes everything when on).
 */
enum class NotificationSetting(val kind: PushRuleKind, val ruleIds: List<String>, val inverted: Boolean = false) {
    /**
     * The master rule mutes everything when enabled, so ALL is on exactly when the master rule is
     * disabled.
     */
    ALL(PushRuleKind.OVERRIDE, listOf(".m.rule.master"), inverted = true),
    DIRECT_CHATS(PushRuleKind.UNDERRIDE, listOf(".m.rule.room_one_to_one", ".m.rule.encrypted_room_one_to_one")),
    GROUPS(PushRuleKind.UNDERRIDE, listOf(".m.rule.message", ".m.rule.encrypted")),
}

/**
 * The push rules of [account] as [settings], and whether Android still needs the permission to
 * notify.
 */
interface NotificationSettingsSingleAccountViewModel {
    val account: UserId
    val notificationPermissionsNecessary: StateFlow<Boolean>
    val settings: StateFlow<Map<NotificationSetting, Boolean>>
    val error: StateFlow<String?>
    fun set(setting: NotificationSetting, on: Boolean)
}

class NotificationSettingsSingleAccountViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val client: MatrixClient,
) : NotificationSettingsSingleAccountViewModel {
    override val account = client.userId
    /**
     * The permission is checked once, at construction.
     */
    override val notificationPermissionsNecessary =
        MutableStateFlow(!hasNotificationPermissions(viewModelContext.di.get<Context>()))
    override val error = MutableStateFlow<String?>(null)
    override val settings = client.room.globalAccountData.map { data ->
        val rules = (data["m.push_rules"] as? PushRulesEventContent)?.global
        NotificationSetting.entries.associateWith { setting ->
            val ofKind = if (setting.kind == PushRuleKind.OVERRIDE) rules?.override else rules?.underride
            // The first of the setting's rules in the server's list decides. A missing rule
            // defaults to !inverted, which reads as on: for ALL, false != true gives true, and for
            // GROUPS, true != false gives true.
            val enabled = ofKind?.firstOrNull { it.ruleId in setting.ruleIds }?.enabled ?: !setting.inverted
            // For example, an enabled master rule makes ALL true != true, that is off.
            enabled != setting.inverted
        }
    }.stateIn(viewModelContext.coroutineScope, SharingStarted.Eagerly, mapOf())

    override fun set(setting: NotificationSetting, on: Boolean) {
        error.value = null
        viewModelContext.coroutineScope.launch {
            // Each rule id is written on its own, and a failure on one does not stop the others.
            // Turning ALL on writes enabled = (true != true) = false to the master rule.
            setting.ruleIds.forEach { ruleId ->
                client.api.push.setPushRuleEnabled(setting.kind, ruleId, on != setting.inverted)
                    .onFailure { error.value = it.errorMessage() }
            }
        }
    }
}
