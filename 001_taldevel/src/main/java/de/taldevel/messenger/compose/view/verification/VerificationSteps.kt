/*
 * Draws the screens of an interactive verification flow in Compose. It covers waiting for the
 * other side, choosing a method, confirming the emoji start, comparing emojis or numbers, and the
 * success, rejected, timeout and cancelled end states. The step composables take a view model and
 * pass the user's choice back to it from a button callback (accept, decline, ok,
 * acceptVerificationMethod). The "Content" variants draw only the body, so a caller can embed it
 * without the buttons. Text comes from an I18nView looked up through DI on each composition, and
 * the private Emoji, Number and OkButton helpers share layout between the steps.
 */
package de.taldevel.messenger.compose.view.verification

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.common.LoadingSpinner
import de.taldevel.messenger.compose.view.common.MessengerModalButtonRow
import de.taldevel.messenger.compose.view.common.CloseModalButton
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.messengerColors
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.trixnity.messenger.viewmodel.verification.AcceptSasStartViewModel
import de.taldevel.trixnity.messenger.viewmodel.verification.SelectVerificationMethodViewModel
import de.taldevel.trixnity.messenger.viewmodel.verification.VerificationStepCancelledViewModel
import de.taldevel.trixnity.messenger.viewmodel.verification.VerificationStepCompareViewModel
import de.taldevel.trixnity.messenger.viewmodel.verification.VerificationStepRejectedViewModel
import de.taldevel.trixnity.messenger.viewmodel.verification.VerificationStepSuccessViewModel
import de.taldevel.trixnity.messenger.viewmodel.verification.VerificationStepTimeoutViewModel
import net.alvetra.trixnity.core.model.events.m.key.verification.VerificationMethod

/**
 * Draws the spinner, a gap and the waiting text as the body of the waiting step. It is declared on
 * ColumnScope, so it can only be called inside a Column, and its children stack vertically there.
 */
@Composable
fun ColumnScope.DeviceVerificationWaitForOtherContent() {
    val view = DI.get<I18nView>()
    LoadingSpinner()
    Spacer(Modifier.size(20.dp))
    Text(view.verificationWait())
}

/**
 * Puts the waiting body in a centered Column. The cancel button row is added only when
 * cancelAction is not null, so the default null gives a screen with no button at all.
 */
@Composable
fun DeviceVerificationWaitForOther(
    cancelAction: (() -> Unit)? = null,
) {
    val view = DI.get<I18nView>()
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        DeviceVerificationWaitForOtherContent()
        if (cancelAction != null) {
            MessengerModalButtonRow({
                CloseModalButton(cancelAction, view.commonCancel())
            })
        }
    }
}

/**
 * Writes the user's pick into selectedVerificationMethod, a state the caller owns and reads later.
 * When hasSelection is true, each (method, displayName) pair becomes a clickable row with a radio
 * button. The row click and the radio click write the same value, so either target selects that
 * method. Otherwise only the first pair is shown, as plain text, and it is copied into the shared
 * state.
 */
@Composable
fun SelectVerificationMethodContent(
    selectVerificationMethodViewModel: SelectVerificationMethodViewModel,
    selectedVerificationMethod: MutableState<VerificationMethod?>
) {
    val verificationMethods = selectVerificationMethodViewModel.verificationMethods
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.Start
    ) {
        if (selectVerificationMethodViewModel.hasSelection) {
            verificationMethods.forEach { (verificationMethod, displayName) ->
                Row(
                    modifier = Modifier.clickable {
                        selectedVerificationMethod.value = verificationMethod
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = selectedVerificationMethod.value == verificationMethod,
                        onClick = {
                            selectedVerificationMethod.value = verificationMethod
                        }
                    )
                    Text(displayName)
                }
            }
        } else {
            // remember has no key here, so the first pair is captured on first composition and
            // kept across recompositions.
            val singleVerificationMethod = remember { mutableStateOf(verificationMethods.firstOrNull()) }
            // Keyed on the remembered value, this effect runs after composition and writes only
            // the method part (first) into the shared state. With an empty list it writes null.
            LaunchedEffect(singleVerificationMethod.value) { selectedVerificationMethod.value = singleVerificationMethod.value?.first }
            singleVerificationMethod.value?.second?.let { Text(it) }
        }
    }
}

/**
 * Owns the selection state and starts it at the first offered method, so OK works without a click
 * whenever methods exist. An empty list starts the state at null.
 */
@Composable
fun SelectVerificationMethod(selectVerificationMethodViewModel: SelectVerificationMethodViewModel) {
    val verificationMethods = selectVerificationMethodViewModel.verificationMethods

    val selectedVerificationMethod = remember { mutableStateOf(verificationMethods.firstOrNull()?.first) }

    SelectVerificationMethodContent(selectVerificationMethodViewModel, selectedVerificationMethod)

    Spacer(Modifier.size(20.dp))
    // The accept call is skipped while the selection is null, so OK then does nothing.
    OkButton {
        selectedVerificationMethod.value?.let {
            selectVerificationMethodViewModel.acceptVerificationMethod(it)
        }
    }
}

/**
 * Asks the user to start emoji verification. The only action is OK, which calls accept on the view
 * model.
 */
@Composable
fun AcceptSasStart(acceptSasStartViewModel: AcceptSasStartViewModel) {
    val view = DI.get<I18nView>()
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = view.verificationStartEmoji())
        Spacer(Modifier.size(20.dp))
        OkButton { acceptSasStartViewModel.accept() }
    }
}

/**
 * Shows the short authentication string. A non-empty emoji list wins, and numbers are drawn only
 * when that list is empty. Emojis go into a first row of up to four and a second row with the
 * rest, so seven emojis give rows of 4 and 3. Decimals are split the same way: the first two in
 * one row, the remainder in the next.
 */
@Composable
fun BoxScope.CompareEmojisOrNumbersContent(
    verificationStepCompareViewModel: VerificationStepCompareViewModel
) {
    val view = DI.get<I18nView>()
    val emojis = verificationStepCompareViewModel.emojis
    val decimals = verificationStepCompareViewModel.decimals
    Column(
        modifier = Modifier.fillMaxWidth().align(Alignment.Center),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (emojis.isNotEmpty()) {
            Text(text = view.verificationEmojiComparison())
            Spacer(Modifier.size(20.dp))
            // BoxWithConstraints exposes the maxWidth of this full-width box, and each emoji cell
            // is given a quarter of it. On a 360dp width each cell gets 90dp, and Emoji then
            // limits its content to 80dp inside 10dp padding.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.align(Alignment.Center),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceAround
                ) {
                    emojis.take(4).forEach { emoji ->
                        Emoji(emoji, this@BoxWithConstraints.maxWidth / 4)
                    }
                }
            }
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.align(Alignment.Center),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceAround
                ) {
                    // drop(4) passes every emoji after the fourth, and each one is still given a
                    // quarter of the row width.
                    emojis.drop(4).forEach { emoji ->
                        Emoji(emoji, this@BoxWithConstraints.maxWidth / 4)
                    }
                }
            }
        } else {
            Text(text = view.verificationNumberComparison())
            Spacer(Modifier.size(20.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                // Each decimal is converted with toInt before Number shows it.
                decimals.take(2).forEach { decimal -> Number(decimal.toInt()) }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                decimals.drop(2).forEach { decimal -> Number(decimal.toInt()) }
            }
        }
    }
}

/**
 * The full comparison step. The body sits in a Box because CompareEmojisOrNumbersContent is a
 * BoxScope extension and needs one. Below it are the "no match" (decline) and "match" (accept)
 * buttons side by side. weight(1f, false) lets each button take up to an equal share of the row
 * without being stretched to fill it.
 */
@Composable
fun BoxScope.CompareEmojisOrNumbers(
    verificationStepCompareViewModel: VerificationStepCompareViewModel
) {
    val view = DI.get<I18nView>()
    Column {
        Box { CompareEmojisOrNumbersContent(verificationStepCompareViewModel) }
        Spacer(Modifier.size(20.dp))
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Declining uses the destructive style and forces white label text.
            ThemedButton(
                onClick = { verificationStepCompareViewModel.decline() },
                modifier = Modifier.weight(1f, false),
                style = MaterialTheme.components.destructiveButton
            ) {
                Text(view.verificationNotMatch(), color = Color.White)
            }
            Spacer(Modifier.size(20.dp))
            ThemedButton(
                onClick = { verificationStepCompareViewModel.accept() },
                modifier = Modifier.weight(1f, false),
                style = MaterialTheme.components.primaryButton
            ) {
                Text(view.verificationMatch())
            }
        }
    }
}

/**
 * The success step shows the message next to a check icon tinted with the theme's success colour.
 * OK calls ok on the view model.
 */
@Composable
fun DeviceVerificationSuccess(verificationStepSuccessViewModel: VerificationStepSuccessViewModel) {
    val view = DI.get<I18nView>()
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(view.verificationSuccess())
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = view.commonSuccess(),
                tint = MaterialTheme.messengerColors.success
            )
        }
        Spacer(Modifier.size(20.dp))
        OkButton { verificationStepSuccessViewModel.ok() }
    }
}

/**
 * The rejected body, shared by the step and by callers that show it without a button.
 * isDeviceVerification chooses the device or user wording that is inserted into the rejected
 * message.
 */
@Composable
fun VerificationRejectedContent(
    isDeviceVerification: Boolean
) {
    val view = DI.get<I18nView>()
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.Cancel,
            contentDescription = view.commonCancelled(),
            modifier = Modifier.size(50.dp),
            tint = MaterialTheme.colorScheme.error
        )
        Text(
            text = view.verificationRejected(
                if (isDeviceVerification) view.deviceVerification() else view.userVerification()
            )
        )
    }
}


/**
 * When withButton is true (the default), a gap and an OK button that calls ok on the view model
 * follow the body. When it is false, only the body is drawn.
 */
@Composable
fun VerificationRejected(verificationStepRejectedViewModel: VerificationStepRejectedViewModel, withButton: Boolean = true) {
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.Start
    ) {
        VerificationRejectedContent(withButton)
        if (withButton) {
            Spacer(Modifier.size(20.dp))
            OkButton {
                verificationStepRejectedViewModel.ok()
            }
        }
    }
}

/**
 * The timeout body, built like the rejected body. It has the same error icon, but the sentence
 * comes from verificationTimeout.
 */
@Composable
fun VerificationTimeoutContent(
    isDeviceVerification: Boolean
) {
    val view = DI.get<I18nView>()
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.Cancel,
            contentDescription = view.commonCancelled(),
            modifier = Modifier.size(50.dp),
            tint = MaterialTheme.colorScheme.error
        )
        Text(
            text = view.verificationTimeout(
                if (isDeviceVerification) view.deviceVerification() else view.userVerification()
            )
        )
    }
}

/**
 * The timeout step: the body, plus an OK button that calls ok only when withButton is true.
 */
@Composable
fun VerificationTimeout(verificationStepTimeoutViewModel: VerificationStepTimeoutViewModel, withButton: Boolean = true) {
    val view = DI.get<I18nView>()
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.Start
    ) {
        VerificationTimeoutContent(withButton)
        if (withButton) {
            Spacer(Modifier.size(20.dp))
            OkButton {
                verificationStepTimeoutViewModel.ok()
            }
        }
    }
}

/**
 * The cancelled body, built like the rejected and timeout bodies. The sentence comes from
 * verificationCancelled.
 */
@Composable
fun VerificationCancelledContent(
    isDeviceVerification: Boolean
) {
    val view = DI.get<I18nView>()
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.Cancel,
            contentDescription = view.commonCancelled(),
            modifier = Modifier.size(50.dp),
            tint = MaterialTheme.colorScheme.error
        )
        Text(
            text = view.verificationCancelled(
                if (isDeviceVerification) view.deviceVerification() else view.userVerification()
            )
        )
    }
}

/**
 * The cancelled step: the body, plus an OK button that calls ok only when withButton is true.
 */
@Composable
fun VerificationCancelled(verificationStepCancelledViewModel: VerificationStepCancelledViewModel, withButton: Boolean = true) {
    val view = DI.get<I18nView>()
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.Start
    ) {
        VerificationCancelledContent(withButton)
        if (withButton) {
            Spacer(Modifier.size(20.dp))
            OkButton {
                verificationStepCancelledViewModel.ok()
            }
        }
    }
}

/**
 * first is the emoji symbol, and second maps language codes to its name. The name is looked up
 * with the current locale's language in lower case, such as "de", and falls back to commonUnknown
 * when that language has no entry. The 10dp padding is applied outside the sizeIn limit, which
 * caps the content at width minus 10dp.
 */
@Composable
private fun Emoji(emoji: Pair<String, Map<String, String>>, width: Dp) {
    val view = DI.get<I18nView>()
    Column(
        modifier = Modifier
            .padding(10.dp)
            .sizeIn(maxWidth = width - 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(emoji.first, style = MaterialTheme.typography.bodyLarge)
        Text(
            emoji.second[Locale.current.language.lowercase()] ?: view.commonUnknown(),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Shows one comparison number as plain digits at 28sp.
 */
@Composable
private fun Number(number: Int) {
    Text(number.toString(), fontSize = 28.sp)
}

/**
 * A full-width row whose weighted spacer takes up all the free space, pushing the OK button to the
 * end of the row.
 */
@Composable
private fun OkButton(onClick: () -> Unit) {
    val view = DI.get<I18nView>()
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        Spacer(Modifier.weight(1f, true))
        ThemedButton(
            onClick = onClick,
            style = MaterialTheme.components.primaryButton,
        ) {
            Text(view.commonOk())
        }
    }
}
