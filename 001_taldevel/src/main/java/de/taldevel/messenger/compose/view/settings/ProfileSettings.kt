/*
 * Lets the user change each account's avatar and display name. ProfileSettingsViewImpl lists one
 * AccountProfile per account under a header. Picking an image reads its bytes and hands them to
 * account.changeAvatar, and the display name is edited in a single-line field and saved through
 * saveDisplayName. While the view model's avatarCutter flow holds a cutter view model,
 * AvatarCutter is composed for it. AvatarCutterViewImpl decodes that image once, previews it
 * clipped to a circle at the slider's zoom, and ends with accept or cancel.
 */
package de.taldevel.messenger.compose.view.settings

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import de.taldevel.messenger.compose.view.collectAsTextFieldValueState
import de.taldevel.messenger.compose.view.common.Avatar
import de.taldevel.messenger.compose.view.common.ErrorView
import de.taldevel.messenger.compose.view.common.Header
import de.taldevel.messenger.compose.view.common.NextButton
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.messenger.compose.view.theme.messengerDpConstants
import de.taldevel.trixnity.messenger.viewmodel.settings.AccountProfileViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.AvatarCutterViewModel
import de.taldevel.trixnity.messenger.viewmodel.settings.ProfileViewModel

@Composable
fun ProfileSettings(viewModel: ProfileViewModel) = get<ProfileSettingsView>().create(viewModel)

interface ProfileSettingsView {
    @Composable
    fun create(viewModel: ProfileViewModel)
}

/** Avatar and display name of each account; a new avatar is picked from the device and cut. */
class ProfileSettingsViewImpl : ProfileSettingsView {
    @Composable
    override fun create(viewModel: ProfileViewModel) {
        val i18n = get<I18nView>()
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Header(onBack = viewModel::close, title = i18n.settingsProfile())
            viewModel.accounts.forEach { AccountProfile(it, i18n) }
        }
        // This sits after the scrolling column, not inside it. Null means no cutter is open, and
        // the cutter goes away as soon as the view model clears the flow.
        viewModel.avatarCutter.collectAsState().value?.let { AvatarCutter(it) }
    }
}

@Composable
private fun AccountProfile(account: AccountProfileViewModel, i18n: I18nView) {
    val small = MaterialTheme.messengerDpConstants.small
    val context = LocalContext.current
    // GetContent yields a null uri when the user backs out, and a null stream also ends the chain,
    // so in either case changeAvatar is not called. readBytes loads the whole file into memory,
    // and use closes the stream even if reading throws.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { context.contentResolver.openInputStream(it)?.use { stream -> stream.readBytes() } }
            ?.let(account::changeAvatar)
    }
    // This single flag disables the avatar button, the name field and the save button together
    // while this account is saving.
    val isSaving by account.isSaving.collectAsState()
    // Holds the text of the field below, which both reads and writes its value.
    val displayName = account.displayName.collectAsTextFieldValueState()
    Column(Modifier.padding(small * 2), verticalArrangement = Arrangement.spacedBy(small)) {
        Row(horizontalArrangement = Arrangement.spacedBy(small * 2), verticalAlignment = Alignment.CenterVertically) {
            // The fallback letter is the first character of the localpart, upper-cased. For the
            // localpart alice it is A, and an empty localpart gives an empty string.
            Avatar(account.avatar.collectAsState().value, account.userId.localpart.take(1).uppercase(), size = 64.dp)
            Text(account.userId.full, style = MaterialTheme.typography.titleSmall)
        }
        ThemedButton(onClick = { picker.launch("image/*") }, style = MaterialTheme.components.commonButton, enabled = !isSaving) {
            Text(i18n.profileSettingsChangeAvatar())
        }
        OutlinedTextField(
            value = displayName.value,
            onValueChange = { displayName.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSaving,
            singleLine = true,
            label = { Text(i18n.profileSettingsDisplayName()) },
        )
        account.error.collectAsState().value?.let { ErrorView(it) }
        // Saves only the display name. A new avatar goes through changeAvatar in the picker
        // callback instead.
        NextButton(text = i18n.commonSave(), enabled = !isSaving, onClick = account::saveDisplayName)
    }
}

/** The picture in a circle that shows what becomes the avatar, and a slider that zooms into its middle. */
class AvatarCutterViewImpl : AvatarCutterView {
    @Composable
    override fun create(viewModel: AvatarCutterViewModel) {
        val i18n = get<I18nView>()
        val zoom by viewModel.zoom.collectAsState()
        // remember keyed on the view model decodes the bytes once per cutter, not on every zoom
        // change. decodeByteArray returns null for bytes it cannot decode, and that hides the
        // preview and disables OK below.
        val bitmap = remember(viewModel) { BitmapFactory.decodeByteArray(viewModel.image, 0, viewModel.image.size)?.asImageBitmap() }
        // Dismissing the dialog with back or a tap outside counts as cancel.
        Dialog(onDismissRequest = viewModel::cancel) {
            Surface(shape = MaterialTheme.shapes.large) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    AvatarCutterHeader(viewModel)
                    bitmap?.let {
                        // Crop fills the 240 dp square, and clip turns it into a circle. The
                        // graphics layer then scales about the centre without changing layout. At
                        // zoom 2 the circle shows the middle half of the cropped picture in each
                        // direction.
                        Image(
                            it, null,
                            Modifier.padding(MaterialTheme.messengerDpConstants.small * 2).size(240.dp).clip(CircleShape)
                                .graphicsLayer { scaleX = zoom; scaleY = zoom },
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // The slider writes straight into the zoom flow, and the preview follows
                    // through the collected state. Zoom below 1 would shrink the picture inside
                    // the circle, so the range 1..3 keeps it filled.
                    Slider(zoom, { viewModel.zoom.value = it }, Modifier.padding(horizontal = 20.dp), valueRange = 1f..3f)
                    // OK stays disabled when the image could not be decoded, which leaves cancel
                    // as the only way out.
                    NextButton(text = i18n.commonOk(), modifier = Modifier.padding(20.dp), enabled = bitmap != null, onClick = viewModel::accept)
                }
            }
        }
    }
}
