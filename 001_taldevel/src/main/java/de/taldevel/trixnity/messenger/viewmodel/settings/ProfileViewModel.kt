/*
 * Lets the user edit the display name and avatar of each signed-in account. ProfileViewModelImpl
 * builds one AccountProfileViewModelImpl per client and gives them all the same avatarCutter flow,
 * so at most one cutter is open across accounts. Picking an image puts an
 * AvatarCutterViewModelImpl into that flow. Accepting it clears the flow and passes a suspend cut
 * function to the account's save step, which runs it, uploads the PNG and sets the returned URL as
 * avatar. Every save clears error and sets isSaving before it starts.
 */
package de.taldevel.trixnity.messenger.viewmodel.settings

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.trixnity.messenger.util.IOOrDefault
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModel
import de.taldevel.trixnity.messenger.viewmodel.TextFieldViewModelImpl
import de.taldevel.trixnity.messenger.viewmodel.ViewModelContext
import de.taldevel.trixnity.messenger.viewmodel.uia.errorMessage
import io.ktor.http.ContentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.alvetra.trixnity.client.MatrixClient
import net.alvetra.trixnity.core.model.UserId
import java.io.ByteArrayOutputStream

/** The own profile of each account; [avatarCutter] is set while the user cuts a new avatar. */
interface ProfileViewModel {
    val accounts: List<AccountProfileViewModel>
    val avatarCutter: StateFlow<AvatarCutterViewModel?>
    fun close()
}

/** Display name and avatar (the image, null without one) of [userId]. */
interface AccountProfileViewModel {
    val userId: UserId
    val displayName: TextFieldViewModel
    val avatar: StateFlow<ByteArray?>
    val isSaving: StateFlow<Boolean>
    val error: StateFlow<String?>
    fun saveDisplayName()

    /** Lets the user cut [image] (an encoded picture) into the new avatar. */
    fun changeAvatar(image: ByteArray)
}

/** The square in the middle of [image], made smaller by [zoom] (1 to 3), becomes the avatar. */
interface AvatarCutterViewModel {
    val avatarCutterHeading: String
    val image: ByteArray
    val zoom: MutableStateFlow<Float>
    fun accept()
    fun cancel()
}

class ProfileViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val onClose: () -> Unit,
) : ProfileViewModel {
    override val avatarCutter = MutableStateFlow<AvatarCutterViewModel?>(null)
    /**
     * The clients are read once from their current value and sorted by full user id, so accounts
     * added or removed later are not reflected until a new view model is built.
     */
    override val accounts = viewModelContext.matrixMessenger.clients.value.values.sortedBy { it.userId.full }
        .map { AccountProfileViewModelImpl(viewModelContext, it, avatarCutter) }

    override fun close() = onClose()
}

@OptIn(ExperimentalCoroutinesApi::class)
class AccountProfileViewModelImpl(
    private val viewModelContext: ViewModelContext,
    private val client: MatrixClient,
    private val avatarCutter: MutableStateFlow<AvatarCutterViewModel?>,
) : AccountProfileViewModel {
    private val scope = viewModelContext.coroutineScope
    override val userId = client.userId
    /**
     * Starts from the client's display name at construction; later server-side changes do not
     * update the field.
     */
    override val displayName = TextFieldViewModelImpl(client.displayName.value.orEmpty())
    /**
     * A new avatar URL cancels the previous thumbnail load (mapLatest). No URL or a failed 96 by
     * 96 fetch yields null, which is also the value until the first load finishes.
     */
    override val avatar = client.avatarUrl.mapLatest { url ->
        url?.let { client.media.getThumbnail(it, 96, 96).getOrNull()?.toByteArray() }
    }.stateIn(scope, SharingStarted.Eagerly, null)
    override val isSaving = MutableStateFlow(false)
    override val error = MutableStateFlow<String?>(null)

    /**
     * isSaving is set before launching so progress shows at once, and it is reset after success
     * and failure alike. Two overlapping saves run concurrently, and the first to finish clears
     * isSaving.
     */
    private fun save(change: suspend () -> Result<Unit>) {
        isSaving.value = true
        error.value = null
        scope.launch {
            change().onFailure { error.value = it.errorMessage() }
            isSaving.value = false
        }
    }

    /**
     * The name is trimmed, and a blank name is sent as null.
     */
    override fun saveDisplayName() = save { client.setDisplayName(displayName.value.text.trim().ifEmpty { null }) }

    override fun changeAvatar(image: ByteArray) {
        val heading = viewModelContext.di.get<I18nView>().avatarCutterHeading()
        // runCatching turns an upload failure and a setAvatarUrl failure alike into a failed
        // Result, so save reports either in error.
        avatarCutter.value = AvatarCutterViewModelImpl(heading, image, { avatarCutter.value = null }) { cut ->
            save { runCatching { client.setAvatarUrl(client.media.upload(cut(), ContentType.Image.PNG).getOrThrow()).getOrThrow() } }
        }
    }
}

/** The cutter of [image]: [accept] closes it and hands [onCut] the making of the cut PNG, which runs off the main thread. */
class AvatarCutterViewModelImpl(
    override val avatarCutterHeading: String,
    override val image: ByteArray,
    private val onClose: () -> Unit,
    private val onCut: (cut: suspend () -> ByteArray) -> Unit,
) : AvatarCutterViewModel {
    override val zoom = MutableStateFlow(1f)
    override fun cancel() = onClose()

    /**
     * zoom.value is read only when the cut function runs inside the save coroutine, not when
     * accept is called.
     */
    override fun accept() {
        cancel()
        onCut { withContext(Dispatchers.IOOrDefault) { cutAvatar(image, zoom.value) } }
    }
}

/** The middle square of [image], [zoom] times smaller than its shorter side, at most 512 pixels, as PNG. */
fun cutAvatar(image: ByteArray, zoom: Float): ByteArray {
    val bitmap = checkNotNull(BitmapFactory.decodeByteArray(image, 0, image.size)) { "not an image" }
    // Example: a 1200 by 800 image at zoom 2 gives side 800 / 2 = 400, cropped at offset (400,
    // 200) and kept at 400 pixels. At zoom 1 the side is 800, scaled down to 512. coerceAtLeast
    // stops a tiny image from giving a zero side.
    val side = (minOf(bitmap.width, bitmap.height) / zoom).toInt().coerceAtLeast(1)
    val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
    val scaled = Bitmap.createScaledBitmap(square, minOf(side, 512), minOf(side, 512), true)
    return ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}
