/*
 * Builds the scrollable room-settings pane inside ExtrasPaneHeader by stacking section composables
 * separated by spacers and dividers. Each section gets either a sub-view-model of
 * RoomSettingsViewModel or the whole view model. Several flows are collected so the layout
 * recomposes when they change: the alias section shows only while showRoomAliasSettings is true,
 * the security section only while the join rule is Public, and the leave warning only while
 * leaveRoomWarningOpen is true. One scroll state is shared by the column and the scrollbar so the
 * two stay in step.
 */
package de.taldevel.messenger.compose.view.room.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.VerticalScrollbar
import de.taldevel.messenger.compose.view.common.HeaderBackButtonType
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.room.settings.RoomSettingsViewModel
import net.alvetra.trixnity.core.model.events.m.room.JoinRulesEventContent

class RoomSettingsViewImpl : RoomSettingsView {

    @Composable
    override fun create(roomSettingsViewModel: RoomSettingsViewModel, showBackButton: Boolean) {
        val i18n = get<I18nView>()

        // The collected error is handed to the header as its errorMessage, so a new error value
        // recomposes the header.
        val error by roomSettingsViewModel.error.collectAsState()
        val leaveRoomWarningOpen by roomSettingsViewModel.leaveRoomWarningOpen.collectAsState()

        val joinRulesViewModel = roomSettingsViewModel.roomSettingsJoinRulesViewModel
        // The join rule is read here rather than inside a section because it decides whether the
        // security section appears at all.
        val joinRule by joinRulesViewModel.joinRule.collectAsState()

        val scrollState = rememberScrollState()

        // Both header button types call close(); showBackButton only changes which icon is shown.
        // remember keyed on the view model keeps the same onBack lambda across recompositions
        // until the view model changes.
        ExtrasPaneHeader(
            title = i18n.roomSettings(),
            errorMessage = error,
            onBack = remember(roomSettingsViewModel) { { roomSettingsViewModel.close() } },
            backButtonType = if (showBackButton) HeaderBackButtonType.BACK else HeaderBackButtonType.CLOSE,
        ) {
            // The Box lets the scrollbar sit over the column's right edge at CenterEnd instead of
            // taking a place in the column's flow.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The column scrolls with scrollState and has 20dp side padding only; top spacing
                // comes from the first Spacer.
                Column(
                    Modifier
                        .verticalScroll(scrollState)
                        .padding(PaddingValues(horizontal = 20.dp, vertical = 0.dp)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Spacer(Modifier.size(20.dp))
                    ChangeRoomAvatar(
                        changeRoomAvatarViewModel = roomSettingsViewModel.changeRoomAvatarViewModel,
                    )
                    Spacer(Modifier.size(20.dp))

                    RoomSettingsName(
                        roomSettingsNameViewModel = roomSettingsViewModel.roomSettingsNameViewModel,
                    )
                    Spacer(Modifier.size(20.dp))
                    RoomSettingsTopic(
                        roomSettingsTopicViewModel = roomSettingsViewModel.roomSettingsTopicViewModel
                    )
                    Spacer(Modifier.size(20.dp))

                    val roomSettingsAliasViewModel = roomSettingsViewModel.roomSettingsAliasViewModel
                    // Alias settings and their trailing spacer sit inside the same if, so hiding
                    // the section leaves no extra gap.
                    val showRoomAliasSettings by roomSettingsAliasViewModel.showRoomAliasSettings.collectAsState()
                    if (showRoomAliasSettings) {
                        RoomSettingsAlias(roomSettingsAliasViewModel)
                        Spacer(Modifier.size(20.dp))
                    }
                    // The security block, with its leading divider and both spacers, appears only
                    // for a Public join rule; for any other rule the notifications divider follows
                    // the topic or alias directly.
                    if (joinRule == JoinRulesEventContent.JoinRule.Public) {
                        HorizontalDivider()
                        Spacer(Modifier.size(20.dp))
                        RoomSettingsSecurity(roomSettingsSecurityViewModel = roomSettingsViewModel.roomSettingsSecurityViewModel)
                        Spacer(Modifier.size(20.dp))
                    }
                    HorizontalDivider()
                    Spacer(Modifier.size(20.dp))
                    RoomSettingsNotifications(
                        roomSettingsNotificationsViewModel = roomSettingsViewModel.roomSettingsNotificationsViewModel,
                    )
                    Spacer(Modifier.size(20.dp))
                    HorizontalDivider()
                    Spacer(Modifier.size(20.dp))
                    RoomSettingsHistoryVisibility(
                        roomSettingsViewModel = roomSettingsViewModel
                    )
                    Spacer(Modifier.size(20.dp))
                    HorizontalDivider()
                    Spacer(Modifier.size(20.dp))
                    // When joinRule emits a new value, the security section above appears or
                    // disappears on the next recomposition.
                    RoomSettingsJoinRules(
                        roomSettingsViewModel = roomSettingsViewModel
                    )
                    Spacer(Modifier.size(20.dp))
                    HorizontalDivider()
                    // The member list gets 10dp spacers instead of the usual 20dp, making its
                    // surrounding gaps smaller.
                    Spacer(Modifier.size(10.dp))
                    RoomSettingsMemberList(viewModel = roomSettingsViewModel)
                    Spacer(Modifier.size(10.dp))
                    HorizontalDivider()
                    Spacer(Modifier.size(20.dp))
                    RoomSettingsExportRoom(roomSettingsViewModel = roomSettingsViewModel)
                    Spacer(Modifier.size(20.dp))
                    RoomSettingsLeaveRoom(viewModel = roomSettingsViewModel)
                    Spacer(Modifier.size(20.dp))

                    // The leave warning is composed last, after the leave button, and only while
                    // leaveRoomWarningOpen is true.
                    if (leaveRoomWarningOpen) {
                        RoomSettingsLeaveRoomWarning(
                            viewModel = roomSettingsViewModel
                        )
                    }

                }
                // The scrollbar uses the same scrollState as the column, so it reflects and drives
                // that column's scroll position.
                VerticalScrollbar(
                    Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    scrollState,
                )
            }
        }
    }
}
