/*
 * Draws a verification-request room message as a card: a header with the sender's name and either
 * a cancel button (while active) or a finished icon, followed by either the live verification
 * steps or the final outcome. The timeline view sends both the timeline and the preview rendering
 * to UserVerification, and its reply variants draw nothing. UserVerification collects the holder's
 * sender flow and the request's isActive and reachedEndState flows, so it recomposes as they
 * change. While the request is active, it hosts the request's child stack, and each child's
 * VerificationViewModel has its own stack that UserVerificationStepSwitch maps to one step
 * composable.
 */
package de.taldevel.messenger.compose.view.room.timeline.element.message

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SportsScore
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.capitalize
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.arkivanov.decompose.extensions.compose.stack.Children
import com.arkivanov.decompose.extensions.compose.stack.animation.fade
import com.arkivanov.decompose.extensions.compose.stack.animation.stackAnimation
import de.taldevel.messenger.compose.view.Tooltip
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.messenger.compose.view.verification.AcceptSasStart
import de.taldevel.messenger.compose.view.verification.CompareEmojisOrNumbers
import de.taldevel.messenger.compose.view.verification.DeviceVerificationWaitForOther
import de.taldevel.messenger.compose.view.verification.SelectVerificationMethod
import de.taldevel.messenger.compose.view.verification.VerificationCancelled
import de.taldevel.messenger.compose.view.verification.VerificationRejected
import de.taldevel.messenger.compose.view.verification.VerificationTimeout
import de.taldevel.trixnity.messenger.viewmodel.UserInfoElement
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.BaseTimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.TimelineElementHolderViewModel
import de.taldevel.trixnity.messenger.viewmodel.room.timeline.elements.message.RoomMessageTimelineElementViewModel
import de.taldevel.trixnity.messenger.viewmodel.verification.VerificationStepRequestViewModel
import de.taldevel.trixnity.messenger.viewmodel.verification.VerificationViewModel

class VerificationRequestRoomMessageTimelineElementView :
    TimelineElementView<RoomMessageTimelineElementViewModel.VerificationRequest> {
    /**
     * The element class this view declares it renders, matched to its generic parameter.
     */
    override val supports = RoomMessageTimelineElementViewModel.VerificationRequest::class

    /**
     * Returns at once, so there is nothing to wait for before this element can be drawn.
     */
    override suspend fun waitFor(element: RoomMessageTimelineElementViewModel.VerificationRequest) {}

    @Composable
    override fun createInTimeline(
        holder: BaseTimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.VerificationRequest
    ) {
        UserVerification(holder, element)
    }

    @Composable
    override fun createAsPreview(
        holder: TimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.VerificationRequest
    ) {
        UserVerification(holder, element)
    }

    /**
     * Both reply variants are empty, so quoting a verification request shows nothing for it.
     */
    @Composable
    override fun createReplyInTimeline(
        holder: TimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.VerificationRequest
    ) {
    }

    @Composable
    override fun createReplyInSendMessage(
        holder: TimelineElementHolderViewModel,
        element: RoomMessageTimelineElementViewModel.VerificationRequest
    ) {
    }
}

/**
 * Builds the card from three collected values. While isActive is true, the header shows a cancel
 * button and the body shows the step stack. Otherwise the header shows a finished icon, and the
 * body shows the outcome row only when reachedEndState is non-null.
 */
@Composable
fun UserVerification(
    holder: BaseTimelineElementHolderViewModel,
    request: RoomMessageTimelineElementViewModel.VerificationRequest
) {
    val i18n = get<I18nView>()
    // The sender can be null; the header then falls back to the translated "unknown" text.
    val sender: UserInfoElement? = holder.sender.collectAsState().value
    // Compared with true so that a null value counts as inactive, the same as false.
    val isActive = request.isActive.collectAsState().value == true
    // Nullable pair of a success flag and a message, destructured below; null means no outcome row
    // is drawn.
    val reachedEndState = request.reachedEndState.collectAsState().value

    // Sets 12 sp as the default text size for everything inside the card.
    ProvideTextStyle(TextStyle(fontSize = 12.sp)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .padding(20.dp),
        ) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Shield, contentDescription = "")
                    Spacer(Modifier.size(10.dp))
                    val name = sender?.name ?: i18n.commonUnknown()
                    // weight(1f) gives the title all width left over, which keeps the cancel
                    // button or finished icon pinned at the end of the row.
                    Text(
                        text = i18n.userVerificationStarted(name),
                        modifier = Modifier.weight(1f).padding(end = 10.dp),
                        fontWeight = FontWeight.Bold
                    )

                    // The cancel control exists only while the request is active. Clicking it
                    // calls request.close(), and the tooltip supplies the button's label.
                    if (isActive) {
                        Tooltip(
                            { Text(i18n.cancelVerification()) }
                        ) {
                            Button(
                                onClick = {
                                    request.close()
                                },
                                modifier = Modifier.size(24.dp),
                                shape = CircleShape,
                                contentPadding = PaddingValues(
                                    start = 1.dp,
                                    top = 1.dp,
                                    end = 1.dp,
                                    bottom = 1.dp,
                                ),
                                colors = ButtonDefaults.buttonColors(
                                    contentColor = LocalContentColor.current,
                                ),
                            ) {
                                // The glyph gets an explicit 12 sp size so that it fits the 24 dp
                                // circle, which has only 1 dp padding on each side.
                                Text(
                                    text = "\u274C",
                                    fontSize = TextUnit(12f, TextUnitType.Sp))
                            }
                        }
                    } else {
                        Icon(Icons.Default.SportsScore, contentDescription = i18n.userVerificationDone())
                    }
                }

                // Children draws the active entry of the request's stack, and that entry's
                // VerificationViewModel drives the step switch below.
                if (isActive) {
                    Children(
                        stack = request.stack,
                    ) {
                        UserVerificationStepSwitch(it.instance)
                    }
                } else {
                    // An inactive request with no end state shows only the header.
                    if (reachedEndState != null) {
                        Spacer(Modifier.size(20.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            val (success, message) = reachedEndState
                            // A true flag gives a check icon, and a false flag gives a cancel icon
                            // tinted with the theme's error colour. Either way, the message text
                            // follows after a 10 dp gap.
                            when (success) {
                                true -> Icon(
                                    Icons.Default.CheckCircle,
                                    contentDescription = i18n.userVerificationSuccess()
                                )

                                false -> Icon(
                                    Icons.Default.Cancel,
                                    contentDescription = i18n.userVerificationNotSuccessful(),
                                    tint = MaterialTheme.colorScheme.error
                                )
                            }
                            Spacer(Modifier.size(10.dp))
                            Text(message)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps each entry of the verification stack to the composable for that step and fades between
 * steps as the stack changes. The cases for request and success are drawn in this file; the others
 * come from the shared verification views.
 */
@Composable
fun UserVerificationStepSwitch(
    viewModel: VerificationViewModel,
) {
    Column {
        Children(
            stack = viewModel.stack,
            animation = stackAnimation(fade())
        ) { child ->
            Spacer(Modifier.size(20.dp))
            // The 20 dp spacer above is emitted for every step, including None, which adds nothing
            // of its own. A Column, as a Box would lay a step's OK button over its content.
            Column {
                // For the wait step, remember(viewModel) keeps the same cancel function reference
                // across recompositions until the view model changes. The rejected, timeout and
                // cancelled steps pass false as their second argument.
                when (val instance = child.instance) {
                    is VerificationViewModel.Wrapper.Request ->
                        UserVerificationRequest(instance.viewModel)

                    is VerificationViewModel.Wrapper.Wait ->
                        DeviceVerificationWaitForOther(remember(viewModel) { viewModel::cancel })

                    is VerificationViewModel.Wrapper.SelectVerificationMethod ->
                        SelectVerificationMethod(instance.viewModel)

                    is VerificationViewModel.Wrapper.AcceptSasStart ->
                        AcceptSasStart(instance.viewModel)

                    is VerificationViewModel.Wrapper.CompareEmojisOrNumbers ->
                        Box { CompareEmojisOrNumbers(instance.viewModel) }

                    is VerificationViewModel.Wrapper.Success -> {
                        // A finished step shows the local success message with a check icon next
                        // to it.
                        UserVerificationSuccess()
                    }

                    is VerificationViewModel.Wrapper.Rejected ->
                        VerificationRejected(instance.viewModel, false)

                    is VerificationViewModel.Wrapper.Timeout ->
                        VerificationTimeout(instance.viewModel, false)

                    is VerificationViewModel.Wrapper.Cancelled ->
                        VerificationCancelled(instance.viewModel, false)

                    is VerificationViewModel.Wrapper.AcceptedByOtherClient ->
                        VerificationAcceptedByOtherClient()

                    is VerificationViewModel.Wrapper.None -> Box {}
                }
            }
        }
    }
}

/**
 * Asks the user to accept a request from the other party. It shows their display name (or the
 * "unknown" fallback while it is null) and a Next button at the right that calls model.next.
 */
@Composable
private fun UserVerificationRequest(
    model: VerificationStepRequestViewModel,
) {
    val i18n = get<I18nView>()
    val theirDisplayName = model.theirDisplayName.collectAsState().value
    // Keyed on model, so the onClick reference stays stable across recompositions and changes only
    // when a new step model arrives.
    val onNext = remember(model) { model::next }

    Column {
        Text(i18n.userVerificationRequest(theirDisplayName ?: i18n.commonUnknown()))
        Spacer(Modifier.size(20.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // This weighted spacer takes up the free width and pushes the button to the trailing
            // edge.
            Spacer(Modifier.weight(1f))
            ThemedButton(
                onClick = onNext,
                style = MaterialTheme.components.primaryButton,
            ) {
                // Upper-cases the first letter of the translated label according to the current
                // locale.
                Text(i18n.commonNext().capitalize(Locale.current))
            }
        }
    }
}

/**
 * The success message and check icon side by side, shown when the step stack reaches Success.
 */
@Composable
private fun UserVerificationSuccess() {
    val i18n = get<I18nView>()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(i18n.userVerificationSuccessMessage())
        Icon(Icons.Default.CheckCircle, contentDescription = i18n.userVerificationSuccess())
    }
}

/**
 * Shows only the translated notice for the case where another client handled the request.
 */
@Composable
private fun VerificationAcceptedByOtherClient() {
    val i18n = get<I18nView>()
    Text(i18n.userVerificationOtherDevice())
}
