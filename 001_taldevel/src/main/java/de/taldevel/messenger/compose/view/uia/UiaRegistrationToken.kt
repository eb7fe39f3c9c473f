/*
 * Two composables for the registration-token step of a UIA flow. UiaRegistrationToken does not
 * draw anything itself. It resolves a UiaRegistrationTokenView from DI and hands it the view
 * model. RegistrationToken draws a single-line text field bound to the view model's
 * registrationToken.
 */
package de.taldevel.messenger.compose.view.uia

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue

import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.collectAsTextFieldValueState
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.viewmodel.uia.UiaStepRegistrationTokenViewModel

@Composable
fun UiaRegistrationToken(uiaStepRegistrationTokenViewModel: UiaStepRegistrationTokenViewModel) {
    // The concrete view is looked up on every composition, so the UI shown depends on whatever DI
    // binds to UiaRegistrationTokenView.
    val uiaRegistrationTokenView = DI.get<UiaRegistrationTokenView>()
    uiaRegistrationTokenView.create(uiaStepRegistrationTokenViewModel)
}

@Composable
fun RegistrationToken(
    uiaStepRegistrationTokenViewModel: UiaStepRegistrationTokenViewModel,
    tabToNextAndEnterSend: Modifier
) {
    // The field reads and writes the token only through this state object, and onValueChange
    // writes every edit into it.
    val registrationToken = uiaStepRegistrationTokenViewModel.registrationToken.collectAsTextFieldValueState()
    val i18n = DI.get<I18nView>()
    // The caller's tabToNextAndEnterSend modifier is applied after fillMaxWidth. The keyboard
    // options turn off capitalization and autocorrect so that the token keeps exactly what was
    // typed.
    OutlinedTextField(
        value = registrationToken.value,
        onValueChange = { registrationToken.value = it },
        modifier = Modifier.fillMaxWidth().then(tabToNextAndEnterSend),
        enabled = true,
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Email,
        ),
        label = { Text(i18n.uiaRegistrationTokenAddToken()) },
    )
}
