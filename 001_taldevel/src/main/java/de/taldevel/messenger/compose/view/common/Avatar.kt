/*
 * Draws a round avatar: it decodes the given image bytes to a bitmap and falls back to initials on
 * a coloured circle when there are no bytes or decoding fails. An optional overlay is then drawn
 * in the same box without clipping, so a caller can align a badge to the box's edges.
 */
package de.taldevel.messenger.compose.view.common

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A round avatar: the decoded [image], or [initials] on a coloured circle when there is no image
 * or it cannot be decoded. [overlayAvatar] is drawn on top, unclipped, e.g. a badge aligned to a
 * corner.
 */
@Composable
fun Avatar(
    image: ByteArray?,
    initials: String,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    overlayAvatar: (@Composable BoxScope.() -> Unit)? = null,
) {
    // `remember` compares its key with `equals`, which for `ByteArray` is identity. A new array
    // with the same bytes decodes again, while changing the contents of the same array does not. A
    // null image gives a null bitmap without calling the decoder.
    val bitmap = remember(image) { image?.decodeImageBitmap() }
    // The caller's modifier comes first and `size` then sets both width and height, so the avatar
    // is always square.
    Box(modifier = modifier.size(size)) {
        // A null bitmap covers both a missing image and bytes that `BitmapFactory` could not
        // decode.
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // `clip` comes before `background`, so the colour is painted only inside the circle.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // The text is 40% of the diameter: 40.dp gives 16.dp. `Dp.toSp` divides by the
                // font scale, so the initials stay 16.dp on screen even when the user enlarges
                // system fonts and never outgrow the circle.
                val fontSize = with(LocalDensity.current) { (size * 0.4f).toSp() }
                // `maxLines = 1` keeps long initials on one line instead of wrapping inside the
                // circle.
                Text(
                    text = initials,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.labelLarge.copy(fontSize = fontSize),
                    maxLines = 1,
                )
            }
        }
        // Invoked in the outer box, which has no clip, so the overlay may reach past the circle
        // and can use `align` from `BoxScope`.
        overlayAvatar?.invoke(this)
    }
}

/**
 * Decodes the whole array, from offset 0 to its size. Returns null when `BitmapFactory` cannot
 * decode it.
 */
private fun ByteArray.decodeImageBitmap(): ImageBitmap? =
    BitmapFactory.decodeByteArray(this, 0, size)?.asImageBitmap()
