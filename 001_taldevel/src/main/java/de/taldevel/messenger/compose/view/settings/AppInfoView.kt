/*
 * Holds the app-info view contract and three parts of it. The first is a version line. The other
 * two are modals that show a markdown text from MatrixMessengerConfiguration: the privacy policy
 * and the licenses. Each modal closes by setting the view model's matching show flag to false,
 * whether the modal itself is closed or its back button is pressed.
 */
package de.taldevel.messenger.compose.view.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Numbers
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.mohamedrejeb.richeditor.annotation.ExperimentalRichTextApi
import com.mohamedrejeb.richeditor.model.rememberRichTextState
import com.mohamedrejeb.richeditor.ui.material.RichText
import de.taldevel.messenger.compose.view.common.MessengerModal
import de.taldevel.messenger.compose.view.common.MessengerModalButtonRow
import de.taldevel.messenger.compose.view.common.MessengerModalContent
import de.taldevel.messenger.compose.view.common.NextButton
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.MatrixMessengerConfiguration
import de.taldevel.trixnity.messenger.viewmodel.settings.AppInfoViewModel

interface AppInfoView {
    @Composable
    fun create(appInfoViewModel: AppInfoViewModel)
}

@Composable
fun AppInfoVersion(appInfoViewModel: AppInfoViewModel) {
    // The version comes from the view model and is formatted by I18nView. The icon has no content
    // description.
    Item(get<I18nView>().appInfoVersion(appInfoViewModel.version)) { Icon(Icons.Default.Numbers, null) }
}

class AppInfoPrivacyViewImpl : AppInfoPrivacyView {
    /**
     * Closing sets showPrivacy to false. That flag, not this view, is what the modal's presence
     * depends on.
     */
    @Composable
    override fun create(appInfoViewModel: AppInfoViewModel) = MarkdownModal(
        get<I18nView>().appInfoPrivacy(), get<MatrixMessengerConfiguration>().privacyPolicy,
    ) { appInfoViewModel.showPrivacy.value = false }
}

class AppInfoLicensesViewImpl : AppInfoLicensesView {
    /**
     * This modal works like the privacy modal but uses the licenses text and the showLicenses
     * flag.
     */
    @Composable
    override fun create(appInfoViewModel: AppInfoViewModel) = MarkdownModal(
        get<I18nView>().appInfoLicenses(), get<MatrixMessengerConfiguration>().licenses,
    ) { appInfoViewModel.showLicenses.value = false }
}

/** [markdown] (from the app's configuration) in a modal. */
@OptIn(ExperimentalRichTextApi::class)
@Composable
private fun MarkdownModal(title: String, markdown: String?, onClose: () -> Unit) {
    // The state is remembered, so the parsed text is kept across recompositions.
    val richTextState = rememberRichTextState()
    // The markdown is parsed again only when it changes. A null text becomes an empty string,
    // which gives an empty modal.
    LaunchedEffect(markdown) { richTextState.setMarkdown(markdown.orEmpty()) }
    MessengerModal(onClose = onClose, title = title) {
        MessengerModalContent { RichText(richTextState, color = MaterialTheme.colorScheme.onBackground) }
        // The back button shares onClose with the modal's own close, so both ways of closing act
        // the same.
        MessengerModalButtonRow({ NextButton(text = get<I18nView>().commonBack(), onClick = onClose) })
    }
}
