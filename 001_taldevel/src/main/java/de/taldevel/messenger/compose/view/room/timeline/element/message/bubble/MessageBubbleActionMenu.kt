/*
 * Renders the action menu attached to a message bubble, picking by platform between a
 * hover-revealed dropdown and a modal bottom sheet. Both variants are driven by the caller's
 * showActionMenu state: setting it to true opens the menu, and each close path sets it back to
 * false. The menu lists the caller's additional actions first, then the entries returned by
 * contextMenuActions. Every entry gets a close callback, so choosing an action also dismisses the
 * menu.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.message.bubble

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.isMobile
import de.taldevel.messenger.compose.view.platform
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.room.timeline.element.message.contextMenuActions
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Dispatches on isMobile(platform.current), so hoverMessage is only used by the desktop-style
 * variant; the mobile sheet opens purely from showActionMenu, which the caller must set itself.
 */
@Composable
fun BoxScope.MessageBubbleActionMenu(
    holder: BaseTimelineElementHolderViewModel,
    hoverMessage: State<Boolean>,
    showActionMenu: MutableState<Boolean>,
    onOpenMetadata: () -> Unit,
    onReactToMessage: () -> Unit,
    additionalContextActions: @Composable ColumnScope.(onClose: () -> Unit) -> Unit,
) {
    if (isMobile(platform.current)) {
        MessageBubbleActionMenuMobile(
            holder = holder,
            showActionMenu = showActionMenu,
            onOpenMetadata = onOpenMetadata,
            onReactToMessage = onReactToMessage,
            additionalContextActions = additionalContextActions,
        )
    } else {
        MessageBubbleActionMenuDefault(
            holder = holder,
            hoverMessage = hoverMessage,
            showActionMenu = showActionMenu,
            onOpenMetadata = onOpenMetadata,
            onReactToMessage = onReactToMessage,
            additionalContextActions = additionalContextActions,
        )
    }
}

@Composable
private fun BoxScope.MessageBubbleActionMenuDefault(
    holder: BaseTimelineElementHolderViewModel,
    hoverMessage: State<Boolean>,
    showActionMenu: MutableState<Boolean>,
    onOpenMetadata: () -> Unit,
    onReactToMessage: () -> Unit,
    additionalContextActions: @Composable ColumnScope.(onClose: () -> Unit) -> Unit,
) {
    val i18n: I18nView = DI.current.get()
    // Keyed on showActionMenu, so the same closing lambda is reused across recompositions and only
    // rebuilt if a different state object is passed in.
    val onCloseActionMenu: () -> Unit = remember(showActionMenu) {
        {
            showActionMenu.value = false
        }
    }
    // The trigger is aligned to the top-end corner of the enclosing bubble Box, which is why this
    // function is a BoxScope extension.
    Box(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(top = 4.dp, end = if (holder.isByMe) 14.dp else 4.dp)
            .defaultMinSize(minWidth = 24.dp, minHeight = 24.dp)
    ) {
        // The trigger only shows while hoverMessage is true, but the dropdown below sits outside
        // this block, so an open menu stays open after the pointer leaves the bubble.
        AnimatedVisibility(
            visible = hoverMessage.value,
            modifier = Modifier.align(Alignment.Center).clip(CircleShape)
        ) {
            Box(
                Modifier
                    .background(Color.Black.copy(alpha = .1f))
                    .clickable {
                        // Toggling rather than setting true lets a second click on the same button
                        // close an open menu.
                        showActionMenu.value = !showActionMenu.value
                    }
                    .pointerHoverIcon(PointerIcon.Hand)
                    .indication(MutableInteractionSource(), null)
            ) {
                Icon(
                    imageVector = Icons.Default.ExpandMore,
                    contentDescription = i18n.commonContextMenu(),
                    tint = Color.White
                )
            }
        }
    }
    // Open state follows showActionMenu directly; a tap outside or a back press goes through
    // onDismissRequest, which clears the flag without calling any action.
    DropdownMenu(
        expanded = showActionMenu.value,
        onDismissRequest = {
            showActionMenu.value = false
        },
        modifier = Modifier.background(MaterialTheme.colorScheme.background)
            .sizeIn(
                maxWidth = 300.dp
            ),
        offset = DpOffset(
            x = 0.dp,
            y = 0.dp,
        ),
    ) {
        // Caller-supplied entries render above the standard actions and receive the same close
        // callback.
        additionalContextActions(onCloseActionMenu)
        contextMenuActions(
            holder = holder,
            i18n = i18n,
            onOpenMetadata = onOpenMetadata,
            onReactToMessage = onReactToMessage,
        ).forEach {
            // Each standard action gets a callback that clears showActionMenu, so running any
            // entry also collapses the dropdown.
            it.render { onCloseActionMenu() }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MessageBubbleActionMenuMobile(
    holder: BaseTimelineElementHolderViewModel,
    showActionMenu: MutableState<Boolean>,
    onOpenMetadata: () -> Unit,
    onReactToMessage: () -> Unit,
    additionalContextActions: @Composable ColumnScope.(onClose: () -> Unit) -> Unit,
) {
    val i18n = DI.current.get<I18nView>()
    val coroutineScope: CoroutineScope = rememberCoroutineScope()
    // With skipPartiallyExpanded = false, the sheet can rest at a partially expanded height before
    // being dragged fully open.
    val sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    val onCloseActionMenu: () -> Unit = remember(coroutineScope, sheetState, showActionMenu) {
        {
            // Hiding animates inside a coroutine, so the flag cannot be cleared synchronously.
            // invokeOnCompletion runs after the animation ends or is cancelled, and the check
            // below keeps the sheet composed if a cancelled hide left it visible.
            coroutineScope.launch {
                sheetState.hide()
            }.invokeOnCompletion {
                // only reset the menu state once the sheet is actually hidden
                if (!sheetState.isVisible) {
                    showActionMenu.value = false
                }
            }
        }
    }
    // The sheet exists in composition only while the flag is true. Clearing the flag removes it at
    // once, so programmatic closes go through onCloseActionMenu to animate out first. A swipe-down
    // or scrim tap uses onDismissRequest instead and clears the flag directly.
    if (showActionMenu.value) {
        ModalBottomSheet(
            onDismissRequest = {
                showActionMenu.value = false
            },
            sheetState = sheetState,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 100.dp)
                    .padding(bottom = 40.dp)
            ) {
                // Same order as the dropdown: caller entries first, then standard actions, all
                // closing the sheet through the animated hide.
                additionalContextActions(onCloseActionMenu)
                contextMenuActions(
                    holder = holder,
                    i18n = i18n,
                    onOpenMetadata = onOpenMetadata,
                    onReactToMessage = onReactToMessage
                ).forEach {
                    it.render { onCloseActionMenu() }
                }
            }
        }
    }
}
