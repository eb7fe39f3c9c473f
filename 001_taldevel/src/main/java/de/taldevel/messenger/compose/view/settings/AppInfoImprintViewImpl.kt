/*
 * Shows the configured imprint as Markdown in a modal. Translations and the messenger
 * configuration come from DI. The imprint text is loaded once into a remembered rich-text state.
 * Both the modal's close action and the back button dismiss it by setting the view model's
 * showImprint flag to false.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.mohamedrejeb.richeditor.annotation.ExperimentalRichTextApi
import com.mohamedrejeb.richeditor.model.rememberRichTextState
import com.mohamedrejeb.richeditor.ui.material.RichText
import de.taldevel.messenger.compose.view.DI
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.common.MessengerModal
import de.taldevel.messenger.compose.view.common.MessengerModalButtonRow
import de.taldevel.messenger.compose.view.common.MessengerModalContent
import de.taldevel.messenger.compose.view.common.NextButton
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.MatrixMessengerConfiguration
import de.taldevel.trixnity.messenger.viewmodel.settings.AppInfoViewModel

class AppInfoImprintViewImpl : AppInfoImprintView {
    @OptIn(ExperimentalRichTextApi::class)
    @Composable
    override fun create(appInfoViewModel: AppInfoViewModel) {
        val i18n = DI.get<I18nView>()
        val matrixMessengerConfiguration = DI.get<MatrixMessengerConfiguration>()

        // When imprint is null, nothing is composed here, so no modal appears.
        matrixMessengerConfiguration.imprint?.let { imprint ->
            val richTextState = rememberRichTextState()

            // Keyed on Unit, the effect runs once when this enters the composition, so the
            // Markdown is parsed into the remembered state once rather than on every
            // recomposition.
            LaunchedEffect(Unit) {
                richTextState.setMarkdown(imprint)
            }

            MessengerModal(
                onClose = { appInfoViewModel.showImprint.value = false },
                title = i18n.appInfoImprint(),
            ) {
                MessengerModalContent {
                    RichText(
                        richTextState,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                }
                // Uses the same flag write as onClose, so both ways out close the modal
                // identically.
                MessengerModalButtonRow({
                    NextButton(text = i18n.commonBack()) { appInfoViewModel.showImprint.value = false }
                })
            }
        }
    }
}
